// Stand-in for Google Play services' Api, not the real library: names an API a client is built
// with.
package com.google.android.gms.common.api;

public final class Api<O> {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
