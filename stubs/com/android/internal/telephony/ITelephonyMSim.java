/*
 * Stand-in for the hidden multi-SIM telephony interface of some older Android builds
 * (com.android.internal.telephony.ITelephonyMSim); not the real thing. It holds only the member
 * the app calls, so that CallBlockerService compiles. No device of this Android version hands out
 * an object of this type, so the app's cast to it never succeeds here.
 */
package com.android.internal.telephony;

public interface ITelephonyMSim {
	/** Ends the call on the given SIM subscription. */
	int endCall(int subscription);
}
