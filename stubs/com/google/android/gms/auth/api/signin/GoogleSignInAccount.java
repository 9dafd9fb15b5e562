// Stand-in for Google Play services' GoogleSignInAccount, not the real library: the one local
// account and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInAccount {

	private final String email;
	private final Set<Scope> granted = new LinkedHashSet<>();

	GoogleSignInAccount(String email, Collection<String> scopeUris) {
		this.email = email;
		for (String uri : scopeUris)
			granted.add(new Scope(uri));
	}

	public String getEmail() {
		return email;
	}

	public Set<Scope> getGrantedScopes() {
		return new LinkedHashSet<>(granted);
	}
}
