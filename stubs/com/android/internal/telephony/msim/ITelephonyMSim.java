/*
 * Stand-in for the hidden multi-SIM telephony interface of some Android 4.x builds
 * (com.android.internal.telephony.msim.ITelephonyMSim); not the real thing. It holds only the
 * member the app calls, so that CallBlockerService compiles. No device of this Android version
 * hands out an object of this type, so the app's cast to it never succeeds here.
 */
package com.android.internal.telephony.msim;

public interface ITelephonyMSim {
	/** Ends the call on the given SIM subscription. */
	int endCall(int subscription);
}
