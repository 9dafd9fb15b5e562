/*
 * Sends a text to a given number as a multipart SMS and reports the send result to a Handler. It
 * first checks that the device has telephony and a ready SIM, throwing EscanException with -15 or
 * -13 otherwise. It then registers a broadcast receiver for the sent action, which forwards the
 * result code and unregisters itself on the first delivery.
 */
package com.syviNia.license;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class EscanSMSCommunication 
{
	private static final String ACTION_SENT = "action_sent";
	private Context context;
	private boolean flag;
	
	public EscanSMSCommunication(Context context)
	{
		this.context = context;
	}
	
	public void sendSMSToServer(String messageServer,String messageContent,final Handler handler)throws EscanException
	{
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> msgs ;
		ArrayList<PendingIntent> sentPI;
		PendingIntent pi;
		int smsSize;
		boolean isPhone;
		isPhone = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if(isPhone) 
		{
			TelephonyManager tm =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = tm.getSimState();
            switch (simState) 
            {
            case TelephonyManager.SIM_STATE_READY:
            	break;
            default:
            	throw new EscanException(-13);
            };
		}
		else
		{
			throw new EscanException(-15);
		}
		msgs = smsManager.divideMessage(messageContent);
		smsSize = msgs.size();
		sentPI = new ArrayList<PendingIntent>();
		for(int i = 0;i < smsSize;i++)
		{
			// One PendingIntent per message part, each built from the same ACTION_SENT intent, so
			// a single receiver catches them.
			pi= PendingIntent.getBroadcast(context, 0, new Intent(ACTION_SENT), 0);
			sentPI.add(pi);
		}
		smsManager.sendMultipartTextMessage(messageServer, null, msgs, sentPI, null);
		flag = true;
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				handler.sendEmptyMessage(getResultCode());
				// flag is set just before registering, so the receiver unregisters itself on the
				// first result it handles.
				if(flag)
				{
					flag = false;
					context.unregisterReceiver(this);
				}
			}
		}, new IntentFilter(ACTION_SENT));
	}
}
