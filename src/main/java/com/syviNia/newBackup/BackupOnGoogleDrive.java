/*
 * Uploads a backup file from the app directory to the root of the user's Google Drive. onCreate
 * reads the file name from the "FileName" extra. Once onDriveClientReady runs, createFile requests
 * the root folder and new contents in parallel, copies the file's bytes into the contents and
 * creates a starred file with the local name. A progress dialog covers the whole upload; success
 * and failure both dismiss it, show a message and finish the activity.
 */
package com.syviNia.newBackup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syviNia.common.commonGlobalVariables;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class BackupOnGoogleDrive extends BaseDemoActivity1 {
    String FileName;
    private static final String TAG = BackupOnGoogleDrive.class.getSimpleName();
    private static final int REQUEST_CODE_RESOLUTION = 3;
    private static final int REQUEST_CODE_OPENER = 5;
    ProgressDialog myPd_ring = null;
    private GoogleApiClient mGoogleApiClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent ii = getIntent();
        Bundle bundle = ii.getExtras();
        // The launching intent must carry extras; the vCard default applies only when the bundle
        // exists but has no FileName.
        FileName =  bundle.getString("FileName","eScan_contacts_backup.vcf");

    }
    @Override
    protected void onDriveClientReady() {
        createFile();
    }
    private void createFile() {
        Log.e(TAG, "Step 1 ");
        myPd_ring = ProgressDialog.show(BackupOnGoogleDrive.this, "Backup running", "Please wait..", true);
        final Task<DriveFolder> rootFolderTask = getDriveResourceClient().getRootFolder();
        final Task<DriveContents> createContentsTask = getDriveResourceClient().createContents();
        // The continuation runs after both tasks finish; if either failed, getResult throws inside
        // it and the chain ends in the failure listener.
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(task -> {
                    Log.e(TAG, "Step 2 ");
                    DriveFolder parent = rootFolderTask.getResult();
                    DriveContents contents = createContentsTask.getResult();

                    OutputStream outputStream = contents.getOutputStream();
                    // The path is the commonGlobalVariables directory plus FileName, the same
                    // directory Backup_Restore_Contact uses for its local restore.
                    File file = new File(commonGlobalVariables.getDirectoryPath(this)+"/"+FileName);

                    Writer writer = new OutputStreamWriter(outputStream);
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(file.getPath());

                        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                        int bufferSize = 1024;
                        byte[] buffer = new byte[bufferSize];

                        int len = 0;
                        // The whole file is buffered in memory before a single write; for example,
                        // a 2500-byte file takes reads of 1024, 1024 and 452 bytes.
                        while ((len = inputStream.read(buffer)) != -1) {
                            byteBuffer.write(buffer, 0, len);
                        }
                        outputStream.write(byteBuffer.toByteArray());

                        // Closing the writer also closes the Drive output stream. If reading
                        // fails, the exception is passed on and no file is created.
                        writer.close();
                        inputStream.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Rethrowing fails the continuation task, so the failure listener reports
                        // it.
                        throw e;
                    }


                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(file.getName())
                            .setMimeType("application/octet-stream")
                                .setStarred(true).build();

                    // The createFile task becomes the chain's result, so the success listener runs
                    // only after the Drive file exists.
                    return getDriveResourceClient().createFile(parent, changeSet, contents);
                })
                .addOnSuccessListener(this, driveFile -> {
                   showMessage("Uploaded Successfully ");
                   myPd_ring.dismiss();
                    finish();
                })
                .addOnFailureListener(this, e -> {
                    myPd_ring.dismiss();
                    Log.e(TAG, "Unable to Upload file", e);
                    showMessage("File Creation is Failed ");
                    finish();

                });
    }
}
