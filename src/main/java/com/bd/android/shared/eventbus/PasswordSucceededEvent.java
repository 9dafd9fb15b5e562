/*
 * Field-less marker event; its type alone carries the meaning for subscribers.
 */
package com.bd.android.shared.eventbus;

public class PasswordSucceededEvent {

	public PasswordSucceededEvent() {
	}
}
