package com.syviNia.newBackup;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashSet;
import java.util.Set;

/**
 * An abstract activity that handles authorization and connection to the Drive
 * Android API. Subclasses must implement
 * {@link #onDriveClientReady()} to perform actions with the Google
 * Drive API client.
 */
public abstract class BaseDemoActivity1 extends Activity {

	private static final String TAG = "BaseDriveActivity";

	/**
	 * Request code for google sign-in
	 */
	protected static final int REQUEST_CODE_SIGN_IN = 0;

	/**
	 * Request code for the Drive picker
	 */
	protected static final int REQUEST_CODE_OPEN_ITEM = 1;

	/**
	 * Handles high-level drive functions like sync
	 */
	private DriveClient mDriveClient;

	/**
	 * Handle access to Drive resources/files.
	 */
	private DriveResourceClient mDriveResourceClient;

	/**
	 * Task completion source for pickItem
	 */
	private TaskCompletionSource<DriveId> mOpenItemTaskSource;

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to the activity re-checks the account and calls
		// onDriveClientReady() again each time.
		signIn();
	}

	@Override
	protected void onActivityResult(final int requestCode,final int resultCode,final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {

		case REQUEST_CODE_SIGN_IN:

			// A cancelled or failed sign-in closes the activity, because no Drive client can be
			// built without an account.
			if (resultCode != RESULT_OK) {
				// Sign-in may fail or be cancelled by the user.
				Log.e(TAG, "Sign-in failed.");
				Toast.makeText(this, "Sign in Failed ", Toast.LENGTH_SHORT)
						.show();
				finish();
				return;
			}

			Task<GoogleSignInAccount> getAccountTask = GoogleSignIn
					.getSignedInAccountFromIntent(intent);

			// The result intent is read synchronously, so a task that has not succeeded here is
			// treated as a failure rather than awaited.
			if (getAccountTask.isSuccessful()) {
				initializeDriveClient(getAccountTask.getResult());
			} else {
				Toast.makeText(this, "Sign in Failed ", Toast.LENGTH_SHORT)
						.show();
				Log.e(TAG, "Sign-in failed.");
				finish();
			}
			break;
		// Completes the task handed out by pickItem; a result arriving without a pick started
		// from this activity instance has no source and is ignored.
		case REQUEST_CODE_OPEN_ITEM:
			if (mOpenItemTaskSource == null) {
				break;
			}
			if (resultCode == RESULT_OK) {
				DriveId driveId = intent.getParcelableExtra(
						OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID);
				mOpenItemTaskSource.setResult(driveId);
				
			} else {
				// Cancelling the picker fails the task, so callers get their failure listener
				// rather than a null DriveId.
				mOpenItemTaskSource.setException(new RuntimeException(
						"Unable to open file"));
				
			}
			break;
		}
		// The superclass is called a second time here, after the switch, so it sees each result
		// twice.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Start sign in activity.
	 */
	protected void signIn() {
		Set<Scope> requiredScopes = new HashSet<>(2);
		requiredScopes.add(Drive.SCOPE_FILE);
		requiredScopes.add(Drive.SCOPE_APPFOLDER);
		GoogleSignInAccount signInAccount = GoogleSignIn
				.getLastSignedInAccount(this);
		// A cached account is reused only if it already holds both Drive scopes; otherwise the
		// user is sent through sign-in to grant them.
		if (signInAccount != null
				&& signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
			initializeDriveClient(signInAccount);
		} else {
			GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(
					GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(
					Drive.SCOPE_FILE).requestScopes(Drive.SCOPE_APPFOLDER)
					.build();
			GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(
					this, signInOptions);
			startActivityForResult(googleSignInClient.getSignInIntent(),
					REQUEST_CODE_SIGN_IN);
			
		}
	}

	/**
	 * Initializes the Drive clients.
	 */
	private void initializeDriveClient(GoogleSignInAccount signInAccount) {
		// Uses the application context so the clients do not hold a reference to this activity.
		mDriveClient = Drive.getDriveClient(getApplicationContext(),
				signInAccount);
		mDriveResourceClient = Drive.getDriveResourceClient(
				getApplicationContext(), signInAccount);
		// Subclasses may use getDriveClient() and getDriveResourceClient() from here on; before
		// this they return null.
		onDriveClientReady();
	}

	/**
	 * Prompts the user to select a backup file of the given kind using
	 * OpenFileActivity.
	 * 
	 * @return Task that resolves with the selected item's ID.
	 */
	protected Task<DriveId> pickTextFile(String extras) {
		// Any value other than "sms" or "contact", in any case, leaves the filter set to the MIME
		// type "sms".
		String mime_type = "sms";
		if (extras.equalsIgnoreCase("sms")) {
			mime_type = "application/octet-stream";
		} else if (extras.equalsIgnoreCase("contact")) {
			mime_type = "text/x-vcard";
		}
		OpenFileActivityOptions openOptions = new OpenFileActivityOptions.Builder()
				.setSelectionFilter(
						Filters.eq(SearchableField.MIME_TYPE, mime_type))
				.setActivityTitle("Select File")
				.build();
		return pickItem(openOptions);
	}

	/**
	 * Prompts the user to select a folder using OpenFileActivity.
	 * 
	 * @return Task that resolves with the selected item's ID.
	 */
	protected Task<DriveId> pickFolder() {
		OpenFileActivityOptions openOptions = new OpenFileActivityOptions.Builder()
				.setSelectionFilter(
						Filters.eq(SearchableField.MIME_TYPE,
								DriveFolder.MIME_TYPE))
				.setActivityTitle("Select Folder").build();
		return pickItem(openOptions);
	}

	/**
	 * Prompts the user to select an item using OpenFileActivity.
	 * 
	 * @param openOptions
	 *            Filter that specifies which items to select.
	 * @return Task that resolves with the selected item's ID.
	 */
	private Task<DriveId> pickItem(OpenFileActivityOptions openOptions) {
		// Each pick replaces the previous source, so only the latest pick receives the picker
		// result.
		mOpenItemTaskSource = new TaskCompletionSource<>();
		final TaskCompletionSource<DriveId> source = mOpenItemTaskSource;
		getDriveClient()
				.newOpenFileActivityIntentSender(openOptions)
				.continueWith(
						task -> {
							// getResult() throws if obtaining the intent sender failed; that error
							// fails the continuation task and is passed on to the returned task.
							startIntentSenderForResult(task.getResult(),
									REQUEST_CODE_OPEN_ITEM, null, 0, 0, 0);
							return null;
						})
				.addOnFailureListener(e -> source.setException(e));
		return mOpenItemTaskSource.getTask();
	}

	/**
	 * Called once the client is ready to be used.
	 */
	protected abstract void onDriveClientReady();

	/**
	 * Shows a toast message.
	 */
	protected void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Getter for the {@code DriveClient}.
	 */
	protected DriveClient getDriveClient() {
		return mDriveClient;
	}

	/**
	 * Getter for the {@code DriveResourceClient}.
	 */
	protected DriveResourceClient getDriveResourceClient() {
		return mDriveResourceClient;
	}

}
