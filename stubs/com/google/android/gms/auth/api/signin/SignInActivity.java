// Part of the stand-in for Google sign-in, not the real library. There is no Google account
// service here: this screen signs the one local account in at once, grants it the scopes asked
// for, remembers it and returns it to the caller.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class SignInActivity extends Activity {

	static final String EXTRA_SCOPES = "signin_standin_scopes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
		if (scopes == null)
			scopes = new ArrayList<>();
		GoogleSignIn.remember(this, scopes);
		setResult(RESULT_OK, new Intent()
				.putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignIn.LOCAL_ACCOUNT)
				.putStringArrayListExtra(EXTRA_SCOPES, scopes));
		finish();
	}
}
