package com.bd.android.shared.eventbus;

public class AlertMessageEvent {

	/**
	 * The field defaults matter for the dismiss constructor, which leaves msg null and source
	 * empty.
	 */
	private boolean dismiss = false;
	private boolean makeNoise = false;
	private String msg;
	private String source = "";

	/**
	 * Sends message for alert to show.
	 *
	 * @param msg - the alert message
	 * @param makeNoise - enables noise for the alert
	 * @param source - sender of the alert
	 */
	public AlertMessageEvent(String msg, boolean makeNoise, String source) {
		this.msg = msg;
		this.makeNoise = makeNoise;
		this.source = source;
	}

	/**
	 * If dismiss is true, then other parameters are ignored
	 */
	public AlertMessageEvent(boolean dismiss) {
		this.dismiss = dismiss;
	}

	public String getMsg() {
		return msg;
	}

	public boolean getDismiss() {
		return dismiss;
	}

	public boolean isNoiseEnabled(){
		return makeNoise;
	}

	public String getSource() {
		return source;
	}
}
