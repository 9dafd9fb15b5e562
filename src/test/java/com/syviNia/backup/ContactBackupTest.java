package com.syviNia.backup;

import static com.syviNia.backup.TestUtil.pick;
import static com.syviNia.backup.TestUtil.signIn;
import static com.syviNia.backup.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;
import com.syviNia.newBackup.BackupOnGoogleDrive;
import com.syviNia.newBackup.Backup_Restore_Contact;
import com.syviNia.newBackup.RestoreOnGoogleDrive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ContactBackupTest {

	Application app;
	File dir;

	@Before
	public void setUp() throws Exception {
		TestUtil.deviceReady();
		app = RuntimeEnvironment.getApplication();
		dir = new File(commonGlobalVariables.getDirectoryPath(app));
		FakeContactsProvider contacts = Robolectric.buildContentProvider(FakeContactsProvider.class)
				.create(ContactsContract.AUTHORITY).get();
		contacts.add("ann", "Ann");
		contacts.add("bob", "Bob");
		contacts.undeclaredLength.add("bob");
		// the contacts app, which takes vCards to import
		ComponentName importer = new ComponentName("com.android.contacts", "Importer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(importer);
		IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
		try {
			insert.addDataType(ContactsContract.Contacts.CONTENT_TYPE);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		insert.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(importer, insert);
	}

	private Backup_Restore_Contact runPopup(String type, int where) throws Exception {
		Backup_Restore_Contact popup = Robolectric.buildActivity(Backup_Restore_Contact.class,
				new Intent(app, Backup_Restore_Contact.class).putExtra("type", type)).setup().get();
		popup.findViewById(where).performClick();
		popup.findViewById(R.id.btnOkCommon).performClick();
		waitFor(popup::isFinishing);
		return popup;
	}

	@Test
	public void backupExportsEveryContactAndRestoreOpensItInTheContactsApp() throws Exception {
		runPopup("1", R.id.rdsdcard);
		String vcf = new String(Files.readAllBytes(new File(dir, "eScan_contacts_backup.vcf").toPath()), "UTF-8");
		assertTrue(vcf.contains("FN:Ann") && vcf.contains("FN:Bob"));
		assertEquals("eScan_contacts_backup.vcf",
				PreferenceManager.getDefaultSharedPreferences(app).getString("last_contact_backup", null));

		Activity popup = runPopup("2", R.id.rdsdcard);
		Intent view = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/x-vcard", view.getType());
		assertEquals("com.android.contacts", view.getPackage());
		assertEquals("com.syviNia.mdm.adp.provider", view.getData().getAuthority());
	}

	@Test
	public void cloudBackupUploadsToDriveAndCloudRestoreFetchesIt() throws Exception {
		Activity popup = runPopup("1", R.id.rdClaud);
		Intent upload = shadowOf(popup).getNextStartedActivity();
		BackupOnGoogleDrive backup = Robolectric.buildActivity(BackupOnGoogleDrive.class, upload).setup().get();
		signIn(backup);
		assertTrue(backup.isFinishing());
		File local = new File(dir, "eScan_contacts_backup.vcf");
		File onDrive = new File(app.getFilesDir(), "drive_standin/eScan_contacts_backup.vcf");
		assertEquals(new String(Files.readAllBytes(local.toPath())), new String(Files.readAllBytes(onDrive.toPath())));

		popup = runPopup("2", R.id.rdClaud);
		Intent restoreIntent = shadowOf(popup).getNextStartedActivity();
		RestoreOnGoogleDrive restore = Robolectric.buildActivity(RestoreOnGoogleDrive.class, restoreIntent).setup().get();
		pick(restore);
		File fetched = new File(dir, RestoreOnGoogleDrive.ContactFileNameCloud);
		assertEquals(new String(Files.readAllBytes(local.toPath())), new String(Files.readAllBytes(fetched.toPath())));
		Intent view = shadowOf(restore).getNextStartedActivity();
		assertEquals("text/x-vcard", view.getType());
		assertFalse(view.getData().toString().isEmpty());
	}
}
