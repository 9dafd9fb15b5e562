// Stand-in for Google Play services' OnSuccessListener, not the real library.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
