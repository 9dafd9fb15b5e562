/*
 * Runs a registration check off the main thread and reports failures to the caller's Handler. An
 * EscanException is written to both the registration log and the communication log. Its error code
 * is then sent as an empty message whose what field is that code. Interrupted or failed executions
 * are only printed, and nothing is sent to the handler for them.
 */
package com.syviNia.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syviNia.common.WriteLogToFile;

import java.util.concurrent.ExecutionException;

public class RegistrationThread extends Thread {

	private Handler handler;
	private Context context;
	public static final int SUCCESS = 0x00000005;
	private int method;
	private int registrationType;

	public RegistrationThread(Context mainContext, Handler hand, int method,
			int registrationType) {
		this.context = mainContext;
		this.handler = hand;
		this.method = method;
		this.registrationType = registrationType;
	}

	@Override
	public void run() {
		// Gives this thread a Looper so code inside checkRegistration can create Handlers bound to
		// it; Looper.loop is never called here.
		Looper.prepare();
		RegistrationJava reg = new RegistrationJava( context);
		try {
			reg.checkRegistration(method, registrationType, handler);
		} catch (EscanException e) {
			WriteLogToFile.write_registration_log("Registration Thread - error code = " + e.getErrorCode(), context);
			WriteLogToFile.writeCommunicationLog("Registration Thread - error code = " + e.getErrorCode(), context);
			handler.sendEmptyMessage(e.getErrorCode());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

}
