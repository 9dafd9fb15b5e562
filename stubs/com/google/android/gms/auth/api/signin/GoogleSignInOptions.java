// Stand-in for Google Play services' GoogleSignInOptions, not the real library: the scopes a
// sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<>());

	final Set<Scope> scopes;

	private GoogleSignInOptions(Set<Scope> scopes) {
		this.scopes = scopes;
	}

	public static final class Builder {
		private final Set<Scope> scopes;

		public Builder(GoogleSignInOptions options) {
			scopes = new LinkedHashSet<>(options.scopes);
		}

		public Builder requestScopes(Scope scope, Scope... more) {
			scopes.add(scope);
			scopes.addAll(Arrays.asList(more));
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes);
		}
	}

	ArrayList<String> scopeUris() {
		ArrayList<String> uris = new ArrayList<>();
		for (Scope s : scopes)
			uris.add(s.getScopeUri());
		return uris;
	}
}
