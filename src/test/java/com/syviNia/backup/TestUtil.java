package com.syviNia.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Waiting for worker threads, and the answers of the sign-in and picker screens a test plays back. */
public final class TestUtil {

	private TestUtil() {
	}

	/**
	 * A device with its storage mounted. FileProvider keeps the roots it read in a static map;
	 * each test has its own folders.
	 */
	public static void deviceReady() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** Runs the sign-in screen the activity opened and hands its answer back. */
	public static void signIn(Activity activity) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		runForResult(activity, request.intent, request.requestCode);
	}

	/** Runs the Drive picker the activity opened and hands its answer back. */
	public static void pick(Activity activity) throws Exception {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		request.send();
		Intent picker = shadowOf(activity.getApplication()).getNextStartedActivity();
		runForResult(activity, picker, request.requestCode);
	}

	private static void runForResult(Activity activity, Intent intent, int requestCode) {
		Class<? extends Activity> screen;
		try {
			screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Activity answered = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(activity).callOnActivityResult(requestCode, shadowOf(answered).getResultCode(),
				shadowOf(answered).getResultIntent());
	}
}
