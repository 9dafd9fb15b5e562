/*
 * Marker event with no fields; receivers recognise it only by its type.
 */
package com.bd.android.shared.eventbus;

public class PasswordFailedAttemptEvent {

	public PasswordFailedAttemptEvent() {
	}
}
