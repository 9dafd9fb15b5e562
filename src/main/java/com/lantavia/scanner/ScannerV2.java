/*
 * Starts, stops and tracks package scans through a ScanClient, and queues scanned APKs for
 * background upload. Every scan request first passes a license check in sendStartScanRequest. Full
 * scans (types 3 and 5) are also timed, and get a ProgressTimer paced by the previously stored
 * duration. A one-permit semaphore lets only one of them be timed at once. onScanFinished stores
 * the new duration, releases the permit and cancels the timer, so each finished scan must pass
 * through it. Results flagged for sending go through addToUpload into a local database, which
 * startUpload drains on a single AsyncTask while Wi-Fi and charging hold.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.cloudcom.KatastifUploader;
import com.lantavia.scanner.katastif.DBKatastifAdapter;
import com.lantavia.scanner.katastif.UploadData;
import com.lantavia.scanner.server.BDScanService;
import com.lantavia.scanner.server.ScanRequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Main class for scanner
 * 
 */
class ScannerV2 {
	/**
	 * 25600 * 1024 = 26,214,400 bytes (25 MiB); larger files are never queued by addToUploadDB,
	 * and the upload loop only logs the remaining margin.
	 */
	private static final long MAX_UPLOAD_SIZE = 25600 * 1024;
	protected Context mContext;
	private LicenseActivator mLicValidator;
	private AsyncTask<Void, Void, Void> mUploadTask = null;
	private DBKatastifAdapter mDBHandler;
	private SettingsManager mSettings;
	ScanClient mScanClient;
	
	/**
	 * One permit, so only the first of concurrent full scans is timed; sendStartScanRequest takes
	 * it and onScanFinished gives it back when that same callback finishes.
	 */
	private Semaphore trackDurationScanSemaphore = new Semaphore(1);
	private IResponseScan trackDurationScanCallback = null;
	private long scanStartTime;
	/**
	 * One ProgressTimer per full-scan callback; cancelProgressTimer removes entries, and
	 * getProgressTimerMap exposes this same map.
	 */
	private ConcurrentHashMap<IResponseScan, ProgressTimer> callbackToProgressTimerMap = new ConcurrentHashMap<>();
	
	/**
	 * StopScan clears this for the timed callback so that a stopped scan's shorter run does not
	 * overwrite the stored duration.
	 */
	private boolean shouldUpdateScanDuration = true;
	
	/**
	 * Set through setLastPackageAnalyzed and setScanCount; the progress timer callback reads these
	 * fields on every tick instead of computing its own values.
	 */
	private String lastPackageChecked = "";
	int lastActionType = 0;
	int mLastScannedCount = 0;
	int mLastToScanCount = 0;
	

	ScannerV2(Context context) {
		mContext = context.getApplicationContext();
		mLicValidator = LicenseActivator.getInstance();
		mSettings = SettingsManager.getInstance(context);
		mDBHandler = DBKatastifAdapter.getInstance();
		mScanClient = initScanClient();
	}
	
	/**
	 * Runs for every finished scan. If the callback is the timed one, the elapsed time is stored
	 * unless the scan was stopped or the time is zero, and the permit is released. The progress
	 * timer is cancelled in all cases. Example: a start at 10,000 ms and a finish at 70,000 ms
	 * stores 60,000.
	 */
	void onScanFinished(IResponseScan scanCallback) {
		if (scanCallback != null && scanCallback == trackDurationScanCallback) {
			long duration = SystemClock.elapsedRealtime()
					- scanStartTime;
	
			if (shouldUpdateScanDuration == true && duration > 0) {
				setLastScanDuration(duration);
			}
	
			trackDurationScanCallback = null;
			trackDurationScanSemaphore.release();
		}
		cancelProgressTimer(scanCallback);
	}
	
	private int canStart() {
		/* check first if the service can be run, before doing the binding*/
		if (mContext == null) {
			// Without a context no scan is attempted; callers treat every code other than 200 as a
			// refusal.
			return -1000;
		}
	
		return mLicValidator.CanStartSDK(101);
	}

	private void sendStartScanRequest(int scanType, ArrayList<String> packageNames, final IResponseScan callback) {

		/* check first if the service can be run, before doing the binding*/
		int canStart = canStart();

		// A refusal is delivered as a single ResultInfo whose result holds the code, and no scan
		// request is sent.
		if (canStart != 200) {
			ArrayList<ResultInfo> tempinfo = new ArrayList<>();
			ResultInfo info = new ResultInfo();
			info.result = canStart;
			tempinfo.add(info);

			if (callback != null) {
				callback.ResponseScanFinished(tempinfo);
			}
			return;
		}

		mScanClient.startScanRequest(new ScanRequestParams(scanType, getScanFlags(), mLicValidator.getPartnerID(), packageNames), callback);
		
		// duration and progress are tracked only for full scans (all, all installed packages)
		if(scanType == 5 || scanType == 3) {
			// tryAcquire does not block: if another full scan holds the permit, this one runs
			// untimed.
			if(trackDurationScanSemaphore.tryAcquire()) {
				trackDurationScanCallback = callback;
				//the lock will be released in onScanFinished
				
				scanStartTime = SystemClock.elapsedRealtime();
				
				shouldUpdateScanDuration = true;
			}
			
			// A timer is created only after a positive duration has been stored (the stored
			// default is -1, so the first full scan shows no timed progress). It is also created
			// only once per callback, so repeating a request with the same callback keeps the
			// existing timer.
			if (getLastScanDuration() > 0 && callback != null && !callbackToProgressTimerMap.containsKey(callback)) {
				
				// Each tick reports twice: first the count-based overload with the last counts,
				// then the action, package and the timer's progress value.
				ProgressTimer timer = new ProgressTimer(97, getLastScanDuration(), new ProgressTimer.Callback() {
					
					@Override
					public void onProgressUpdate(int progress) {
						
						// backwards compatibility
						callback.ResponseScanInProgress(mLastScannedCount, mLastToScanCount);
						// the correct way
						callback.ResponseScanInProgress(lastActionType, lastPackageChecked, progress);
						
					}
				});
				callbackToProgressTimerMap.put(callback, timer);
				timer.start();
			}	
		}
	}

	private void sendStopScanRequest(IResponseScan callback) {
		mScanClient.stopScanRequest(callback);
	}
	
	/**
	 * Scan android packages provided as a parameter
	 * 
	 * @param packages_list
	 *            list of package names to scan
	 * 
	 * @param callback
	 *            IResponseScan implementation to be called when the scan is
	 *            completed
	 */
	void ScanPackages(ArrayList<String> packages_list, IResponseScan callback) {
		// Type 6 is not a timed type, so package-list scans get no duration tracking or progress
		// timer.
		sendStartScanRequest(6, packages_list,
				callback);
	}
	
	/**
	 * Scan android package provided as a parameter
	 * 
	 * @param packageName
	 *            the package name of the package to scan
	 * 
	 * @param callback
	 *            IResponseScan implementation to be called when the scan is
	 *            completed
	 */
	void ScanExternalStoragePackage(String packageName, IResponseScan callback) {
		sendStartScanRequest(2, new ArrayList<>(Arrays.asList(packageName)),
				callback);
	}
	
	/**
	 * Scan android package provided as a parameter
	 * 
	 * @param packageName
	 *            the package name of the package to scan
	 * 
	 * @param callback
	 *            IResponseScan implementation to be called when the scan is
	 *            completed
	 */
	void ScanInstalledPackage(String packageName, IResponseScan callback) {
		sendStartScanRequest(1, new ArrayList<>(Arrays.asList(packageName)),
				callback);
	}

	protected ScanClient initScanClient() {
		// Called from the constructor, so an override runs before any subclass field initializers;
		// the response handler receives this scanner.
		return new ScanClient(mContext, new ScanResponseHandler(mContext,this), BDScanService.class);
	}
	
	/**
	 * This method stops the scan started using the given callback parameter
	 */
	public void StopScan(IResponseScan callback) {
		if(callback == null) {
			return;
		}
		
		// Only marks the timed scan; releasing the permit and the timer is left to onScanFinished.
		if (callback == trackDurationScanCallback) {
			shouldUpdateScanDuration = false;
		}
		sendStopScanRequest(callback);
	}

	/**
	 * Scan all android packages installed on the device
	 * 
	 * @param callback
	 *            IResponseScan implementation to be called when the scan is
	 *            completed
	 */
	void ScanAllPackages(IResponseScan callback) {
		sendStartScanRequest(3,
				null, callback);
	}

	/**
	 * Scan all application packages files from device's sdcards
	 * 
	 * @param callback
	 *            IResponseScan implementation to be called when the scan is
	 *            completed
	 */
	void ScanStorage(IResponseScan callback) {
		sendStartScanRequest(4, null, callback);
	}
	
	/**
	 * Scan all android packages installed on the device
	 * and all application packages files from device's sdcards
	 */
	void ScanAll (IResponseScan callback) {
		sendStartScanRequest(5, null, callback);
	}

	/**
	 * Removing the entry lets a later full scan with the same callback get a fresh timer, since
	 * sendStartScanRequest skips callbacks already in the map.
	 */
	private void cancelProgressTimer(IResponseScan callback) {
		if (callback == null) {
			return;
		}
		ProgressTimer timer = callbackToProgressTimerMap.get(callback);
        if (timer != null) {
            timer.cancel();
            callbackToProgressTimerMap.remove(callback);
        }
	}
	
	/**
	 * Returns 0 for null, untracked or untimed callbacks alike, so these cases cannot be told
	 * apart from real zero progress.
	 */
	int getCurrentProgress(IResponseScan callback) {
		if (callback == null) {
			return 0;
		}
		ProgressTimer timer = callbackToProgressTimerMap.get(callback);
		return timer != null ? timer.getProgress() : 0;
	}
	
	ConcurrentHashMap<IResponseScan, ProgressTimer> getProgressTimerMap () {
		// Returns the live map, not a copy, so changes made by callers affect progress tracking
		// directly.
		return this.callbackToProgressTimerMap;
	}
	
	void addProgressTimerMap (ConcurrentHashMap<IResponseScan, ProgressTimer> map) {
		if (map == null) {
			return;
		}
		// For a callback already present, the timer from the given map takes its place.
		this.callbackToProgressTimerMap.putAll(map);
	}
	
	/**
	 * Calling this method will prevent the SDK from storing an estimated scan duration.
	 */
	void disableScanDurationUpdate() {
		this.trackDurationScanCallback = null;
		// With a zero-permit semaphore every later tryAcquire fails, so no further scan is timed.
		// The tracked callback is cleared here, so onScanFinished never releases a permit to it.
		this.trackDurationScanSemaphore = new Semaphore(0);
	}
	
	long getLastScanDuration() {		
		// Read from SettingsManager on every call; -1 when nothing has been stored.
		return SettingsManager.getInstance(mContext).getLastScanDuration();
	}
	
	private void setLastScanDuration(long scanDuration) {
		SettingsManager.getInstance(mContext).setLastScanDuration(scanDuration);
	}

	
	void setLastPackageAnalyzed(String packageName) {
		if (packageName != null) {
			lastPackageChecked = packageName;
		}
	}
	
	void setScanCount(int scanned, int toScan){
		mLastScannedCount = scanned;
		mLastToScanCount = toScan;
	}
	
	protected int getScanFlags(){
		// Overridable hook; the base scanner sends no flags.
		return 0;
	}
	protected void addToUpload(ResultInfo info) {

		// An item is queued only when the result is flagged for sending and uploads are enabled. A
		// value starting with "/" is a file path that needs storage permission; without it a
		// denied-permission event is broadcast and the item is dropped. Any other value is a
		// package name, resolved to its APK path, and an unresolved name is dropped.
		if (info == null || info.sPackage == null) {
			return;
		}

		boolean uploadStatus = mSettings.getUploadStatus();
		boolean sendToServer = info.snd;

		if (sendToServer && uploadStatus) {
			String mPackageInfo = info.sPackage;
			boolean isFile = mPackageInfo.startsWith("/");

			if (isFile == true && !Utils.hasStoragePermission(mContext)) {
				BDUtils.Permissions.broadcastEvent(mContext,  android.Manifest.permission.READ_EXTERNAL_STORAGE, false,null);
				return;
			}

			if(isFile == false)
			{
				mPackageInfo = Utils.getApkPathFromPackageName(mContext, mPackageInfo);
			}

			if (null == mPackageInfo) {

				return;

			}

			File file = new File(mPackageInfo);
			// The database stores the original info.sPackage value, not the resolved path;
			// UploadTask resolves package names again at upload time.
			addToUploadDB(file, info.sPackage, isFile);

		}

	}
	private void addToUploadDB(File file, String pkgName, boolean isFile)
	{
			// Missing, unreadable or oversized files are skipped silently; isFile is stored as 1
			// or 0.
			if (file.exists() && file.canRead() && file.length() <= MAX_UPLOAD_SIZE) {
				if (BDUtils.DEBUG) {
					Log.e("KATASTIF", "+++++++addtoLocalDB " + pkgName);
				}
				mDBHandler.addPackage(pkgName, isFile?1:0);
			}
	}
	
	void startUpload() {
		boolean uploadStatus = mSettings.getUploadStatus();
		if(uploadStatus){
			// Only one upload task exists at a time: a pending or running task blocks a new one,
			// and because an AsyncTask cannot be executed twice, a finished one is replaced.
			if (mUploadTask == null || mUploadTask.getStatus() == AsyncTask.Status.FINISHED) {
				mUploadTask =  new UploadTask().execute();
			}
		}
	}

	private class UploadTask extends AsyncTask<Void, Void, Void> {


		@Override

		protected Void doInBackground(Void... Params) {
			if(BDUtils.DEBUG) Log.e("KATASTIF","<<<< UploadTask doInBackground ENTERED>>>>");
			ArrayList<UploadData> list = mDBHandler.getAllPackages();
			if (BDUtils.DEBUG && list!=null) Log.e("KATASTIF","<<<< UploadTask list size "+list.size() +" >>>>");
			if (list != null && !list.isEmpty()) {

				for (UploadData entry : list) {

					// File entries lacking storage permission stay in the database for a later
					// run.
					if (entry.getIsFile() == 1 && !Utils.hasStoragePermission(mContext)) {
						BDUtils.Permissions.broadcastEvent(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE, false, null);
						continue;
					}

					String packageName = entry.getIsFile() == 0 ? Utils.getApkPathFromPackageName(mContext, entry.getPkgname()) : entry.getPkgname();
					// Entries whose package no longer resolves, or whose file cannot be read, are
					// deleted rather than retried.
					if (packageName == null)  {
						mDBHandler.deletePackage(entry.getPkgname());
						continue;
					}
					File file = new File(packageName);
					boolean isOk = file.exists() && file.canRead();
					if (isOk == false)  {
						mDBHandler.deletePackage(entry.getPkgname());
						if (BDUtils.DEBUG) Log.e("KATASTIF","UploadTask delete from DB - cannot access file: ISFILE =  " + entry.getIsFile() + " PKG NAME: " + entry.getPkgname());
						continue;
					}

					if (BDUtils.DEBUG) Log.e("KATASTIF","++++UploadTask file upload : size delta: " + (MAX_UPLOAD_SIZE-file.length()) + " ISFILE =  " + entry.getIsFile() + " PKG NAME: " + entry.getPkgname());

					// Checked for each entry after the deletes above, so losing Wi-Fi or charge
					// ends the run and leaves this entry and later ones queued.
					if (!Utils.isWifiConnected(mContext) || !Utils.isBatteryCharged(mContext)) {
						break;
					}

					BdCloudCommResponse  response = KatastifUploader.upload("apk-reaper", file,mSettings.getAccountSource());

					// An entry is deleted on HTTP 200 with no error response, or with an error
					// whose data is file_exists; any other error or status keeps it for another
					// attempt.
					if(response != null && response.getHttpResponseCode() == 200) {
						JSONObject metaData = response.getErrorResponse();
						if (metaData != null) {
							String error =  metaData.optString("data");
							if (error!= null &&error.equals("file_exists")) {
								mDBHandler.deletePackage(entry.getPkgname());
								if (BDUtils.DEBUG) Log.e("KATASTIF","UploadTask file already EXISTS: ISFILE =  " + entry.getIsFile() + " PKG NAME: " + entry.getPkgname());
							}
						} else {
							mDBHandler.deletePackage(entry.getPkgname());
							if (BDUtils.DEBUG) Log.e("KATASTIF","UploadTask file upload COMPLETED: ISFILE =  " + entry.getIsFile() + " PKG NAME: " + entry.getPkgname());
						}
					}
				}
			}
			if (BDUtils.DEBUG) Log.e("KATASTIF"," <<< UPLOAD TASK FINISHED LOCAL DATABASE REMAINING: "+ mDBHandler.countPackages() +" >>>");
			return null;
		}
	}
	ScanClient getScanClient() {
		return this.mScanClient;
	}
}
