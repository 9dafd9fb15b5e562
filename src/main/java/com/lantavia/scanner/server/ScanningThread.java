package com.lantavia.scanner.server;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.BDLogging;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.cloudcom.Nimbus;
import com.lantavia.scanner.CustomizableAsyncTask;
import com.lantavia.scanner.PackageType;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.ScanLog;
import com.lantavia.scanner.Scanner;
import com.lantavia.scanner.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task of the scanner. This scans a list of packages / APKs / applications.
 * 
 */
class ScanningThread extends CustomizableAsyncTask<Void, Object, List<ResultInfo>> {
	
    private static final String TAG = Scanner.class.getSimpleName();
    
    private BDScanService.IScanAccess mCallback;
	private int mScanType, mNumberProgressDisplay;
	private List<String> mListPackages = null;
	private final Context mContext; 
	private int mExpandedListSize = 0;
	
	private static final float PROGRESS_CLOUD_REQUEST_SPACER = 0.1f;
	private static final float MAX_PROGRESS_FIRST_STEP = 0.7f;
	private static final float MAX_PROGRESS_SECOND_STEP = 0.1f;
		
	private long mTimeStampProgress = 0;
	
	private int mPartnerID = -1;
	private CacheDir mCacheSystem;
	
	private PackageManager mPackageManager = null; 
	private String mDeviceIdMD5; 
	
	ScanningThread(Context context, ScanRequestParams scanRequest, BDScanService.IScanAccess callback){
			
        mContext = context;
		mCallback = callback;		
		mScanType = scanRequest.scanType;
		mPackageManager = mContext.getPackageManager();
		mListPackages = new ArrayList<String>();
		
		// A null package list from the request is treated as empty.
		if (scanRequest.packages != null) {
			mListPackages.addAll(scanRequest.packages);
        }

		mNumberProgressDisplay = 5;
		mPartnerID = scanRequest.partnerID;

		mCacheSystem = new CacheDir();
		
		mDeviceIdMD5 = BDUtils.getDeviceIDmd5(context).toLowerCase(Locale.ENGLISH);

		ScanLog.init(context);
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		
		if (progress != null) {
			if (mCallback != null){
				// The progress array must hold, in this order, an Integer stage, a String name
				// (may be null), a Float step and an Integer batch index; any other shape fails on
				// these casts.
				int currentAppIndex = (Integer) progress[0];
				String appName = (String) progress[1];
				float progressStep = (Float) progress[2];
				int iDelta = (Integer) progress[3];

				// While expansion has not counted anything, mExpandedListSize is 0;
				// Math.max keeps the divisor at 1 or more so the ceil divisions
				// never divide by zero.
				int expandedListSize =  Math.max(mExpandedListSize, 1);
				// Worked example with 750 expanded items, which make ceil(750/300) = 3 batches:
				// batch 0 at step 0.35 gives round(0.35 / 3 * 100) = 12 percent, and batch 1 at
				// step 0.7 gives round(1.7 / 3 * 100) = 57 percent.
				int globalPercentage = Math.round((progressStep+iDelta)/(int)Math.ceil(expandedListSize/300.0f)*100);
				// With 750 items, batch 0 at step 0.5 gives 0 * 300 + (int)(0.5 * 300) = 150;
				// each batch starts from an offset of its index times 300.
				int globalProgress = iDelta*300+(int)(progressStep*Math.min(300, expandedListSize-iDelta*300));
				
				mCallback.ResponseScanInProgress(globalProgress, expandedListSize);
				
				//progress step: 1 = expanding the list; 2 = md5 computation; 3 = server call
				switch (currentAppIndex) {		//update relevant percentage
					case 3:			//if server call
						// Server call updates skip the time throttle, so each batch's cloud stage
						// is always reported.
						mCallback.ResponseScanInProgress(currentAppIndex, appName, globalPercentage);
						break;
					default:
						if (mNumberProgressDisplay == 0) {  	// equals all progress updates have to get displayed immediately
							mCallback.ResponseScanInProgress(currentAppIndex, appName, globalPercentage);
						}
						else {
							long currentTime = DateTimeUtils.currentTimeMillis();
							// With mNumberProgressDisplay = 5 the gap is 1000 / 5 = 200 ms, so
							// these updates go out at most five times a second; a value of 0 is
							// handled above, which avoids dividing by zero here.
							if (currentTime - mTimeStampProgress >= 1000 / mNumberProgressDisplay) {  	// don't update the UI more often than requested
								mCallback.ResponseScanInProgress(currentAppIndex, appName, globalPercentage);
								mTimeStampProgress = currentTime;
							}
						}
				}	
			}
		}
	}

	@Override
	protected List<ResultInfo> doInBackground(Void... unusedVoid) {
		
		List<ResultInfo> scanPackagesResultList = new ArrayList<ResultInfo>();
		
		// With scan type 4 and media access state 3 the scan ends at once with a single -310
		// result and no files are listed.
		if ((mScanType == 4) && (Utils.getMediaAccess() == 3)) {
			List<ResultInfo> result = new ArrayList<ResultInfo>();
			
			ResultInfo resultForPackage = new ResultInfo();
			resultForPackage.result = -310;
			result.add(resultForPackage);
			
			return result;
		}
		
		//add all the packages that the scanner needs to scan; some packages to scan were already added by the calling method!!
		switch (mScanType) {
			case 3 :		// installed applications
					mListPackages.addAll(getAllInstalledApplications());
					break;
			case 4 :		// apk files on storage
					// Storage scan without permission: the permission event is broadcast and one
					// -318 result is returned, so nothing is scanned.
					if (!Utils.hasStoragePermission(mContext)) {
						BDUtils.Permissions.broadcastEvent(mContext, "android.permission.READ_EXTERNAL_STORAGE", false, null);
						ResultInfo resultForPackage = new ResultInfo();
						resultForPackage.result = -318;
						scanPackagesResultList.add(resultForPackage);
						return scanPackagesResultList;
					}
					//get all paths that are mounted (internal and external)
					mListPackages.addAll(Utils.getAllMountedPaths());
					break;
			case 5 :		// installed applications and apk files on storage
					mListPackages.addAll(getAllInstalledApplications());
					// For the combined scan a missing storage permission only drops the storage
					// part; installed apps are still scanned.
					if (Utils.hasStoragePermission(mContext)) {
						mListPackages.addAll(Utils.getAllMountedPaths());
					} else {
						BDUtils.Permissions.broadcastEvent(mContext, "android.permission.READ_EXTERNAL_STORAGE", false, null);
					}
					break;
		}
		return scanPackagesTask(mListPackages);
	}

	@Override
	protected void onPostExecute(List<ResultInfo> result) {
		if (!isCancelled() && mCallback != null) {
			// The list is copied before it is handed to the callback, so the callback gets its own
			// list object.
			mCallback.ResponseScanFinished(new ArrayList<ResultInfo>(result));
		}
		
		//log the statuses
		if (result != null) {		//if a result is not null write anything in the csv.
			Calendar current_calendar = Calendar.getInstance();
			SimpleDateFormat date_time_format = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
			String date_time = date_time_format.format(current_calendar.getTime());
			for (ResultInfo res : result) {
				// A threat name wins; otherwise 0 is logged as clean and anything else as none.
				String result_name = (res.sThreatName != null) ? res.sThreatName : (res.result == 0)?"clean":"none";
				String message = date_time + "\t" + 
						(((res.md5 != null) && !res.md5.equals("digesterror"))?res.md5:"\t-N/A-\t") + "\t" + 
						result_name+"("+ScanServerUtils.interpretScanResult(res.result)+")" + "\t" + res.sPackage;
				ScanLog.write(message);
			}
		}
		ScanLog.write("STOP");
		
        if (BDUtils.DEBUG) {
            Log.e("LOG_SCAN", "AM TERMINAT");
        }
		
		// Upload starts after every finished scan, cancelled or not, since onCancelled starts it
		// too.
		mCallback.startUpload();
	}

	@Override
	protected void onCancelled() {
		// A cancelled scan reports a single -308 result instead of partial results.
		if (mCallback != null) {
			ArrayList<ResultInfo> result = new ArrayList<ResultInfo>();
			
			ResultInfo resultForPackage = new ResultInfo();
			resultForPackage.result = -308;
			result.add(resultForPackage);
			mCallback.ResponseScanFinished(result);
			mCallback.startUpload();
		}
	}
	
	private ArrayList<ResultInfo> scanPackagesTask(List<String> listPackages) {
		ArrayList<ResultInfo> scanPackagesResultList = new ArrayList<ResultInfo>();
		
		List<PackageType> processedList = expandList(listPackages);
		// null means the task was cancelled during expansion; onPostExecute then skips the log
		// lines.
		if (processedList == null) {
			return null;
		}
		
		// An empty expansion still produces one result, with code 0 and no package, so the caller
		// always receives a non-empty list.
		if (processedList.isEmpty()) {	// the list argument was empty or contained nothing to scan
			ResultInfo resultForPackage = new ResultInfo();
			resultForPackage.result = 0;
			resultForPackage.sPackage = null;
			resultForPackage.sThreatName = null;
			
			if (BDUtils.DEBUG) {
                Log.e("LOG_SCAN", resultForPackage.toString());
            }
			scanPackagesResultList.add(resultForPackage);
			return scanPackagesResultList;
		}
		
		int currentPosSinglePackage, nrPackagesProcessed, idPackageGroup;
		
		//check if can scan the packages (they have the needed permissions) and remove those that don't and add them to the corresponding list
		for (Iterator<PackageType> itEP = processedList.iterator(); itEP.hasNext();) {
			PackageType currentPackage = itEP.next();
			// Items flagged during expansion (missing file, unknown package) are reported with
			// that status and never hashed or sent.
			if (currentPackage.sStatus != 0) {
				itEP.remove();
				ResultInfo resultForPackage = new ResultInfo();
				resultForPackage.sPackage = currentPackage.sName;
				resultForPackage.result = currentPackage.sStatus; 
				if (BDUtils.DEBUG) {
                    Log.e("LOG_SCAN", resultForPackage.toString());
                }
				scanPackagesResultList.add(resultForPackage);
			}
		}
		// With no connection, every item still left gets -102 and nothing is sent; items already
		// rejected above keep their own status.
		if (!BDUtils.isInternetOn(mContext)) {
			for (Iterator<PackageType> iterator = processedList.iterator(); iterator.hasNext();) {
				PackageType currentPackage = iterator.next();
				iterator.remove();
				ResultInfo resultForPackage = new ResultInfo();
				resultForPackage.sPackage = currentPackage.sName;
				resultForPackage.result = -102;
				if (BDUtils.DEBUG) {
                    Log.e("LOG_SCAN", resultForPackage.toString());
                }
				scanPackagesResultList.add(resultForPackage);
			}
			return scanPackagesResultList;
		}
		
		ArrayList<PackageType> scanQueue = new ArrayList<PackageType>();
		
		nrPackagesProcessed = currentPosSinglePackage = idPackageGroup = 0;
		
		// Items are sent in batches of at most 300; idPackageGroup counts the batches and is
		// passed as the batch index that the progress formulas use.
		while (currentPosSinglePackage < processedList.size()) {
			
			scanQueue.clear();
			
			//this for will run until there are 300 items in the current queue or until the end of the initial list is reached
			for (nrPackagesProcessed = 0; (nrPackagesProcessed < 300) &&
					(currentPosSinglePackage < processedList.size()); 
					nrPackagesProcessed++, currentPosSinglePackage++) {
				
				scanQueue.add(processedList.get(currentPosSinglePackage));		//the initial request list is processed to create the scanQueue
				
			} // end for scanning current queue
			
			ArrayList<ResultInfo> resultState = processBatch(scanPackagesResultList, scanQueue, idPackageGroup);
			idPackageGroup++;
			// Request cache files are removed after every batch, including one that failed, so the
			// next batch starts from empty files.
			mCacheSystem.deleteScanFiles();
			// A non-null value ends the whole scan early; it is the shared result list, which
			// already holds every result collected so far.
			if (resultState != null) {
				return resultState;
			}
		} //end while on request list
		
		if (isCancelled()) {
			return null;
		}

		return scanPackagesResultList;
	}
	
	private List<PackageType> expandList(List<String> list) {
		List<PackageType> apkList = new ArrayList<PackageType>();
		
		//List used for storing the files that need processing into apks
		ArrayList<File> list_to_process =  new ArrayList<File>();
		for(int i=0;i < list.size();i++) {
			if (isCancelled()) {
				return null;
			}
			String current_string = list.get(i);
			
			PackageType current_item = new PackageType();
			
			// check the element type (path or installed application)
			if (current_string.contains(File.separator)) {
				
				if (!Utils.hasStoragePermission(mContext)) {
					// no storage permission: send the permission event
					BDUtils.Permissions.broadcastEvent(mContext, "android.permission.READ_EXTERNAL_STORAGE", false, null);
				}
				
				current_item.bIsInstalledApp = false;
				File current_file = new File(current_string);
				if (!current_file.exists()) {
					current_item.sStatus = -305;
					current_item.sName = current_string;
					apkList.add(current_item);
					mExpandedListSize++;
				}
				else if (current_file.isFile()) {
					String lowercaseFilename = current_file.getName().toLowerCase(Locale.ENGLISH);
					// Files that do not end in .apk are skipped without producing a result.
					if (lowercaseFilename.endsWith(".apk")) {
						current_item.sName = current_string;
						current_item.apkPath = current_file.getPath();
						apkList.add(current_item);
						mExpandedListSize++;
					}
				} else
					list_to_process.add(current_file);
			}
			else {
				
				publishProgress(1, current_string, -1.0f, 0);
				
				current_item.bIsInstalledApp = true;
				current_item.sName = current_string;
				try {
					PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(current_string,0);
					if (pkgInfo == null) {
						current_item.sStatus = -301;
					} else {
						current_item.apkPath = pkgInfo.applicationInfo.sourceDir;
					}
				} catch (PackageManager.NameNotFoundException e) {
					current_item.sStatus = -301;
				}
				apkList.add(current_item);
				mExpandedListSize++;
			}
		}
		
		List<String> other_apks = getAPKsFromDir(list_to_process.toArray(new File[list_to_process.size()]));
		for (int index_fileList = 0; other_apks != null && index_fileList < other_apks.size(); index_fileList++) {
			
			if (isCancelled()) {
				return null;
			}
			
			String current_string = other_apks.get(index_fileList);
			
			PackageType current_item = new PackageType();
			
			current_item.bIsInstalledApp = false;
			current_item.sName = current_string;
			current_item.apkPath = current_string;
			apkList.add(current_item);
			mExpandedListSize++;
		}
		return apkList;
	}
	
	private List<String> getAPKsFromDir(File[] dirs) {

		if (dirs == null) {
			return null;
		}

		Set<String> apks = new HashSet<String>();
		Set<String> visited = new HashSet<String>();
		Stack<String> stack = new Stack<String>();

		for( File d : dirs ) {
			try {
				// Canonical paths resolve links, so a directory reached by two routes is visited
				// only once and link loops end.
				stack.add(d.getCanonicalPath()); //put the provided list in the stack of pending entries
			} catch (IOException e) {
				BDLogging.Log_ERROR("ScanSDK - Scanner - GetAPKsFromDir: " + e.toString());
			}
		}

		while( !stack.empty() ) {

			if (isCancelled()) {
				return null;
			}
			
			String current_dir_Str = stack.pop();

			visited.add(current_dir_Str); //put the entries that will be checked in the visited list

			File current_dir = new File(current_dir_Str);

			if (!current_dir.exists()) {
				continue;
			}

			File[] files = current_dir.listFiles();

			if (files == null) {
				continue;
			}

			for( File file : files ) {
				try {
					String file_cp = file.getCanonicalPath();
					if( file_cp.startsWith("/storage/emulated/legacy") ) {
						continue; // skip the legacy emulated storage path
					}

					publishProgress(1, file_cp, -1.0f, 0);

					File current_file = new File(file_cp);

					if (isCancelled()) {
						return null;
					}

					if( current_file.exists() ) {
						if( current_file.isDirectory() ) {
							// Checking both the visited set and the pending stack keeps each
							// directory from being queued twice.
							if( !visited.contains(file_cp) && !stack.contains(file_cp) ) {
								stack.push(file_cp);
							}
						}
						else {
							String lowercaseFilename = current_file.getName().toLowerCase(Locale.ENGLISH);
							if( lowercaseFilename.endsWith(".apk") ) {
								if( current_file.exists() ) {
									apks.add(file_cp);
								}
							}
						}
					}

				} catch (IOException e) {
					BDLogging.Log_ERROR("ScanSDK - Scanner - GetAPKsFromDir: " + e.toString());
				}
			}
		}

		// Returned from a HashSet, so duplicates are removed and the order is not defined.
		return new ArrayList<String>(apks);
	}
	
	// processes a batch. Returns null on success.
	private ArrayList<ResultInfo> processBatch(ArrayList<ResultInfo> result, ArrayList<PackageType> scanQueue, int threadID) {
		
		// -1 means no item of this batch reached the request cache, so the batch is treated as
		// done with nothing to send rather than as an error.
		int errorCode = getFirstRequestArray(result, scanQueue, mCacheSystem, threadID);
		if (errorCode == -1) {
			return null;
		} else if (errorCode != 0) {
			placeErrors(result, scanQueue, errorCode);
			return result;
		}

		if (isCancelled()) {
			placeErrors(result, scanQueue, -308);
			return result;
		}
		
		//update progress
		publishProgress(3, null, MAX_PROGRESS_FIRST_STEP, threadID);
				
		BdCloudCommResponse responseMH;
		BdCloudComm cloudComm = new BdCloudComm();
		cloudComm.setServerName(Nimbus.getNimbusHost(mContext));

		// The order of entries in request file 1 follows the queue order, and parseRequestAnswer
		// maps response entries back to queue items by that same index.
		responseMH = cloudComm.request(null, mCacheSystem.getFileRequest1(), "application/x-multi-json");

		// The return value is ignored on purpose: on failure processResponse has already recorded
		// errors for every queued item and cleared the queue, so the second step finds nothing to
		// send and returns -1.
		processResponse(responseMH, result, scanQueue);

		//first request is done; now file request 2 has to be created using responseMH from request 1
		errorCode = getSecondRequestArray(result, scanQueue, mCacheSystem, threadID);

		if (errorCode == -1) {
			return null;
		} else if (errorCode != 0) {
			placeErrors(result, scanQueue, errorCode);
			return result;
		}
		
		//update progress
		publishProgress(3, null, MAX_PROGRESS_FIRST_STEP + MAX_PROGRESS_SECOND_STEP + PROGRESS_CLOUD_REQUEST_SPACER, threadID); // partial progress: second server request
		
		//second request
		responseMH = cloudComm.request(null, mCacheSystem.getFileRequest2(), "application/x-multi-json");

		processResponse(responseMH, result, scanQueue);
		
		return null;
	}

	private ArrayList<ResultInfo> processResponse(BdCloudCommResponse response, ArrayList<ResultInfo> result,
			ArrayList<PackageType> scanQueue) {
		if (response != null) {
			int errorCode = response.getHttpResponseCode();
			if (200 != errorCode) {
				placeErrors(result, scanQueue, errorCode);
				return result;
			}

			if (isCancelled()) {
				placeErrors(result, scanQueue, -308);
				return result;
			}

			String returnValue = response.getPlainTextResponse();
			if (!parseRequestAnswer(returnValue, result, scanQueue)) {
				placeErrors(result, scanQueue, -307);
				return result;
			}
		} else {
			// no server answered: a network error for every queued item
			placeErrors(result, scanQueue, -101);
			return result;
		}
		return null;
	}
	
	private int getFirstRequestArray(ArrayList<ResultInfo> result, ArrayList<PackageType> scanQueue,
			CacheDir cacheSystem, int threadID) 
	{
		
		// items whose digest fails are added to result and removed from the queue
		ResultInfo resultForPackage = null;
		int cacheWriteSuccess = 0;
		
		PackageType current_app;
		int scanQueSize = scanQueue.size();
		for (int index_scanQue=0; index_scanQue < scanQueSize; index_scanQue++) {
			if (isCancelled()) {
				return -308;
			}
			
			current_app = scanQueue.get(index_scanQue);
			resultForPackage = new ResultInfo();
			resultForPackage.sPackage = current_app.sName;

			// update progress
			float percentage = (1f * index_scanQue / scanQueSize) * MAX_PROGRESS_FIRST_STEP;  	//compute percent
			publishProgress(2, current_app.sName, percentage, threadID); //update progress

			current_app.fileMD5 = BDHashing.file_md5(current_app.apkPath);

			if (!current_app.bIsInstalledApp && current_app.fileMD5.equals("digesterror")) {
				//check if the error is due to the storage state
				if (Utils.getMediaAccess() == 3) {
					resultForPackage.result = -310;
				} else {
					resultForPackage.result = -303;
				}
				if (BDUtils.DEBUG) {
	                Log.e("LOG_SCAN", resultForPackage.toString());
	            }
				current_app.sStatus = resultForPackage.result;
				result.add(resultForPackage);
				// The slot is nulled rather than removed, so index_scanQue and scanQueSize stay
				// valid for the rest of the loop; cleanErrors compacts the queue afterwards.
				scanQueue.set(index_scanQue, null);
				continue;
			}

			JSONObject first_request = getFirstRequestObject(mContext, current_app);

			if (cacheSystem.writeScanToCache(1, 
					ScanServerUtils.encapsulateRequestForBatchMode(first_request))) { // Cache writing successful
				cacheWriteSuccess++;
			}
			else { // An error occurs with writing the item into the cache
				if (BDUtils.DEBUG) Log.e(TAG, "cache write error on first request");
				return -312;
			}
		} //index_scanQue
		// After this call the queue holds only the items written to request file 1, in the same
		// order, which the index-based response matching relies on.
		cleanErrors(scanQueue);
		
		// if at least one item in the queue was catched successfully by the cache mechanism, close the file and proceed; else, return (array limit case)
		if (cacheWriteSuccess > 0) { 
			if (!cacheSystem.closeScanCacheFile(1)) { // An error occured with closing the file
				if (BDUtils.DEBUG) Log.e(TAG, "cache write error on closing first request");
				return -312;
			}
			return 0;
		}
		return -1;
	}
	
	private JSONObject getFirstRequestObject(Context ctx, PackageType app){
		PackageManager pm = ctx.getPackageManager();
		JSONObject jo = new JSONObject();
		try {
			if (BDUtils.DEBUG) {
				jo.put("_benchmarking", 1);
			}
			jo.put("v", 200);
			jo.put("d", mDeviceIdMD5);
			jo.put("h", app.fileMD5);
			jo.put("o", mPartnerID);

			if (app.bIsInstalledApp) {
				jo.put("l", 0);
				jo.putOpt("is", ScanServerUtils.getInstallSource(pm, app.sName));
				jo.putOpt("it", ScanServerUtils.getInstallTime(pm, app.sName));
			} else {
				jo.put("l", 1);
			}

			app.certificateHashes = ScanServerUtils.getHashSignature(app.apkPath);

			jo.putOpt("c", app.certificateHashes);
		} catch (JSONException e) {

		}
		return jo;
	}
	
	private int getSecondRequestArray(ArrayList<ResultInfo> resultList, ArrayList<PackageType> scanningQueue, CacheDir cacheSystem, int threadID) {
		
		int cacheWriteSuccess = 0;
		
		for (int index_scanQue=0; index_scanQue<scanningQueue.size();index_scanQue++) {
			
			if (isCancelled()) {
				return -308;
			}
			
			PackageType current_app = scanningQueue.get(index_scanQue);
			
			if ( 100 == current_app.sStatus) {
				// push done status
				float percentage = (1f * index_scanQue*MAX_PROGRESS_SECOND_STEP / scanningQueue.size()) + (MAX_PROGRESS_FIRST_STEP + PROGRESS_CLOUD_REQUEST_SPACER);
				publishProgress(3, null, percentage, threadID);
				
				// fill the current item of the second request
				boolean getMandH = fillSecondRequestItem(current_app);
				
				if(getMandH) {
					
					// write into the cache the current item
					if (cacheSystem.writeScanToCache(2, 
							ScanServerUtils.encapsulateRequestForBatchMode(current_app.jsnMandH))) {  		// Cache writing successful
						cacheWriteSuccess++;
					}
					else {  	// An error occurs with writing the item into the cache
						if (BDUtils.DEBUG) Log.e(TAG, "cache write error on second request");
						return -312;
					}
				}
				else {
					ResultInfo resultForPackage = new ResultInfo();
					resultForPackage.sPackage = current_app.sName;
					resultForPackage.result = -303;
					resultForPackage.md5 = current_app.fileMD5;
					resultList.add(resultForPackage);
					scanningQueue.set(index_scanQue, null);
				}	
			}	// end if status is done
		}	// end for item in queue
		// clean nullified enties
		cleanErrors(scanningQueue);
		
		// if at least one item in the queue was catched successfully by the cache mechanism, close the file and proceed; else, return (array limit case)
		if (cacheWriteSuccess > 0) { 
			if (!cacheSystem.closeScanCacheFile(2)) {  	// An error occurs with closing the file
				if (BDUtils.DEBUG) Log.e(TAG, "cache write error on closing second request");
				return -312;
			}
			return 0;
		}
		return -1;
	}
	
	//fills the JSON with ALL the data of the item needed to perform the second request
	private boolean fillSecondRequestItem(PackageType app) {
		
		PackageManager pm = mContext.getPackageManager();
		try {
			if (app != null) {
				app.jsnMandH  = PackageAnalyser.GetFilePackageMandHJSON(app.apkPath, app.fileMD5, app.bIsInstalledApp);
				if (app.jsnMandH == null) {
					if (app.bIsInstalledApp) {
						// Fallback for an installed app whose file analysis returned nothing; its
						// manifest data comes from the package manager instead.
						app.jsnMandH = PackageAnalyser.GetInstalledPackageMandHJSON(
								mContext.getPackageManager().getPackageInfo(app.sName, 
										PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS |
										PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS |
										PackageManager.GET_PERMISSIONS), 
										app.fileMD5);
					}
				}
				// For an installed app, data is sent only when a source path was found; for a
				// file, any non-null JSON is sent.
				if ((app.jsnMandH != null) && (!app.bIsInstalledApp || (!(app.apkPath == null)))) {
					if (BDUtils.DEBUG) app.jsnMandH.put("_benchmarking", 1);
					app.jsnMandH.put("d", mDeviceIdMD5);
					app.jsnMandH.put("v", 200);
					app.jsnMandH.put("o", mPartnerID);
					if (app.bIsInstalledApp) {
						app.jsnMandH.putOpt("is", ScanServerUtils.getInstallSource(pm, app.sName));
						app.jsnMandH.putOpt("it", ScanServerUtils.getInstallTime(pm, app.sName));
					}
					app.jsnMandH.putOpt("c", app.certificateHashes);
					return true;
				} else {
					return false;
				}
			}
		} catch (JSONException e) {
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return false;
	}
	
	protected ArrayList<String> getAllInstalledApplications() {
		  ArrayList<String> apps = new ArrayList<String>();
		  for (ApplicationInfo packageInfo : mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
			    // System apps are left out, so full scans cover only apps flagged as non-system.
			    if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			        // The app is system app. Don't add the package names to the array
			    } else {
			       // The app is not a system app
			    	apps.add(packageInfo.packageName);   	
			    }
		  } //end for on packages  
		return apps;
	}
	
	/**
	 * Adds one result per remaining non-null item and then empties the queue, so later steps of
	 * the same batch see no work.
	 */
	private static void placeErrors(ArrayList<ResultInfo> scanPackagesResult, ArrayList<PackageType> scanQueue, int errorCode) {
		ResultInfo resultForPackage;
		for (PackageType item : scanQueue) {
			if (item != null) {
				resultForPackage = new ResultInfo();
				resultForPackage.sPackage = item.sName;
				resultForPackage.md5 = item.fileMD5;
				resultForPackage.result = errorCode;
				if (BDUtils.DEBUG) {
                    Log.e("LOG_SCAN", resultForPackage.toString());
                }
				
				scanPackagesResult.add(resultForPackage);
			}
		}
		scanQueue.clear();
	}
	
	private boolean parseRequestAnswer(String responseForScan, ArrayList<ResultInfo> scanPackagesResult, ArrayList<PackageType> scanQueue) {
		
		try {
			JSONArray jsonArray = new JSONArray(responseForScan);
			for (int idScanQ = 0; idScanQ < jsonArray.length(); idScanQ++) {
				JSONObject jItem = jsonArray.getJSONObject(idScanQ);
				int status = jItem.getInt("status_code");

				// 100 leaves the item queued for the second request; every other status except 255
				// ends the item here with a verdict.
				if (100 != status && 255 != status) {
					// if it is not done and it isn't a signature issue it is completed atomic
					ResultInfo currentItem = new ResultInfo();
					// Answers are matched to the queue by position, so the queue must not be
					// compacted until the loop ends; the slot is nulled here and removed by
					// cleanErrors afterwards.
					PackageType currentApp = scanQueue.set(idScanQ, null);
					currentItem.sPackage = currentApp.sName;
					currentItem.md5 = currentApp.fileMD5;

					updateResultStatus(jItem, currentItem);

					mCallback.addUploadRecord(currentItem);
					if (BDUtils.DEBUG) {
	                    Log.e("LOG_SCAN", currentItem.toString());
	                }
					scanPackagesResult.add(currentItem);
				} else if (status == 255) {
					ResultInfo currentItem = new ResultInfo();
					PackageType currentApp = scanQueue.get(idScanQ);
					currentItem.sPackage = currentApp.sName;
					currentItem.md5 = currentApp.fileMD5;
					currentItem.result = -307;
					scanPackagesResult.add(currentItem);
					scanQueue.set(idScanQ, null);
				} else {
					// Only items whose status is 100 take part in the second request; items answered
					// 255 are removed from the queue above.
					scanQueue.get(idScanQ).sStatus = status;
				}
			}
			cleanErrors(scanQueue);

		} catch (JSONException e) {
			return false;
		}
		return true;		
	}

	// Updates the result status with the information from the JSONObject
	private static void updateResultStatus(JSONObject current_response, ResultInfo resultForPackage){
		if(resultForPackage==null || current_response==null){return;}

		int status = extractVerdictCode(current_response);
		switch(status) {	
		case 0:
			resultForPackage.result = status;
			break;
		case 1:
		case 2:
		case 4:
		case 8:
			resultForPackage.sThreatName = current_response.optString("status_message", null);
			resultForPackage.result = status;
			break;
		default:	
			resultForPackage.result = status;
		}
		// snd is true only when the response carries snd equal to 1.
		resultForPackage.snd = (current_response.optInt("snd", 0) == 1);
	}
	
	private static int extractVerdictCode(JSONObject jo){
		int ret;
		try{
			ret = jo.getInt("status_code");
			return ScanServerUtils.convertToScanStatus(ret);
		}
		catch(JSONException e){
			// A missing or non-integer status_code is reported as -307.
			return -307;
		}
	}
	
	private static void cleanErrors(ArrayList<PackageType> scanQue){
		for(Iterator<PackageType> iter=scanQue.iterator(); iter.hasNext();){
			if(iter.next()==null)
				iter.remove();
		}
	}

}
