/*
 * Uploads queued events to a cloud endpoint as a zipped text file. execute() starts a thread that,
 * under a class-wide lock, resends an existing zip if one is present; otherwise it drains the
 * database event table into an appended text file, zips that file and posts it. tableToTextEvents
 * deletes each row after writing it, textToZip writes a single entry, and sendEvents posts the zip
 * as multipart data. On HTTP 200 sendEvents deletes the zip and renames the text file to its
 * ".old" path. All paths are fixed at construction from the directory path and the device id read
 * from preferences.
 */
package com.syviNia.communication;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class CommunicateWithLocalServerCloud {

	Context context;
	private String directoryPath;
	private String eventTextFilePath;
	private String eventTextOldFilePath;
	private String deviceId;
	private String zipFileName;
	private String eventZipPath;
	private String imei, macId, serverPortName, companyId;
	
	public CommunicateWithLocalServerCloud(Context context) {
		super();
		this.context = context;
		this.directoryPath = commonGlobalVariables.getDirectoryPath(context);
		this.eventTextFilePath = directoryPath + "/LiveEvents.old.txt";
		// The archive copy path is the text path plus ".old", giving "LiveEvents.old.txt.old".
		this.eventTextOldFilePath = this.eventTextFilePath + ".old";
		this.deviceId = getDeviceId();
		this.zipFileName = "escan_server_" + deviceId; 
		this.eventZipPath = directoryPath + "/" + zipFileName + ".zip";
		this.imei = GeneralFunctions.getIMEI(context);
		this.macId = GeneralFunctions.getMacId(context);
		this.serverPortName = CheckLocalConnection.getServerNamePortName(context);
		this.companyId = getCompanyId();
	}
	
	public void textToZip(File file)
	{
		File eventFile;
		
		// A missing source file produces no zip and no log entry.
		if(file.exists() == false)
		{
			return;
		}
		
		eventFile = new File(eventZipPath);
		
		// FileOutputStream replaces any existing zip; both streams are closed by
		// try-with-resources even on failure.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(eventFile));
				FileInputStream in = new FileInputStream(file))
		{
			ZipEntry entry = new ZipEntry(file.getName());
			out.putNextEntry(entry);
			
			// copy the file content into the zip entry
			int count;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			byte buffer[] = new byte[1024];
			while ((count = in.read(buffer)) != -1) {
			  out.write(buffer, 0, count);
			}
			
			out.flush();
			out.closeEntry();
			out.close();
			WriteLogToFile.writeCommunicationLog(file.getName()+" Generated", context);
		}
		catch(Exception ex)
		{
			WriteLogToFile.writeCommunicationLog(file.getName()+"Exception when creating file", context);
			ex.printStackTrace();
		}
	}
	
	public void tableToTextEvents() {
		Cursor cursor;
		boolean hasRecords;
		String message;
		File file = null;
		Database db;
		
		db = new Database(context);
		db.open();
		
		// Nothing is written when the table is empty; the database is still closed below.
		if (db.isEntryinEventTable()) {
			cursor = db.queueAll();

			try {
				file = new File(eventTextFilePath);
				if (!file.exists()) {
					// mkdirs returns false when the directory already exists, so createNewFile
					// runs only for a new directory. FileWriter below creates the file anyway when
					// its directory exists.
					if(new File(directoryPath).mkdirs())
					{
						file.createNewFile();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Opened in append mode, so lines left from an earlier run that was never sent stay
			// ahead of the new ones.
			try (FileWriter fw = new FileWriter(file, true); BufferedWriter bw = new BufferedWriter(fw); 
					  PrintWriter out = new PrintWriter(bw)){
				hasRecords = cursor.moveToFirst();
				
				while (hasRecords) {
					message = cursor.getString(cursor.getColumnIndex("key_event"));
					out.println(message);
					
					// Once a row is printed it leaves the event table, so from then on the text
					// file holds that event.
					if(db.checkEvent(message)){
						db.deleteEvent(message);
					}
					// Logged once per row, not once per file.
					WriteLogToFile.writeCommunicationLog(file.getName()+" created", context);
					hasRecords = cursor.moveToNext();
				}

				// try-with-resources also closes all three writers, so these nested fallbacks only
				// add extra flush attempts.
				try {
					out.flush();
					out.close();
				} catch (Exception outEx) {
					outEx.printStackTrace();
					try {
						bw.flush();
						bw.close();
					} catch (IOException bwEx) {
						bwEx.printStackTrace();
						try {
							fw.flush();
							fw.close();
						} catch (IOException fwEx) {
							fwEx.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				WriteLogToFile.writeCommunicationLog(file.getName()+" creation failed"+e.getMessage(), context);
				e.printStackTrace();
			}catch(Exception ex)
			{
				WriteLogToFile.writeCommunicationLog(file.getName()+" creation failed"+ex.getMessage(), context);
				ex.printStackTrace();
			}
			// The cursor is closed after the loop even when writing failed.
			cursor.close();
		}
		
		db.close();
	}
	
	private void sendEvents() {
		DefaultHttpClient httpClient = null;
		HttpResponse response;
		int resposneCode;
		HttpPost httpPost;
		String userAgent;
		MultipartEntityBuilder multipartEntityBuilder;
		File file = new File(eventZipPath);
	
		try
		{
			BasicHttpParams params = new BasicHttpParams();
		    // A 10000 ms connection timeout; no socket read timeout is set here.
		    HttpConnectionParams.setConnectionTimeout(params, 10000);
			httpClient = new DefaultHttpClient(params);
			httpPost = new HttpPost("http://" + serverPortName + "/MDMGetFiles?" + "FileName=" + file.getName() + "&CompName=" + deviceId + "&CompanyId=" + companyId);

			// The header joins device id, IMEI, MAC id and company id with "|".
			userAgent = deviceId + "|" + imei + "|" + macId + "|" + companyId;
			httpPost.setHeader("Content-type", "multipart/form-data");
			httpPost.setHeader("User-Agent", userAgent);
			WriteLogToFile.writeCommunicationLog("User Agent "+userAgent, context);

			multipartEntityBuilder = MultipartEntityBuilder.create();
			
			multipartEntityBuilder.setBoundary("mwdataseparator");
			
			try
			{
				multipartEntityBuilder.addPart(file.getName(), new FileBody(file));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			httpPost.setEntity(multipartEntityBuilder.build());
			
			response = httpClient.execute(httpPost);
			resposneCode = response.getStatusLine().getStatusCode();
			WriteLogToFile.writeCommunicationLog("Response from sendEvents in CommunicateWithLocalServerCloud"+response.getStatusLine().getReasonPhrase() + resposneCode, context);
			
			// Any other status keeps the zip, so the next execute() call resends it before
			// draining the table again.
			if (resposneCode == 200) {
				file.delete();
				// Moves the uploaded text to the ".old" path so the next tableToTextEvents starts
				// a fresh file.
				if(new File(eventTextFilePath).renameTo(new File(eventTextOldFilePath)))
				{
					new File(eventTextFilePath).delete();
				}
			}

		} catch (IOException e) {
			WriteLogToFile.writeCommunicationLog("Exception -> "+e.getMessage(), context);
			e.printStackTrace();
		}
		catch(Exception ex)
		{
			WriteLogToFile.writeCommunicationLog("Exception -> "+ex.getMessage(), context);
			ex.printStackTrace();
		}
		finally
		{
			if (httpClient != null) {
				// Runs in every outcome, releasing the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	public void execute()
	{
		new Thread()
		{
			public void run() {
				
				// The class lock lets only one upload run at a time across all instances in the
				// process.
				synchronized (CommunicateWithLocalServerCloud.class) {
					// File objects check existence when exists() is called, so the check after
					// textToZip sees the newly made zip.
					File eventExist = new File(eventZipPath);
					File eventTextFileExist = new File(eventTextFilePath);
					
					// A leftover zip is sent on its own, and the table is not drained during that
					// run.
					if (eventExist.exists() == true)
					{
						sendEvents();
					}
					else
					{
						tableToTextEvents();
						if(eventTextFileExist.exists())
						{
							textToZip(eventTextFileExist);
							if(eventExist.exists())
							{
								sendEvents();
							}
						}
					}
				}
			}
		}.start();
	}
	
	public String getDeviceId() {
		// Returns "1111" when the preference is unset.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("user_mobile_number", "1111");
	}

	public String getCompanyId() {
		// Returns an empty string when the preference is unset.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("user_company_id", "");
	}
}
