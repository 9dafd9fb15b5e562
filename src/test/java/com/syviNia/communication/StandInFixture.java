package com.syviNia.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syviNia.license.EscanEncoder;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.mdm.ManagementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test fixture: the management-server stand-in on loopback, and the app's settings pointing at it. */
final class StandInFixture {

	// a loopback address of its own per run, so the fixed event port 2225 does not meet other runs' servers
	static final String HOST = "127.0." + (40 + new java.util.Random().nextInt(200)) + "." + (2 + new java.util.Random().nextInt(250));
	final File root;
	final File policyDir;
	ManagementServer server;

	StandInFixture(File root) {
		this.root = root;
		this.policyDir = new File(root, "MDM_Policy/Default_Policy");
		policyDir.mkdirs();
	}

	/** Starts the server (admin port picked by the system, events on the code's port 2225). */
	StandInFixture start() throws Exception {
		server = new ManagementServer(root, HOST, 0, 2225, -1);
		server.start();
		return this;
	}

	void stop() {
		if (server != null) server.stop();
	}

	/** The settings an enrolled device holds (registration left itfs, the install time), pointing at the stand-in. */
	void pointAppAt(Context context, int port) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("server_string", HOST).putString("server_name", HOST)
				.putInt("server_port", port).putString("user_mobile_number", "dev1")
				.putString("registration_id", "token-1")
				.putString("itfs", EscanEncoder.androidEncode(String.valueOf(System.currentTimeMillis() - 86400000L))).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The state a passed licence and enrolment check leaves behind (set by the test alone). */
	static void licensedState(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("IS_LICENSE_N_MANAGE", true);
		editor.putString("csfs", EscanEncoder.androidEncode(String.valueOf(System.currentTimeMillis() + 30L * 86400000L)));
		editor.commit();
	}

	void write(String relative, String... lines) throws Exception {
		File f = new File(root, relative);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	void writePolicy(String name, String... lines) throws Exception {
		write("MDM_Policy/Default_Policy/" + name, lines);
	}

	boolean requested(String part) {
		for (String r : server.getRequests()) if (r.contains(part)) return true;
		return false;
	}

	/** Runs the main looper until condition holds, failing after seconds. */
	static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}
}
