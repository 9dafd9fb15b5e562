/*
 * Runs first-time setup on a background thread and reports progress to a UI Handler as Message
 * codes. In order, doInBackground marks app-lock entries, enables SIM watch and rebuilds the
 * category table from Groups.csv. Unless isSetDefault is set, it then copies block images,
 * redirect pages and the localized blocker page into private files and the .eScanWeb folder, and
 * makes escan_mon executable. It ends by storing the trial license key, recovery password, setup
 * time and MAC address in default preferences. onPreExecute, onPostExecute and sendErrorMessage
 * pass STARTING_DIALOG, ENDING_DIALOG and ERROR_DIALOG through onProgressUpdate to the handler.
 * Initonupgrade also calls the copy helpers directly, without executing the task.
 */
package com.syviNia.login;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.common.CustomizableClass;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.SIMWatchMonitor;
import com.syviNia.license.EnDecode;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.KeyData;
import com.syviNia.mdm.adp.R;
import com.syviNia.parental.ApplicationList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*-------------------------------------------------------------------------------------------------
 * File Name : InitializingThread.java
 * Purpose : Performs the first-run initialization: copies assets, loads the categories
 *           and stores the trial license data.
 *-------------------------------------------------------------------------------------------------*/

public class InitializingThread extends AsyncTask<Void, Message, Void>{

	/**
	 * These values travel as Message.what: STARTING_DIALOG when the task starts, ENDING_DIALOG
	 * after doInBackground returns, and ERROR_DIALOG when license encoding fails.
	 */
	public static final int STARTING_DIALOG = 1;
	public static final int ENDING_DIALOG = 2;
	public static final int ERROR_DIALOG = 3;
	private boolean isCancelled;
	Context context;
	Handler handler;
	/**
	 * When true, doInBackground returns right after rebuilding the category table and skips the
	 * asset copies and license setup.
	 */
	Boolean isSetDefault=false;
	public static final String APPLICATION_PREFERENCE = "applicationPreference";



	/**
	 * Leaves handler null, so this instance only suits direct calls to the copy methods; executing
	 * it would reach handler.sendMessage in onProgressUpdate with no handler.
	 */
	public InitializingThread(Context ctx)
	{
		context = ctx;

	}

	public InitializingThread(Context ctx,Handler objHandlersplash,Boolean isSetDef)
	{
		context = ctx;
		handler=objHandlersplash;
		isSetDefault=isSetDef;
	}

	/**
	 * Copies an asset path recursively. list() returns no children for a plain file, which is
	 * copied as is; otherwise a folder is made and each child is visited. For example, asset "a"
	 * holding "b.png" leads to copyAssetFolder("a/b.png", newPath + "/b.png"). mkdir makes only
	 * the last level, so newPath's parent must already exist.
	 */
	public void copyAssetFolder(String assetDir, String newPath)
	{
		AssetManager assetManager = context.getAssets();

		String[] files = null;
		try {
			files = assetManager.list(assetDir);

		} catch (IOException e) {
			WriteLogToFile.writeCommunicationLog("copyAssetFolder Copmple exepion", context);
			Log.v("Fetching Assets List Error",e.getMessage());
		}

		// No children: copy it as a single file
		if (files.length == 0)
		{   

			
			  InputStream in = null; OutputStream out = null; try { 
			   in =  assetManager.open(assetDir); out = new
			   FileOutputStream(newPath);  copyFiles(in, out); in.close(); in =
			   null; out.flush(); out.close(); out = null;
			   
			   } 
			  catch(Exception e) {
	   			  // A failed copy of one file is only printed; the parent's loop goes on with the
	   			  // remaining siblings.
	   			  e.printStackTrace(); } 
			 
		}
		else
		{
			File dir = new File(newPath);
			if(!dir.exists())
				dir.mkdir();
			for (int i = 0; i < files.length; i++)
			{         		
				copyAssetFolder(assetDir + "/" + files[i], newPath + "/" + files[i]);
			}    	 
		}     
	} 


	/**
	 * Moves data in chunks of up to 1024 bytes until read returns -1. Both streams are left open,
	 * so callers flush and close them.
	 */
	public void copyFiles(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	} 

	/**
	 * Copies each asset in directory into the app's private files folder under the same name;
	 * openFileOutput with mode 0 is MODE_PRIVATE, which overwrites any earlier copy.
	 */
	void copyImagesFolder(String directory)
	{
		AssetManager am=context.getAssets();
		String[] imagesNames=null;
		int versionNumber=Build.VERSION.SDK_INT;
		try {
			imagesNames=am.list(directory);
		} catch (IOException e) {			
			e.printStackTrace();
		}
		int imagesCount=imagesNames.length;
		for(int i=0;i<imagesCount;i++)
		{
			InputStream is = null;
			String imageame=imagesNames[i];
			try {
				// escan_mon picks its asset by API level: below 17 it reads directory/escan_mon,
				// and from 17 up it reads directory/escan_mon_new. The output is always named
				// escan_mon, so on API 21 the bytes of escan_mon_new end up in files/escan_mon.
				if(imageame.equals("escan_mon"))
				{
					if(versionNumber<17)
					{
						is=am.open(directory+"/"+imageame);
					}
					else
					{
						is=am.open(directory+"/"+"escan_mon"+"_new");
					}
				}
				else
				{
					is=am.open(directory+"/"+imageame);

				}
				FileOutputStream fos = context.openFileOutput(imageame,0);
				copyFiles(is, fos);
				is.close();
				fos.flush();
				fos.close();
			} catch (IOException e) {
				// An IOException on one image is logged and the loop moves on to the next name.
				WriteLogToFile.writeCommunicationLog("copyImagesFolder Copmple exepion", context);
				e.printStackTrace();
			} 
		}
	}
	/**
	 * Writes each listed image into the .eScanWeb folder under the directory path. That folder
	 * must exist first, because createNewFile does not make parents; doInBackground and
	 * Initonupgrade create it beforehand.
	 */
	void copyImagesFolderParental(String directory)
	{
		AssetManager am=context.getAssets();
		String[] imagesNames=null;

		try {
			imagesNames=am.list(directory);
		} catch (IOException e) {			
			e.printStackTrace();
		}
		int imagesCount=imagesNames.length;
		for(int i=0;i<imagesCount;i++)
		{
			String imageame=imagesNames[i];
			try {

					File m_Editor = new File(context.getFilesDir()+"/"+imageame);
					File eScanWebFile = new File(commonGlobalVariables.getDirectoryPath(context) +"/.eScanWeb/" +imageame);
					if (!eScanWebFile.exists()){
						eScanWebFile.createNewFile();
					}
					InputStream fIn = context.getAssets().open("BlockImages/" + imageame);
					FileOutputStream fOut = new FileOutputStream(eScanWebFile);
					byte[] buffer = new byte[1024];
					int size = 0;
					while ((size = fIn.read(buffer)) > 0)
					{
						fOut.write(buffer, 0, size);
					}
					fOut.close();    
					fIn.close();          
			} catch (IOException e) {
				// A failure is logged per image, so the other images are still copied.
				WriteLogToFile.writeCommunicationLog("copyImagesFolderParental Copmple exepion", context);
				e.printStackTrace();
			} 
		}
	}
	/**
	 * Copies the redirect.html asset into .eScanWeb, replacing earlier contents; any failure is
	 * only logged.
	 */
	void copyRedirectFile()
	{
		try {
			File m_Editor = new File(context.getFilesDir() +"/" + "redirect.html");
			File redirectFile = new File(commonGlobalVariables.getDirectoryPath(context) +"/.eScanWeb/" +"redirect.html");
			if (!redirectFile.exists()){
				redirectFile.createNewFile();
			}
			InputStream fIn = context.getAssets().open("redirect.html");
			FileOutputStream fOut = new FileOutputStream(redirectFile);
			byte[] buffer = new byte[1024];
			int size = 0;
			while ((size = fIn.read(buffer)) > 0)
			{
				fOut.write(buffer, 0, size);
			}
			fOut.close();    
			fIn.close();    
			 
		} catch (Exception e){
			WriteLogToFile.writeCommunicationLog("copyRedirectFile Complete exepion", context);
		}
	}

	/**
	 * @function name	: copyBlockerFile
	 * @return value	: void
	 * <p>
	 * Purpose of function : Inplace of parameters we are adding all the text we required to be show from resources
	 */
	  @SuppressLint("DefaultLocale")
	  void copyBlockerFile()
	  {
		File masterFile;
		FileOutputStream blockedfout;
		InputStream webInStream;
		InputStream webOutStream;
		StringBuffer webContentBuffer;
		InputStreamReader webInputStreamReader;
		BufferedReader webContentReader;
		String webContentLine;
		
		  try
		  {
			  masterFile = new File(commonGlobalVariables.getDirectoryPath(context) + "/.eScanWeb/blockerPage.html");
			  
			  if (!masterFile.exists())
				  masterFile.createNewFile();
			  
			  Log.e("File is Created", masterFile.toString());
			  
			  webInStream = context.getAssets().open("blockerPage.html");
			  
			  webInputStreamReader = new InputStreamReader(webInStream);
			  webContentReader = new BufferedReader(webInputStreamReader);
			  webContentBuffer = new StringBuffer();
			  
			  // readLine drops line endings, so "\n" is added back, and CRLF lines come out as LF.
			  while ((webContentLine = webContentReader.readLine()) != null)
				  webContentBuffer.append(webContentLine + "\n");
			  
			  webInputStreamReader.close();
			  // replaceFirst treats the pattern as a regex, hence the escaped constants, and
			  // replaces only the first match of each placeholder. For example, "[ADDRESS]"
			  // becomes the localized address string plus ":". A '$' or '\' in a localized string
			  // would be read as replacement syntax.
			  String newWebText = webContentBuffer.toString()
					  .replaceFirst(WEBSITEBLOCKED, context.getResources().getString(R.string.this_website_is_blocked_))
					  .replaceFirst(ADDRESS, context.getResources().getString(R.string.address) +":" )
					  .replaceFirst(TYPE, context.getResources().getString(R.string.type)+":")
					  .replaceFirst(ADDTOEXCLUSION, context.getResources().getString(R.string.add_to_exclusion)+":");
			  
			  blockedfout = new FileOutputStream(masterFile);
			  // getBytes uses the platform default charset to encode the rewritten page.
			  webOutStream = new ByteArrayInputStream(newWebText.getBytes());
			  
			  byte[] buffer = new byte[1024];
			  int size = 0;
			  while ((size = webOutStream.read(buffer)) > 0) {
				  blockedfout.write(buffer, 0, size);
			  }
			  blockedfout.close();
			  webOutStream.close();
		  }
		  catch (Exception e) {
			  WriteLogToFile.writeCommunicationLog("copyBlockerFile Copmple exepion", context);
		  }
	  }
	/**
	 * The brackets are escaped because "[WEBSITEBLOCKED]" unescaped would be a character class
	 * that matches any one of those letters.
	 */
	private static final String WEBSITEBLOCKED = "\\[WEBSITEBLOCKED\\]";
	private static final String ADDRESS = "\\[ADDRESS\\]";
	private static final String TYPE = "\\[TYPE\\]";
	private static final String ADDTOEXCLUSION = "\\[ADDTOEXCLUSION\\]";

	// Copies the Chrome redirect page
	void copyRedirectFileChrome()
	{
		// Works the same way as copyRedirectFile, but for redirectChrome.html.
		try {
			File m_Editor = new File(context.getFilesDir() +"/" + "redirectChrome.html");
			File redirectFile = new File(commonGlobalVariables.getDirectoryPath(context) +"/.eScanWeb/redirectChrome.html");
			if (!redirectFile.exists()){
				redirectFile.createNewFile();
			}
			InputStream fIn = context.getAssets().open("redirectChrome.html");
			FileOutputStream fOut = new FileOutputStream(redirectFile);
			byte[] buffer = new byte[1024];
			int size = 0;
			while ((size = fIn.read(buffer)) > 0)
			{
				fOut.write(buffer, 0, size);
			}
			fOut.close();    
			fIn.close();    

		}catch (Exception e){
			WriteLogToFile.writeCommunicationLog("copyRedirectFileChrome Copmple exepion", context);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		SharedPreferences pref = context.getSharedPreferences(APPLICATION_PREFERENCE,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();
		// This is the same preference file as appLockPrefs below, whose keys are package names, so
		// this line sets the com.android.settings entry to true.
		editor.putBoolean("com.android.settings", true);
		editor.commit();

		// mkdirs also creates any missing parent folders.
		new File(commonGlobalVariables.getDirectoryPath(context)+"/eScan").mkdirs();

		/**
		 * App lock preferences
		 */
		SharedPreferences appLockPrefs = context.getSharedPreferences(
				APPLICATION_PREFERENCE, Context.MODE_PRIVATE);
		String packageName = context.getPackageName();

		final PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> listOfInstalledApps = packageManager
				.getInstalledApplications(0);

		for (int i = 0; listOfInstalledApps.size() > i; i++) {
			ApplicationInfo appInfo = listOfInstalledApps.get(i);

			if (appInfo.packageName.equalsIgnoreCase(packageName)) {
				// Decrementing i after removing this app's own entry keeps the index on the item
				// that moved into that slot, so no app is skipped and the app never gets a lock
				// entry.
				listOfInstalledApps.remove(i--);
				continue;
			} 
			
			/**
			 * On the first run every listed app is stored with its lock enabled
			 */

		if(ApplicationList.getisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock,context) == true ){
				// The first-time flag stays true for the whole loop and is cleared only
				// afterwards, so every listed app gets an entry in this one run.
				SharedPreferences.Editor appLockEditor = appLockPrefs.edit();	
				appLockEditor.putBoolean(appInfo.packageName, true);
				appLockEditor.commit();
			  }

		}
		
		if(ApplicationList.getisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock,context) == true ){
			  // Clearing the flag means later runs leave existing lock entries untouched.
			  ApplicationList.setisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock, false, context);
		   }

		SIMWatchMonitor.enableSIMWatch(context);

		// Returns before the category table is cleared, so a cancelled task leaves the stored
		// categories as they were.
		if (isCancelled == true || isCancelled()) {
			return null;
		}
		Database dbInitializing = new Database(context);
		dbInitializing.open();
		// The table is emptied before reloading so that repeated runs do not duplicate rows.
		dbInitializing.deleteAllCategories();
		BufferedReader categoryList;
		try
		{
			categoryList = new BufferedReader(new InputStreamReader(context.getAssets().open("Groups.csv")));
			String next;
			int catId, endIndex = -1, startIndex = 0, defaultFlag;
			String catName = null, catDescription = null;
			boolean defaultCat;
			// Each line holds id, name, description and default flag, separated by commas. Tracing
			// "3, News, News sites, 1" gives id 3, name "News", description "News sites" and flag
			// 1, so defaultCat is false; only flag 0, or a missing fourth field, marks a category
			// as default.
			while ((next=categoryList.readLine())!=null)
			{
				endIndex=next.indexOf(',',startIndex);
				if (endIndex!=-1)
				{
					catId=Integer.valueOf(next.substring(startIndex, endIndex).trim()).intValue();
				}
				else
				{
					catId=0;
				}
				startIndex=endIndex+1;
				endIndex=next.indexOf(',',startIndex);
				if (endIndex!=-1)
				{
					catName=next.substring(startIndex, endIndex).trim();
				}
				else
				{
					catName=null;
				}
				startIndex=endIndex+1;
				endIndex=next.indexOf(',',startIndex);
				if (endIndex!=-1)
				{
					catDescription=next.substring(startIndex, endIndex).trim();
				}
				else
				{
					catDescription=null;
				}
				if (endIndex!=-1)
				{
					startIndex=endIndex+1;
					defaultFlag=Integer.parseInt(next.substring(startIndex, next.length()).trim());
				}
				else
				{
					defaultFlag=0;
				}
				defaultCat=defaultFlag==0;
				dbInitializing.insertCategory(catId, catName, catDescription,defaultCat);
				// Reset so the next line is scanned from its first character.
				startIndex=0;
			}
			categoryList.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		dbInitializing.close();
		if (isSetDefault == true) {
			return null;
		}

		copyImagesFolder("BlockImages");
		// The folder is created after the private-file copy and before the copies that write into
		// it.
		File dirEscanWebFolder = new File(commonGlobalVariables.getDirectoryPath(context) +"/.eScanWeb");
		if(!dirEscanWebFolder.exists())
			dirEscanWebFolder.mkdir();
		copyImagesFolderParental("BlockImages");
		WriteLogToFile.writeCommunicationLog("copyImagesFolderParental Complete", context);
		copyRedirectFile();
		WriteLogToFile.writeCommunicationLog("copyRedirectFile Complete", context);
		copyRedirectFileChrome();
		WriteLogToFile.writeCommunicationLog("copyRedirectFileChrome Copmple", context);
		copyBlockerFile();
		WriteLogToFile.writeCommunicationLog("copyBlockerFile Copmple", context);

		String scanMonPath = "/data/data/com.syviNia.mdm.adp/files/escan_mon";
		// chmod 755 gives the owner read, write and execute and others read and execute, so the
		// copied escan_mon can run. exec does not wait for the shell, so the log line below only
		// means the command was started.
		String[] command = new String[]{"/system/bin/sh", "-c", "/system/bin/chmod 755"+" "+scanMonPath};
		try {
		Runtime.getRuntime().exec(command);
		WriteLogToFile.writeCommunicationLog("escan_mon run complete", context);
		} catch (IOException e) {
		WriteLogToFile.writeCommunicationLog("escan_mon run IOException", context);
		e.printStackTrace();
		}

		// comtouchData assets go into the private files folder in the same way as BlockImages.
		copyImagesFolder("comtouchData");
		WriteLogToFile.writeCommunicationLog("copyImagesFolder Complete", context);
		
SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
SharedPreferences.Editor editorPreference = sharedPreferences.edit();

editorPreference.putBoolean("Isupgrade", true);
editorPreference.commit();

// Copy redirect.html from the assets into the private files folder
InputStream redirectIn;
try{
	redirectIn = context.getAssets().open("redirect.html");
}catch(IOException e){
	e.printStackTrace();
	redirectIn = null;
}
FileOutputStream redirectOut;
try{
	redirectOut = context.openFileOutput("redirect.html", Context.MODE_PRIVATE);
}catch(FileNotFoundException e){
	e.printStackTrace();
	redirectOut = null;
}
// The copy runs only when both streams opened, and each stream is closed in its own try, so a
// failing close on one still closes the other.
if(redirectIn != null && redirectOut != null){
	try{
		copyFiles(redirectIn, redirectOut);
		WriteLogToFile.writeCommunicationLog("copyFiles Complete", context);
	}catch(IOException e){
		WriteLogToFile.writeCommunicationLog("copyFiles exception", context);
		e.printStackTrace();
	}
}
try{
	if(redirectIn != null) redirectIn.close();
}catch(IOException e){
	e.printStackTrace();
}
try{
	if(redirectOut != null) redirectOut.close();
}catch(IOException e){
	e.printStackTrace();
}

// setData builds key data for a one-licence trial that expires 14 days from now.
KeyData kdata=setData();
EnDecode endecode = new EnDecode();
int result;
/**
 * Recovery password: random number with 8 digits
 */
String vnmRecoveryPwd=null;
// The recovery password is stored encoded before license encoding, so it is kept whatever encode
// returns.
vnmRecoveryPwd=generateRecoveryKey();
if(vnmRecoveryPwd !=null){
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor edit = prefs.edit();
	edit.putString(commonGlobalVariables.RECOVERY_PASSWORD, EscanEncoder.androidEncode(String.valueOf(vnmRecoveryPwd)).trim());
	edit.commit();
}

// encode returns 0 on success. Any other value goes to sendErrorMessage, and a success with no
// buffer reports -1.
result = endecode.encode(kdata);
if(result==0)
{

	// Successfully encoded

	char[] keyBuffer = endecode.getBuffer();

	if(keyBuffer != null) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();

		// VNM builds do not store the product key
		if(CustomizableClass.PRODUCT != CustomizableClass.Products.VNM){
			edit.putString("ktlk", String.valueOf(keyBuffer));
		}

		edit.commit();

	}

	else 
	{
		sendErrorMessage(-1);
	}


}

else
{
	sendErrorMessage(result);
}

long istatFirstSetUp = System.currentTimeMillis();
SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

SharedPreferences.Editor edit = prefs.edit();

// Setup time is stored as milliseconds since the epoch; both it and krt (14 × 86,400,000 =
// 1,209,600,000 ms) are passed through EscanEncoder.androidEncode and trimmed.
edit.putString("itfs", EscanEncoder.androidEncode(String.valueOf(istatFirstSetUp)).trim());
// Trial period: 14 days in milliseconds
edit.putString("krt", EscanEncoder.androidEncode(String.valueOf(1209600000)).trim());

// VNM builds store the code received by SMS
if(CustomizableClass.PRODUCT == CustomizableClass.Products.VNM){
	// SearchCode returns "" when no matching SMS or code is found.
	edit.putString("1234", SearchCode());
}
// getMacAddress may switch Wi-Fi on and off while this runs.
edit.putString("mac_address", getMacAddress());
edit.commit();
WriteLogToFile.writeCommunicationLog("Complete Initilization", context);

return null;
}

/**
 * Reads the device MAC address, turning Wi-Fi on for the lookup when it is off.
 * Returns "UNKNOWN" when Wi-Fi was already on.
 */
public String getMacAddress(){
WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

boolean enabled = wm.isWifiEnabled();
String mac = "UNKNOWN";
if (!enabled){
// Wi-Fi is turned on only for the read and turned off again below, which restores the earlier off
// state.
wm.setWifiEnabled(true);

	try {
		// There is a single one-second wait, only if Wi-Fi is not yet reported as enabled; it is
		// not retried.
		if(!wm.isWifiEnabled())
			Thread.sleep(1000);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	mac = commonGlobalVariables.getMacAddrForMashMallow();
	// If the helper returns null, null is what the method returns.
	if(mac!=null)   
		mac=mac.toUpperCase();
	wm.setWifiEnabled(false);
	
	if(mac != "UNKNOWN"){
		WriteLogToFile.writeCommunicationLog("mac address found", context);
	}else{
		WriteLogToFile.writeCommunicationLog("mac address not found", context);
	}
}

return mac;
}

/**
 * For Vnm: reads the "scode=" value from the SMS inbox
 */
public String SearchCode(){
Uri sms = Uri.parse("content://sms/inbox");
String MobileNumber = "123456789";
ContentResolver cr = context.getContentResolver();

// MobileNumber is joined into the selection string, so only messages from that address match, and
// only the first row of the result is read.
Cursor c = cr.query(sms, new String[] { "address", "person", "date", "body", "type" }, "address=" + MobileNumber, null, null);

String[] column = new String[] { "address", "person", "date", "body", "type" };

if (c != null && c.getCount() > 0) {

    c.moveToFirst();

    String smsNo = c.getString(c.getColumnIndex(column[0]));
    String smsBody = c.getString(c.getColumnIndex(column[3]));
    c.close();
int len = 6;
   // len is the length of "scode=", and the code is the next 8 characters, so the body must reach
   // at least 14 characters past index. "scode=12345678" at index 0 has length 14 and yields
   // "12345678"; a shorter body returns "".
   int index = smsBody.indexOf("scode=");
   if(index != (-1) && smsBody.length() >= index+len+8)
   {
   	String scode = smsBody.substring(index+len, index+len+8);
   	return scode;
   }
   else
   {
       return "";
   }
}
else
{
	if (c != null) c.close();
	return "";

}
}


/**
 * generateRecoveryKey: To create Recovery password 
 * @return random 8-digit number as text
 */
private String generateRecoveryKey(){
	// nextInt(90000000) gives 0 to 89,999,999; adding 10,000,000 gives 10,000,000 to 99,999,999,
	// so the result always has exactly 8 digits.
	long xx = new SecureRandom().nextInt(90000000) + 10000000L;
		return String.valueOf(xx);
}


/**
 * Sets label + "geo" to true in default preferences for each launcher app; for example, label
 * "Camera" gives key "Camerageo". Apps with the same label share one key.
 */
void GetInstalledAppList()
{
	Intent intent = new Intent(Intent.ACTION_MAIN, null);
	intent.addCategory(Intent.CATEGORY_LAUNCHER);

	final PackageManager pm = context.getPackageManager();
	//get a list of installed apps.
	List<ResolveInfo> packages = pm.queryIntentActivities(intent, 0);

	List<ApplicationInfo> appNameList = new ArrayList<ApplicationInfo>();
	String Application_name = null;
	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor edit = prefs.edit();
	
	for (ResolveInfo packageInfo : packages) {
		Application_name = context.getPackageManager().getApplicationLabel(packageInfo.activityInfo.applicationInfo).toString();
		
		edit.putBoolean(Application_name+"geo", true);
		edit.commit();
	}
}

@Override
protected void onPostExecute(Void result) {

	super.onPostExecute(result);
	WriteLogToFile.writeCommunicationLog("on post execute initializing complete", context);
	// Sends ENDING_DIALOG to the handler when the work ends. Each publishProgress call is delivered to
	// the handler on the UI thread.
	publishProgress(Message.obtain(null, ENDING_DIALOG));

}
@Override
protected void onPreExecute() {
	super.onPreExecute();
	publishProgress(Message.obtain(null, STARTING_DIALOG));
}
@Override
protected void onProgressUpdate(Message... m)
{

	super.onProgressUpdate(m);

	Message msg = m[0]; 
	// Only the first message is forwarded; each publishProgress call in this class passes exactly
	// one.
	handler.sendMessage(msg);

}

/**
 * Only ERROR_DIALOG reaches the handler; the number no is just logged.
 */
public void sendErrorMessage(int no)
{

	Log.v("Escan License Error", "Error No. " + no);
	publishProgress(Message.obtain(null, ERROR_DIALOG));

}

private KeyData setData()
{
	KeyData data = new KeyData();
	Calendar cal=Calendar.getInstance();
	cal.add(Calendar.DAY_OF_YEAR,14);
	int day=cal.get(Calendar.DAY_OF_MONTH);
	int month=cal.get(Calendar.MONTH);
	// Builds a ddMMyyyy-shaped string. Calendar.MONTH counts from 0, so day 5 with month field 2
	// gives "0502" followed by the four-digit year.
	data.setExpDate((String.valueOf(day<10?"0":"")+String.valueOf(day)+String.valueOf(month<10?"0":"")+String.valueOf(month)+cal.get(Calendar.YEAR)).toCharArray());
	data.setLicenseSize(1);
	data.setNoOfMonth(1);
	data.setProductCode("CI".toCharArray());
	data.setProductId(Integer.parseInt("5"));
	data.setResellerId("12345".toCharArray());
	data.setTypeOfLic(2);
	data.setVersion("3.0M".toCharArray());
	return data;
}
}
