// Stand-in for the Google Drive Android API's Drive entry point, not the real library. Google
// Drive can't be had here: the clients it hands out keep files in a local folder (see DriveStore).
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

	public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
	public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
	public static final DriveApi DriveApi = new DriveApi();
	public static final Api<Void> API = new Api<>("Drive.API");

	private Drive() {
	}

	public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
		return new DriveClient(context);
	}

	public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
		return new DriveResourceClient(context);
	}
}
