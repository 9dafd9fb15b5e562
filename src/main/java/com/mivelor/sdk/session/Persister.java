/*
 * Abstract store for one object kept under fileName in storage; subclasses set both fields.
 */
package com.mivelor.sdk.session;

import com.mivelor.sdk.IPersistentAccess;

public abstract class Persister {
	protected String fileName;
	protected IPersistentAccess storage;

	public abstract Object load();
	public abstract String getLastModified();
	public abstract boolean save(Object o);
}
