/*
 * Feeds a ListView with app-store entries, drawing each row's icon, name, size, version and action
 * label, and handling a tap on the row's status area. Play Store entries use their stored icon and
 * link as given and open through an ACTION_VIEW intent. Server entries get URLs built from the
 * saved server name and port, and are launched, installed from a local APK or downloaded first.
 * Installed state comes from PackageManager, and versions are compared as integers made by
 * removing the dots. A finished download or a failed icon load calls notifyDataSetChanged, so
 * getView runs again and rebuilds labels and URLs.
 */
package com.syviNia.appstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class AppListAdapter1 extends BaseAdapter {
    private Activity activity;
    /**
     * Static, so all adapter instances share it and each constructor call replaces it with the
     * inflater of the latest activity.
     */
    private static LayoutInflater inflater = null;
    /**
     * Backing list as passed in; getCount and getView index into it directly, so changes to it
     * show only after notifyDataSetChanged.
     */
    private ArrayList<AppStoreModel> data;
    PackageManager packageManager;
    /**
     * Starts from the saved server-type preference; the icon-load failure handler below can turn
     * it on, but nothing here turns it off again.
     */
    private boolean isHttps = false;
    /**
     * Counts redraws triggered by a failed icon load; it is only raised from 0 to 1, so that
     * redraw happens at most once per adapter.
     */
    private  int count =0;
    String serverName;
    Context ctx;
    /**
     * All setup sits in one try, so if a step throws, the fields assigned after it stay unset and
     * the failure is only printed.
     */
    public AppListAdapter1(Activity a, ArrayList<AppStoreModel> feedItemList) {
        try {
            activity = a;
            ctx=a;

            data = feedItemList;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            isHttps= prefs.getBoolean("isServerTypeHttps",false);
            commonGlobalVariables.CheckServerCoonection(ctx);
            // Falls back to the literal "1111" when no server name is saved; the value becomes the
            // host part of every server URL built in getView.
            serverName = prefs.getString("server_name","1111");
            packageManager = activity.getPackageManager();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the model; code that needs the entry must read the
     * list passed to the constructor.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    /**
     * Builds or refreshes one row: sets visible fields by entry type, computes icon and download
     * URLs, starts the icon load, wires the click action and sets the status label. Any exception
     * is caught and the view is returned as far as it was filled.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {

        View view = convertView;
        try {
               Log.e("Adapter ","   "+data.size());

            // Reuses a recycled row when the ListView supplies one, so each field must be set on
            // every call or values from another entry would remain.
            if (convertView == null)
            view = inflater.inflate(R.layout.contentlistitem, null);
            final AppStoreModel appStoreModel = data.get(position);
            final boolean isPlayStore =appStoreModel.isPlayStore();
            final TextView fileName = view.findViewById(R.id.fileNamelibrary);
            TextView fileDate = view.findViewById(R.id.fileDateLibrary);
            TextView fileSize = view.findViewById(R.id.fileSizeLibrary);

            ImageView playStoreIcon=view.findViewById(R.id.playStoreIcon);
            if (isPlayStore) {

                playStoreIcon.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the space of the size and date fields in Play
                // Store rows.
                fileSize.setVisibility(View.INVISIBLE);
                fileDate.setVisibility(View.INVISIBLE);
            }else {
                playStoreIcon.setVisibility(View.GONE);
                fileSize.setVisibility(View.VISIBLE);
                fileDate.setVisibility(View.VISIBLE);
                // Size is shown as stored with a " KB" suffix, and the date field shows the
                // version string.
                fileSize.setText(appStoreModel.getSize()+" KB");
                fileDate.setText(appStoreModel.getVersion());

            }
            LinearLayout fileStatusGroup = view.findViewById(R.id.fileStatusGroup);
            final ImageView fileImage = view.findViewById(R.id.fileImageLibrary);
            final TextView fileStatus = view.findViewById(R.id.filestauslibrary);

            // Build the icon and download URLs; server apps are served from the configured server
            String ImageUrl ="";
            // Final so the click listener below can capture it.
            final String finalUrl ;
            // Play Store entries carry complete URLs in their model; only server entries are
            // combined with the host and port.
            if (isPlayStore) {
                ImageUrl=appStoreModel.getImage();
                finalUrl=appStoreModel.getAppDownloadUrl();
            }else
            {if (isHttps) {
                SSLContext sslContext;
                final String httpsUrl = "https://";
                TrustManager[] trustAllCerts = new TrustManager[] {
                        new X509ExtendedTrustManager() {

                            @Override
                            public void checkClientTrusted(X509Certificate[] x509Certificates, String s, Socket socket) throws CertificateException {
                                Log.e("Step 1 ", s);
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] x509Certificates, String s, Socket socket) throws CertificateException {
                                Log.e("Step 2 ", s);

                            }

                            @Override
                            public void checkClientTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) throws CertificateException {
                                Log.e("Step 3 ", s);
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) throws CertificateException {
                                Log.e("Step 4 ", s);
                            }

                            @Override
                            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                                Log.e("Step 5 ", s);
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                                Log.e("Step 6 ", s);
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        }
                };
 try {
     sslContext = SSLContext.getInstance("SSL");
     // Create an ssl socket factory with our all-trusting manager
     sslContext.init(null, trustAllCerts, new SecureRandom());



     HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
             .getSocketFactory());



     HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
         @Override
         public boolean verify(String s, SSLSession sslSession) {
             return true;
         }
     });
 }catch (Exception e){
     Log.e ("Error occurred ",e.getMessage());
 }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                String portNumberForAppStore =prefs.getString("serverPortNumberForAPPContent", ":10443");
                ImageUrl =httpsUrl+serverName+portNumberForAppStore+"/app/"+"Images/"+appStoreModel.getImage();
                finalUrl=httpsUrl+serverName+portNumberForAppStore+"/app/"+appStoreModel.getAppDownloadUrl();
            }else
            { final  String httpUrl = "http://";
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                String portNumberForAppStore =prefs.getString("serverPortNumberForAPPContent", ":10443");

                ImageUrl =httpUrl+serverName+portNumberForAppStore+"/app/"+"Images/"+appStoreModel.getImage();
                finalUrl=httpUrl+serverName+portNumberForAppStore+"/app/"+appStoreModel.getAppDownloadUrl();}

            }
            Log.d("Image Url ",ImageUrl);

                // On a failed icon load, switch to https and refresh the list once
                Glide.with(ctx).load(ImageUrl).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Later getView calls see isHttps set and build https URLs for every
                        // server row, not only the one whose icon failed.
                        isHttps = true;

                        if (count == 0) {
                            count++;
                            notifyDataSetChanged();
                        }
                        // Returning false lets Glide continue its normal failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded drawable into fileImage
                        // itself.
                        return false;
                    }
                }).into(fileImage);

            fileName.setText(appStoreModel.getAppName());
            // Checked once per getView call and captured by the listener, so a row reflects
            // install changes only after it is redrawn.
            final boolean isInstalled =isPackageInstalled(appStoreModel.getPkgName(), packageManager);
            fileStatusGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Play Store entries open their stored link with ACTION_VIEW; a failure to
                    // start it is only printed.
                    if (isPlayStore){
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreModel.getAppDownloadUrl()));
                        try {

                            activity.startActivity(i);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }else
                    {
                        // Not installed: an APK already in the download folder is installed
                        // directly, otherwise it is downloaded first and the user taps again
                        // afterwards to install.
                        if (!isInstalled) {
                            if (isFileExists(appStoreModel.getAppDownloadUrl())) {
                                installApp(appStoreModel.getAppDownloadUrl());
                            } else {
                                beginDownload(finalUrl, appStoreModel.getAppName());
                            }

                        } else {
                            try {
                                // Versions become integers by removing dots, e.g. installed
                                // "1.2.3" gives 123 and catalogue "1.2.4" gives 124, so 123 < 124
                                // means an update. A missing or non-numeric catalogue version
                                // throws and is only logged by the catch below.
                                if (getVersion(appStoreModel.getPkgName(), packageManager) < Integer.parseInt(appStoreModel.getVersion().replace(".", ""))) {

                                    if (isFileExists(appStoreModel.getAppDownloadUrl())) {
                                        installApp(appStoreModel.getAppDownloadUrl());

                                    } else {
                                        beginDownload(finalUrl, appStoreModel.getAppName());

                                    }
                                } else {
                                    try {
                                        // Installed version is the same or newer, so the app is
                                        // launched; any failure to start it is logged and shown in
                                        // a toast.
                                        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(appStoreModel.getPkgName());
                                        activity.startActivity(launchIntent);
                                    }catch (Exception e)
                                    {
                                        Log.e("Error  opening package ",e.getMessage());
                                        Toast.makeText(activity,"Something went wrong "+e.getMessage(),Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                WriteLogToFile.writeCommunicationLog(getClass().getName() + " : " + e.getMessage(), activity);

                            }
                        }
                    }
                }
            });
            // The label mirrors the click logic, choosing OPEN, UPDATE or INSTALL from the same
            // install and version checks; the padding spaces are part of the displayed text.
            try {
            if (isPlayStore)
            {
                fileStatus.setText(isInstalled?"   OPEN    ":" INSTALL ");
            }else
            {

                if (isInstalled) {
                    // Same dot-stripped comparison as the click handler; both must stay in step or
                    // the label will not match the action a tap performs.
                    if (getVersion(appStoreModel.getPkgName(), packageManager) < Integer.parseInt(appStoreModel.getVersion().replace(".", ""))) {

                        if (isFileExists(appStoreModel.getAppDownloadUrl())) {
                            fileStatus.setText("  UPDATE  ");
                        } else {
                            fileStatus.setText("  UPDATE  ");
                        }
                    } else {
                        fileStatus.setText("   OPEN    ");
                    }
                } else {

                    if (!isFileExists(appStoreModel.getAppDownloadUrl())) {
                        fileStatus.setText(" INSTALL ");
                    } else {
                        fileStatus.setText(" INSTALL ");
                    }
                }
            }
            }catch (Exception e)
            {

                // The logging call is guarded as well, so a failure while logging does not escape
                // getView.
                try {
                    WriteLogToFile.writeCommunicationLog(getClass().getName() + " : " + e.getMessage(), activity);

                }catch (Exception e1)
                {
                    e1.printStackTrace();
                }    }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Returned even after an exception, possibly only partly filled.
        return view;
    }




    /**
     * Installs an APK already in the download folder; appName is the file name there, which for
     * server entries is the catalogue url.
     */
    private void installApp(String appName) {
        try {
           File  apkPath = new File(  commonGlobalVariables.getDirectoryPath(ctx) + "/" + "eScan/"
                    + "eScan Download/" + appName);
            Log.e("Is file exist "," " + apkPath.exists());
            // FLAG_ACTIVITY_NEW_TASK lets the installer start as its own task.
            Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri fileUri;
            // Above API 23 a content URI from the FileProvider with this authority is used and
            // read permission is granted to the installer; on older versions a plain file URI is
            // passed.
            if (Build.VERSION.SDK_INT > 23) {
                 fileUri = FileProvider.getUriForFile(ctx, "com.syviNia.mdm.adp.provider", apkPath);
                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else
            {  fileUri=Uri.fromFile(apkPath);

            }
            promptInstall.setDataAndType(fileUri,"application/vnd.android.package-archive");
            activity.startActivity(promptInstall);
        }catch (Exception e)
        {
            // Failures are shown to the user and written to the general log.
            Toast.makeText(activity, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            WriteLogToFile.write_general_default_log(e.getMessage(), ctx, 0);
            e.printStackTrace();
        }


    }


    /**
     * Reports whether PackageManager knows the package; getPackageInfo throws
     * NameNotFoundException for a missing one, which leaves the result false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean installed = false;
        try {
             packageManager.getPackageInfo(packagename, 0);
            installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
        }
        return installed;

    }


    /**
     * Returns the installed versionName as an integer with the dots removed, e.g. "2.0.1" gives
     * 201, or 0 when the package is not installed. Only NameNotFoundException is caught here, so a
     * non-numeric name throws to the caller, whose try handles it.
     */
    private int getVersion(String packageName, PackageManager packageManager)
    {
        int version = 0;
        try
        {
            String Version = packageManager.getPackageInfo(packageName, 0).versionName;
            Log.e("Version  Name ",Version);
            Version = Version.replace(".", "");
            Log.e("Version  Name 1",Version);
             version = Integer.parseInt(Version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.getMessage();
        }

        Log.e(packageName, " "+version);

        return version;
    }


    //Downloads the file with a progress dialog and shows an error if the download fails

    private void beginDownload(String url, String app)
    {
        Log.e("Download Function ","is Called "+url);
        final ProgressDialog progressBarDialog = new ProgressDialog(ctx);
        progressBarDialog.setTitle("Downloading ...");
        progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses and outside taps cannot close it; only the Cancel button set below or the
        // download callbacks dismiss it.
        progressBarDialog.setCancelable(false);

        progressBarDialog.setProgress(0);

        // The file is saved in the download folder under the last path segment of the URL, e.g.
        // x.apk for .../app/x.apk, which is the name isFileExists and installApp look for when the
        // catalogue url is a bare file name.
        final int downloadID = PRDownloader.download(
                url,
                commonGlobalVariables.getDirectoryPath(ctx) + "/" + "eScan/" + "eScan Download/", Uri.parse(url).getLastPathSegment())
                .build()
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {

                        // Percentage from byte counts, multiplied before dividing so integer math
                        // keeps precision, e.g. 512000 of 2048000 bytes gives 25.
                        long percenatge = (progress.currentBytes * 100) / progress.totalBytes;
                        progressBarDialog.setProgress((int) percenatge);
                    }

                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        progressBarDialog.dismiss();
                        // Redraws the list so a later tap finds the file and installs it; no
                        // install is started here.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        Toast.makeText(ctx, ctx.getString(R.string.network_error_please_check_your_network_and_try_again_), Toast.LENGTH_LONG).show();
                        progressBarDialog.dismiss();

                    }
                });


        // The id returned by start lets the Cancel button stop this transfer before closing the
        // dialog.
        progressBarDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PRDownloader.cancel(downloadID);
                progressBarDialog.dismiss();
            }
        });
        progressBarDialog.show();
    }

    /**
     * Checks for a file of this name in the same folder that beginDownload writes to.
     */
    boolean isFileExists(String fileName) {

        return new File(commonGlobalVariables.getDirectoryPath(ctx) + "/" + "eScan/" + "eScan Download/" + fileName)
                .exists();
    }




}
