/*
 * Empty marker event; subscribers match on its class, since it holds nothing.
 */
package com.bd.android.shared.eventbus;

public class PictureTapEvent {

	public PictureTapEvent() {
	}
}
