// Stand-in for Google Play services' Scope, not the real library: an access scope named by a URI.
package com.google.android.gms.common.api;

public final class Scope {

	private final String uri;

	public Scope(String scopeUri) {
		uri = scopeUri;
	}

	public String getScopeUri() {
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Scope && ((Scope) o).uri.equals(uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}
}
