/*
 * Single no-argument hook, update(), that passes no details of what changed.
 */
package com.bd.android.shared.config;

public interface IConfigListener {
	void update();
}
