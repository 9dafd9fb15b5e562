/*
 * Lists the storage areas a user can browse or scan. Device memory and internal memory are always
 * shown, plus an SD card row when commonGlobalVariables.externalPath() returns a non-empty name.
 * Tapping a row opens ScanFolder on the chosen root, while the row's scan control starts
 * ScanService in the foreground with scan_type 3, the path and command 0. The isEnabled flag
 * accepts one tap and then stays off until the activity next resumes, so repeated taps start
 * nothing more.
 */
package com.syviNia.antivirus;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

public class Folder_Scan_Activity extends ListActivity {

	Context thisContext;
	/**
	 * Records the last tapped row: 1 for device memory, 2 for internal memory, 3 for SD card. It
	 * keeps its earlier value when the label matches none of these.
	 */
	public int folderState;
	Dialog customDialog;
	private boolean isEnabled =true;
	public void itemClick(View v) {

		// return here, if double click performed
		if (!isEnabled) {
			return;
		}
		isEnabled = false;
		String slctItem = "";

		TextView txtvFileName = (TextView) v
				.findViewById(R.id.txtFolderFileName);
		slctItem = (String) txtvFileName.getText();
		
		// Defaults to the external storage root, which stays the path when the label matches none
		// of the three rows.
		String extPath = Environment.getExternalStorageDirectory().getPath();
		if (slctItem == "Device Memory")
		{
			folderState = 1;
			extPath = Environment.getRootDirectory().getPath();
		}
		else if (slctItem == "Internal Memory")
		{
			folderState = 2;
			extPath = Environment.getExternalStorageDirectory().getPath();
		}
		else if (slctItem == "Sd Card")
		{
			folderState = 3;
			
			// The SD card is reached as /storage/ followed by the name externalPath returns, e.g.
			// a name ABCD gives /storage/ABCD.
			extPath = "/storage/"+commonGlobalVariables.externalPath();
		}

		Intent folderScan = new Intent(this, ScanFolder.class);
		folderScan.putExtra("image", R.drawable.foldersearch);
		folderScan.putExtra("path", extPath);
		startActivity(folderScan);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		thisContext = this;
		WriteLogToFile.write_general_log("Folder Explorer - Created",
				thisContext);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.folder_scan);
		thisContext = this;
		

		String dd = commonGlobalVariables.externalPath();
		// A null or empty name means no SD card row is offered, so the Sd Card branches of the
		// click handlers cannot be reached from this list.
		if (dd != null && dd.length() > 0) {

			String[] arrFolder = {"Device Memory","Internal Memory", "Sd Card"};
			setListAdapter(new ArrayAdapter<String>(this, R.layout.folder_scan_row, R.id.txtFolderFileName, arrFolder));
			
		} else {
			
			String[] arrFolder = {"Device Memory","Internal Memory"};
			setListAdapter(new ArrayAdapter<String>(this, R.layout.folder_scan_row, R.id.txtFolderFileName, arrFolder));
		}
	}

	public void onImgBackClick(View v) {
		WriteLogToFile.write_general_log("Folder Explorer - Image Back finish",thisContext);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enabling here is the only place taps are accepted again after a browse or scan click.
		isEnabled = true;
	}
	
	public void scan_selected_folder_main(View v) {
		// The click is logged before the double-tap check, so repeated taps are still logged.
		WriteLogToFile.write_general_log(
				"Folder Explorer - Scan Folder Clicked", thisContext);
		if (!isEnabled) {
			return;
		}
		isEnabled = false;
		
		// The tapped control must sit inside the same LinearLayout as the row's txtFolderFileName
		// text, which supplies the label.
		LinearLayout ll = (LinearLayout) v.getParent();
		TextView txtvFileName = (TextView) ll.findViewById(R.id.txtFolderFileName);
		String slctItem = (String) txtvFileName.getText();
		
		String extPath;
		
		// All three branches send the same extras and differ only in scanPath. A label matching
		// none starts nothing but still blocks taps until the next resume.
		if (slctItem == "Device Memory") 
		{
			  extPath = Environment.getRootDirectory().getPath();
			  Intent scanintent = new Intent(this, ScanService.class);
			  Bundle b = new Bundle();
			  b.putInt("scan_type", 3);
			  b.putString("scanPath", extPath);
			  b.putInt("command", 0);
			  scanintent.putExtras(b);
			  
			  ContextCompat.startForegroundService(this, scanintent);
		} 
		else if (slctItem == "Internal Memory")
		{
			
			WriteLogToFile.write_general_log(
					"Folder Explorer - External Memory Clicked", thisContext);
			 
			  extPath = Environment.getExternalStorageDirectory().getPath();
			  Intent scanintent = new Intent(this, ScanService.class);
			  Bundle b = new Bundle();
			  b.putInt("scan_type", 3);
			  b.putString("scanPath", extPath);
			  b.putInt("command", 0);
			  scanintent.putExtras(b);
			  ContextCompat.startForegroundService(this, scanintent);
			
		}
		else if (slctItem == "Sd Card")
		{
			WriteLogToFile.write_general_log("Folder Explorer - Sd Card Clicked",
					thisContext);
			 extPath = "/storage/"+commonGlobalVariables.externalPath();
			  Intent scanintent = new Intent(this, ScanService.class);
			  Bundle b = new Bundle();
			  b.putInt("scan_type", 3);
			  b.putString("scanPath", extPath);
			  b.putInt("command", 0);
			  scanintent.putExtras(b);
			  ContextCompat.startForegroundService(this, scanintent);
		}
		}		
	}
