// Stand-in for Google Play services' GoogleSignIn, not the real library. It knows one local
// account; once signed in through SignInActivity that account and its scopes are kept in the
// app's preferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {

	static final String LOCAL_ACCOUNT = "local.user@localhost";
	static final String EXTRA_ACCOUNT = "signin_standin_account";
	private static final String PREFS = "google_signin_standin";

	private GoogleSignIn() {
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String email = p.getString("account", null);
		if (email == null)
			return null;
		return new GoogleSignInAccount(email, p.getStringSet("scopes", new HashSet<>()));
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(context, options);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
		if (email == null)
			return Tasks.forException(new Exception("Sign-in failed"));
		ArrayList<String> scopes = data.getStringArrayListExtra(SignInActivity.EXTRA_SCOPES);
		return Tasks.forResult(new GoogleSignInAccount(email,
				scopes == null ? new ArrayList<>() : scopes));
	}

	static void remember(Context context, ArrayList<String> scopes) {
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Set<String> all = new HashSet<>(p.getStringSet("scopes", new HashSet<>()));
		all.addAll(scopes);
		p.edit().putString("account", LOCAL_ACCOUNT).putStringSet("scopes", all).apply();
	}
}
