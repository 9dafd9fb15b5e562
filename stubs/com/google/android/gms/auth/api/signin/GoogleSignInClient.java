// Stand-in for Google Play services' GoogleSignInClient, not the real library: its sign-in intent
// opens the local SignInActivity with the scopes asked for.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class GoogleSignInClient {

	private final Context context;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		this.context = context;
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent(context, SignInActivity.class)
				.putStringArrayListExtra(SignInActivity.EXTRA_SCOPES, options.scopeUris());
	}
}
