/*
 * Collects details of every installed application into a CSV, then zips the device log folder and
 * either uploads the archive or offers it through a share chooser. As an AsyncTask, it shows a
 * progress dialog in onPreExecute. It then runs the package scan, the CSV write and the zip step
 * on the background thread: doInBackground calls writeDataCSV, which calls sendMail. It reports
 * the upload result in onPostExecute. The eventType given to the constructor picks the branch:
 * "Upload_manual" uploads and any other value shares. responseCode carries the outcome from
 * sendMail to onPostExecute.
 */
package com.syviNia.additional;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.communication.UploadToServer;
import com.syviNia.mdm.adp.R;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AndroidDebugMailProcess extends AsyncTask<String, Void, String> {

    /**
     * getInstallDate and getLastUpdateDate compare against this millisecond value; a time at or
     * below it is printed as a fixed text instead of a formatted date.
     */
    public static final long LONG_VALUE_OF_DATE_1_JAN_2005_12_00_AM = 1104537600000L;

    private String sharePath;
    private Handler handler;

    Context context;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; it is null until the task is
     * executed.
     */
    ProgressDialog pd=null;
    /**
     * Written by sendMail on the background thread: 0 before an upload, or the server's HTTP
     * status after one. It is read only in Upload_manual mode, where anything but 200, including
     * the 0 left when zipping fails, shows the failure toast.
     */
    int responseCode;
    /**
     * Compared case-insensitively with "Upload_manual" in sendMail and onPostExecute; any other
     * value takes the share path.
     */
    String eventType;

    public AndroidDebugMailProcess(Context context, String eventType) {
        this.context = context;
        this.eventType = eventType;

    }

    /**
     * Looks the package up again with GET_META_DATA and returns its label; any lookup failure is
     * logged and leaves "unknown".
     */
    public static String getApplicationName(ApplicationInfo applicationInfo, Context context) {
        String AppName = "unknown";

        try
        {
            String packageName= applicationInfo.packageName;
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            AppName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
        }
        catch (Exception e)
        {
            WriteLogToFile.write_general_default_log(""+e, context, 1);
            e.printStackTrace();
        }

        return AppName;
    }

    /**
     * Returns the packageName field; only a null applicationInfo reaches the catch, which yields
     * "unknown".
     */
    public static String getPackageName(ApplicationInfo applicationInfo, Context context) {
        String packagename = "unknown";

        try
        {
            packagename = applicationInfo.packageName;
        }
        catch (Exception e)
        {
            WriteLogToFile.write_general_default_log(""+e, context, 1);
            e.printStackTrace();
        }

        return packagename;
    }



    /**
     * FLAG_SYSTEM is set for packages in the system image; every other package is labelled User.
     */
    public static String isSystemApp(ApplicationInfo applicationInfo)
    {
        boolean isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        return (isSystemApp) ? "System" : "User";
    }

    /**
     * Formats as versionName followed by versionCode in parentheses, e.g. name 2.1 with code 21
     * gives "2.1 (21)". A package that cannot be found gives "unknown".
     */
    public static String getVersion(ApplicationInfo applicationInfo , Context context)
    {

        String versionName;
        int versionCode;
        String version = "unknown";

        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(applicationInfo.packageName, 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;

            version = versionName+" ("+versionCode+")";
        }
        catch (Exception e) {
            WriteLogToFile.write_general_default_log(""+e, context, 1);
            e.printStackTrace();
        }

        return version;
    }




    /**
     * Formats firstInstallTime with the default locale and time zone. A time not above the
     * threshold becomes "Since OS install", and a lookup failure leaves "unknown".
     */
    public static String getInstallDate(ApplicationInfo applicationInfo , Context context)
    {
        long installDate;
        Date d;

        String finalDate = "unknown";

        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(applicationInfo.packageName, 0);
            installDate = packageInfo.firstInstallTime;

            if (installDate > LONG_VALUE_OF_DATE_1_JAN_2005_12_00_AM)
            {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss");
                d = new Date(installDate);
                finalDate = sdf.format(d);
            }
            else
            {
                finalDate = "Since OS install";
            }

        }
        catch (Exception e) {
            WriteLogToFile.write_general_default_log(""+e, context, 1);
            e.printStackTrace();
        }

        return finalDate;
    }

    /**
     * Works like getInstallDate but reads lastUpdateTime and has its own fallback text for early
     * times.
     */
    public static String getLastUpdateDate(ApplicationInfo applicationInfo , Context context)
    {
        long lastupdateDate;
        Date d;
        String finalDate = "unknown";

        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(applicationInfo.packageName, 0);
            lastupdateDate = packageInfo.lastUpdateTime;

             if (lastupdateDate > LONG_VALUE_OF_DATE_1_JAN_2005_12_00_AM)
             {
                 SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss");
                 d = new Date(lastupdateDate);
                 finalDate = sdf.format(d);
             }
             else
             {
                 finalDate = "No update since OS install";
             }

        }
        catch (Exception e) {
            WriteLogToFile.write_general_default_log(""+e, context, 1);
            e.printStackTrace();
        }

        return finalDate;
    }

    /**
     * Returns the APK size in units of 1000 bytes, truncated: 2,500,000 bytes gives 2500 and 999
     * bytes gives 0. File.length is 0 for a missing file, so that case also reports 0.
     */
    public static long getApkSize(ApplicationInfo applicationInfo, Context context) {
        long apkSize = 0L;

        try
        {
            File apk = new File(applicationInfo.publicSourceDir);
            apkSize = apk.length()/1000;
        }

        catch (Exception e) {
            WriteLogToFile.write_general_default_log(""+e, context, 1);
            e.printStackTrace();
        }

        return apkSize;
    }

    /**
     * Reports dataDir, the app's data directory, rather than publicSourceDir where the APK itself
     * lives.
     */
    public static String getAppPath(ApplicationInfo applicationInfo, Context context)
    {
        String appLocation = "unknown";

        try
        {
            appLocation = applicationInfo.dataDir.toString();
        }
        catch (Exception e)
        {
            WriteLogToFile.write_general_default_log(""+e, context, 1);
            e.printStackTrace();
        }

        return appLocation;
    }

    @Override
    protected String doInBackground(String... arg0) {
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks for every installed application with no extra metadata; each one becomes one
        // comma-joined row in the header's column order.
        List<ApplicationInfo> listAppcations = packageManager.getInstalledApplications(0);

        int count = 0;

        List<String> listApps = new ArrayList<>();
        listApps.add("AppName, PackageName, Version, Install Date, APK Size(Kb), App Path, Update Date, App Type");

        for (ApplicationInfo applicationInfo : listAppcations) {

            String appName = getApplicationName(applicationInfo, context);
            String pkgName = getPackageName(applicationInfo, context);
            String appVersion = getVersion(applicationInfo, context);
            String installDate = getInstallDate(applicationInfo, context);
            long apksize = getApkSize(applicationInfo, context);
            String appLoc = getAppPath(applicationInfo, context);
            String lastUpdDate = getLastUpdateDate(applicationInfo, context);
            String appType = isSystemApp(applicationInfo);

            listApps.add(new String(appName + "," + pkgName + "," + appVersion + "," + installDate + "," + apksize + ","+ appLoc + "," + lastUpdDate + ","+ appType));
            // count ends equal to the number of app rows and is only used in the log line below.
            count++;

        }

        String line;
        // Keep the header row first and sort only the app rows
        Collections.sort(listApps.subList(1,listApps.size()), String.CASE_INSENSITIVE_ORDER);
        // Splitting each sorted line on commas gives the String[] rows that CSVWriter.writeAll
        // expects.
        List<String[]> arrStr = new ArrayList<>();

        for (int i = 0;i<listApps.size();i++)
        {
            line = listApps.get(i);
            arrStr.add(line.split(","));
        }

        WriteLogToFile.write_general_default_log("Total Apps installed on the device : "+count, context, 1);

        // writeDataCSV also runs the zip and the upload or share, so all of that finishes before
        // onPostExecute; the returned string is not inspected there.
        writeDataCSV(arrStr);

        return "Success";


    }

    @Override
    protected void onPostExecute(String result) {

        // pd is never null here because AsyncTask runs onPreExecute on the UI thread before the
        // background work.
        pd.dismiss();
        // Only manual uploads get a toast here; the share path shows no message.
        if (eventType.equalsIgnoreCase("Upload_manual"))
        {
            if(responseCode == 200)
            {
                WriteLogToFile.writeCommunicationLog("Debug File Uploaded Successfully", context);
                Toast.makeText(context, "Upload Successful", Toast.LENGTH_SHORT).show();
            }
            else
            {
                WriteLogToFile.writeCommunicationLog("Debug File Upload Failed", context);
                Toast.makeText(context, "Upload Failed", Toast.LENGTH_SHORT).show();
            }
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute()
    {
        // The dialog uses the app's AppCompat alert style and is shown before the background work
        // starts.
        pd = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        pd.setMessage("Please wait ...");
        pd.show();
        super.onPreExecute();
    }

    public void writeDataCSV(List<String[]> data){

        try {

            // FileWriter without append mode overwrites AppInfo.csv in the eScan folder on every
            // run.
            String filePath = commonGlobalVariables.getDirectoryPath(context)+"/eScan/" + "AppInfo.csv";

            CSVWriter cw = new CSVWriter(new FileWriter(filePath));

            cw.writeAll(data);
            // close flushes the buffered rows. If writing throws, the error is logged and sendMail
            // still runs below.
            cw.close();


        } catch (IOException e) {
            WriteLogToFile.write_general_default_log(""+e, context, 1);
            e.printStackTrace();
        }

        Log.e("Zip File is ", "Created ********* ");
        sendMail();

    }

    private void sendMail() {

        // Cleared so that a status from an earlier run cannot be read as this run's result.
        responseCode=0;
        sharePath = commonGlobalVariables.getDirectoryPath(context);
        String sharemail=getGmail();
        sharemail=sharemail.trim();

        File fileLocation = new File(sharePath + "/eScan"
                + File.separator + "eScan_log");
        // The archive is named with the current millisecond time, so repeated runs produce
        // separate files beside the eScan folder.
        File destination = new File(sharePath + File.separator
                + "ad_debug_" + System.currentTimeMillis() + ".zip");

        // Created when absent so that the zip call is always given an existing folder.
        if (!fileLocation.exists()) {
            fileLocation.mkdir();
        }

        try {

            boolean is_Added = false;

            // The zip helper's result decides the branch; false leads to the no-log-files toast.
            is_Added = new ZipFile().zipFileAtPath(fileLocation.toString(),
                    destination.toString());
            Log.e("File Zip Location ", fileLocation.toString());
            Log.e("Destination ", destination.toString());

            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            if (is_Added == true) {
                String uri = destination.toString();
                Log.e("Upload Event", uri);
                if (eventType.equalsIgnoreCase("Upload_manual")){

                    // Uploads the zip under the label "Backup Log"; the returned status is what
                    // onPostExecute checks.
                    responseCode=new UploadToServer(context).uploadFile(uri, "Backup Log");
                    Log.e("Response code is ", responseCode + " ");

                    if(responseCode==200)
                    {
                        WriteLogToFile.writeCommunicationLog("Debug File Uploaded On Server Successfully", context);

                        // The archive is deleted only after a 200; a failed upload leaves it in
                        // place.
                        if (destination.exists())
                            destination.delete();
                    }
                }

                else
                {
                    String productName = "";
                    // Product name for the mail body: two products get fixed display names, and
                    // any other uses the enum's toString.
                    if (CustomizableClass.PRODUCT == CustomizableClass.Products.END_POINT_SECURITY)
                        productName = "eScan Endpoint Security";
                    else if (CustomizableClass.PRODUCT == CustomizableClass.Products.CORPORATE)
                        productName = "eScan Corporate 360";
                    else
                        productName = CustomizableClass.PRODUCT.toString();


                    // A FileProvider content URI with this authority gives the receiving app
                    // access to the zip without exposing a file path.
                    Uri fileUri = FileProvider.getUriForFile(context, "com.syviNia.mdm.adp.provider", new File(uri));

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "eScan Android Debug File - EMM App");
                    // The body lists the app version from resources, device name, API level,
                    // product and company id.
                    intent.putExtra(Intent.EXTRA_TEXT, "Hi, Please find attachment\n\n App Version: " + context.getString(R.string.version_number) + "\nDevice: " + getDeviceName() + "" + "\nAndroid API Level: " + Build.VERSION.SDK_INT+"\nProduct : "+productName+"\nCompany ID : "+ GeneralFunctions.getCompanyId(context));
                    intent.setType("application/zip");
                    // createChooser lets the user pick the mail or share target for the zip.
                    context.startActivity(Intent.createChooser(intent, "send To "));

                }
            }

            else
                Toast.makeText(context, "Debug file cannot be sent as no log files present", Toast.LENGTH_LONG).show();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns the name of the last account of type com.google, or an empty string when there is
     * none or the lookup throws.
     */
    public String getGmail() {
        String mailId = new String();

        try {

            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType("com.google");

            for (Account account : accounts) {
                mailId = account.name;
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        return mailId;
    }

    /**
     * Avoids repeating the brand. Manufacturer "acme" with model "acme X1" gives "Acme X1", and
     * with model "X1" it also gives "Acme X1". The prefix check is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * null or empty gives ""; only the first character changes, e.g. "pixel" becomes "Pixel".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


}
