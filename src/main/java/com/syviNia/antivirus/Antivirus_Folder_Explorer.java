/*
 * Lets the user browse device folders in a list, and either picks a path for the wipe-data folder
 * table or starts a scan of a tapped entry. onCreate chooses the starting directory from the
 * launching intent's extras. Every navigation then runs getDir, which fills the parallel item and
 * path lists and the parent path, followed by fun, which wraps them in RowData and installs a
 * CustomAdapter. Row taps and row buttons read the current directory back from the header
 * TextView, then either store a path through Database and finish, or send it to ScanService. The
 * static wipeDataCall flag chooses between the two modes and is read by the adapter on every row
 * bind.
 */
package com.syviNia.antivirus;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Antivirus_Folder_Explorer extends ListActivity {

	/**
	 * Rows for the current listing, rebuilt by fun() each time the directory changes.
	 */
	private Vector<RowData> data;
	/**
	 * Scratch row reused while fun() fills data; afterwards it holds the last row added.
	 */
	RowData rd;
	
	/**
	 * Parent of the shown directory, set by getDir; backClick opens it, and an empty value or
	 * "/mnt" closes the activity instead.
	 */
	private String myGenerated;
	/**
	 * Directory last passed to getDir; it is retained across configuration changes so onCreate can
	 * reopen it.
	 */
	private String managePrevious;
	/**
	 * Sorted display names of the listing, with a trailing "/" on directories.
	 */
	private List<String> item = null;
	/**
	 * Full paths in the same order as item, so row position i maps to both lists.
	 */
	private List<String> path = null;
	/**
	 * Tap guard for scan mode: cleared when a row or scan button is handled, and set again by
	 * fun() and onResume().
	 */
	private boolean isEnabled;

	private Integer[] imgid = {R.drawable.folder, R.drawable.back_space, R.drawable.folder, R.drawable.folder};
	private LayoutInflater mInflater;
	static final String TAG = "Antivirus_Folder_Explorer";
	Context thisContext;
	Dialog customDialog;
	TextView path_main;
	/**
	 * Static, so it outlives any one instance; it is set whenever the launching intent carries
	 * "wipe_data_call" and cleared in onDestroy.
	 */
	public static boolean wipeDataCall=false;;
	
	public Antivirus_Folder_Explorer() {
		isEnabled = true;
	}

		/**
		 * Stores the directory shown in the header as a folder-table entry unless it is already
		 * there, and closes the screen either way; the database is closed on both branches.
		 */
		public void addButtonClick(View view)
	{
		TextView folder_name = (TextView)findViewById(R.id.txtFolderFileName_main_path);
		String path = (String) folder_name.getText();
		
		int index=path.lastIndexOf("/");
		String folder_name1=path.substring(index+1);
		String basepath=path.substring(0,index);
		Database db_AddFolder = new Database(this);
		db_AddFolder.open();
		if(!db_AddFolder.IsFolderPresentInFolderTable(path))
		{
			db_AddFolder.insertIntoFolderTable(path);
			db_AddFolder.close();
			finish();
		}
		else
		{
			db_AddFolder.close();
			finish();
		}
	}

	

	/**
	 * Moves up one level using the parent that getDir computed: from "/storage/emulated/0" it
	 * lists "/storage/emulated", while from "/system" the parent is "" and the activity finishes.
	 */
	public void backClick(View View) {
		WriteLogToFile.write_general_log("Folder Explorer - Back Clicked",thisContext);
		Bundle extras = getIntent().getExtras();
		// Re-reads the wipe-data extra so the shared static flag matches this screen's intent
		// before the list is rebuilt.
		if (extras.containsKey("wipe_data_call") == true) {
			wipeDataCall = true;
		}
		if (myGenerated.equals("/mnt") || (myGenerated.equals(""))) {
            finish();
		} else {
			getDir(myGenerated);
			fun();
		}
	}

	/**
	 * Turns the parallel item and path lists into RowData rows and installs a new adapter, so it
	 * must run after getDir; it also reopens the tap guard.
	 */
	public void fun() {
		// Set here because CustomAdapter.getView inflates new rows with it.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		data= new Vector<RowData>();

		for(int i=0; i<item.size(); i++) {

		 try {rd= new RowData(i,item.get(i),path.get(i),imgid[1]);
		 
		 } catch (ParseException e) {
				e.printStackTrace();
			} 
		 data.add(rd);

		}

		
		CustomAdapter adapter = new CustomAdapter(this,R.layout.antivirus_folder_explorer_row,R.id.txtFolderFileName,data);
			
		isEnabled = true;
		setListAdapter(adapter);
	}

	/**
	 * Binds each RowData to a recycled row view and attaches a click handler that either opens a
	 * directory or acts on a file.
	 */
	private class CustomAdapter extends ArrayAdapter<RowData> {
		
		public CustomAdapter(Context context, int resource, int textViewResourceId,List<RowData> objects) {

			super(context, resource, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final RowData rowData = getItem(position);
			final ViewHolder holder;
			View view;
			// New views get a ViewHolder stored in their tag; recycled views reuse it, so child
			// lookups happen once per view.
			if (null == convertView) {
				view = mInflater.inflate(R.layout.antivirus_folder_explorer_row,null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			}
			else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

		holder.gettitle().setText(rowData.mTitle);

		ImageButton btn_plus = holder.getImageButton();
		
		String str1 = new String();
		str1 = rowData.mTitle;
		int char_len = str1.length();
		boolean isFolder = false;
		// A title ending in "/" marks a directory, since getDir appends it only to directories;
		// only wipe-data mode sets the row button's add background.
		if (wipeDataCall == true) {
			isFolder = str1.charAt(char_len - 1) == '/' ? true : false;
			if (isFolder == false) {
				btn_plus.setBackgroundResource(R.drawable.add_plus);
				holder.getImage().setImageResource(R.drawable.file);
			} else {
				btn_plus.setBackgroundResource(R.drawable.add_plus);	
				
				holder.getImage().setImageResource(R.drawable.folder);
			}
		} else {
			isFolder = str1.charAt(char_len - 1) == '/' ? true : false;
			if (isFolder == false) {
				holder.getImage().setImageResource(R.drawable.file);	
			} else {
				holder.getImage().setImageResource(R.drawable.folder);
			}
		}

		// A new listener is attached on each bind, replacing the one left from the view's previous
		// row.
		holder.getClickableLayout().setOnClickListener(new View.OnClickListener() {
			
	public void onClick(View v) {
				String folder_name = "";
				
				// In wipe-data mode folders still open on tap, and a file tap adds the file to the
				// wipe list unless a listed folder holds it, then closes the screen.
				if(wipeDataCall==true)	/********Call From Wipedata folder selection***************/	
				{	
					final File file = new File(rowData.mDetail);
					if (file.isDirectory()) {
						if (file.canRead()) {
							getDir(rowData.mDetail);
						}
						fun();
					}else
					{
							// The file name comes from the tapped row's title and the directory
							// from the header, which getDir keeps equal to the listed directory.
							TextView selectedTxtView = (TextView) v.findViewById(R.id.txtFolderFileNameExplorer);
							folder_name = (String) selectedTxtView.getText();
							TextView folder_name2 = (TextView)findViewById(R.id.txtFolderFileName_main_path);
							String path = (String) folder_name2.getText();
							
							final Database db_wipedata = new Database(
									Antivirus_Folder_Explorer.this);
							db_wipedata.open();

							if (db_wipedata.IsFolderPresentInFolderTable(path + "/" + folder_name) == false) {
								db_wipedata.insertIntoFolderTable(path + "/" + folder_name);
								finish();
							} else {
								finish();
							}
							// finish() only schedules the activity to close, so this line still
							// runs and closes the database.
							db_wipedata.close();
 		                  }
						
					}else	/********For  explorer selection called from item explorer - item click ***************/
					
					{
					    // Ignores the tap while a previous one is being handled; fun() or
					    // onResume() enables taps again.
					    if(!isEnabled)
					    	return;
					    
					    isEnabled = false;
					    
						final File file = new File(rowData.mDetail);
						if (file.isDirectory()) {
							if (file.canRead()) {
								getDir(rowData.mDetail);
							}
							// Runs even when the directory cannot be read, which rebuilds the
							// current listing from the old lists and re-enables taps.
							fun();
						} else {
							TextView selectedTxtView = (TextView) v.findViewById(R.id.txtFolderFileNameExplorer);
							folder_name = (String) selectedTxtView.getText();
	
							TextView folder_name2 = (TextView)findViewById(R.id.txtFolderFileName_main_path);
							String path2 = folder_name2.getText().toString();
							path2=path2+"/"+folder_name;
																					
							// Starts ScanService as a foreground service on the single file path,
							// with the same scan_type and command values that scan_button_click
							// sends.
							Intent i = new Intent(thisContext, ScanService.class);
							Bundle bundle = new Bundle();
							int scan_type=3;
							bundle.putInt("scan_type", scan_type);
							bundle.putString("scanPath", path2);
							bundle.putInt("command", 0);
							i.putExtras(bundle);
							ContextCompat.startForegroundService(thisContext, i);
						}
												
					}
					}
				});
			return view;
		}

	/**
	 * Caches a row's child views, looking each one up only on its first request.
	 */
	private class ViewHolder {
		private View mRow;
		private ImageView image = null;
		private LinearLayout linear = null;
		private TextView title = null;
		private ImageButton imgRight = null;

		public ViewHolder(View row) {
			mRow = row;
		}

		public ImageView getImage() {
			if (null == image) {
				image = (ImageView) mRow.findViewById(R.id.imgLeftListExplorer);
			}
			return image;
		}

		public LinearLayout getClickableLayout() {
			if (null == linear) {
				linear = (LinearLayout) mRow.findViewById(R.id.itemclickExplorer);
			}
			return linear;
		}

		public TextView gettitle() {
			if (null == title) {
				title = (TextView) mRow.findViewById(R.id.txtFolderFileNameExplorer);			
			}
			return title;
		}

		public ImageButton getImageButton() {
			if (null == imgRight) {
				imgRight = (ImageButton) mRow.findViewById(R.id.imgBtnRightListExplorer);
			}
			return imgRight;
		}

	}
  }

  /**
   * One list entry: its position, display name (with "/" appended for directories) and the full
   * path used to open or scan it.
   */
  private class RowData {
		protected int mId;
		protected String mTitle;
		protected String mDetail;

		RowData(int id, String title, String detail, int imageId) {
			mId = id;
			mTitle = title;
			mDetail = detail;
		}

		public String toString() {
			return mId + " " + mTitle + " " + mDetail;
		}

	}

	/**
	 * Makes dirPath the current directory: shows it in the header, records it for retention,
	 * derives the parent and fills item and path; callers follow it with fun() to display the
	 * result.
	 */
	private void getDir(String dirPath) {
		WriteLogToFile.write_general_log("Folder Explorer - Get dir",thisContext);
		path_main.setText(dirPath);
		managePrevious = dirPath;
		dirPath.trim();
		char char_position;
		int manage;
		myGenerated = "";
		// Finds the last '/', and the characters before it form the parent: for
		// "/storage/emulated/0" the slash is at index 17, giving "/storage/emulated"; a path
		// without a slash leaves manage at -1 and an empty parent.
		for (manage = managePrevious.length() - 1; manage >= 0; manage--) {
			char_position = managePrevious.charAt(manage);
			if (char_position == '/') {
				break;
			}
		}
		for (int j = 0; j < manage; j++) {
			myGenerated += managePrevious.charAt(j);
		}
		item = new ArrayList<String>();
		path = new ArrayList<String>();
		File f = new File(dirPath);
		// listFiles() returns null when the path is not a readable directory, and such a path is
		// then listed as empty. Directory clicks call getDir only after canRead().
		File[] files = f.listFiles();
		if (files == null) {
			files = new File[0];
		}

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			path.add(file.getPath());
			if (file.isDirectory()) {
				item.add(file.getName() + "/");
			} else {
				item.add(file.getName());
			}
		}
		// item is sorted, and path is rebuilt from it so that index i in one matches index i in
		// the other.
		Collections.sort(item);
		path.clear();
		for (String name : item) {
			// Directory names lose their trailing "/" before being joined to f, so "Music/" under
			// "/sdcard" becomes "/sdcard/Music".
			path.add(new File(f, name.endsWith("/") ? name.substring(0, name.length() - 1) : name).getPath());
		}
	}

	/**
	 * Wipe-data mode always starts at external storage; otherwise a retained directory wins, then
	 * "Folder State" 1 opens the system root directory and 2 opens external storage, and any other
	 * value lists nothing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.antivirus_folder_explorer_main);
		
		Object mPreviousState = getLastNonConfigurationInstance();
		thisContext = this;

		path_main = (TextView) findViewById(R.id.txtFolderFileName_main_path);
		
		Bundle extras = getIntent().getExtras();
		int folderState = extras.getInt("Folder State");

		ImageButton wipeDataImageButton=(ImageButton)findViewById(R.id.imgBtnRightListDataWipe);
		ImageButton addButton=(ImageButton)findViewById(R.id.imgBtnRightADD);
		if (extras.containsKey("wipe_data_call") == true) {
			addButton.setVisibility(View.VISIBLE);
			wipeDataCall = true;
			// Without mounted external storage the screen shows a toast and closes, since it has
			// nowhere to start.
			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
            if (isSDPresent){
			getDir(Environment.getExternalStorageDirectory().getPath());
			fun();
		} else{
			Toast toast = Toast.makeText(this,
					getString(R.string.no_sd_card), 1);
			toast.show();
			finish();
			}
		}
		else {
			addButton.setVisibility(View.GONE);
			if (mPreviousState != null) {
				String tpath = String.valueOf(mPreviousState);
				getDir(tpath);
				fun();
			} else {

				if (folderState == 1) {
					getDir(Environment.getRootDirectory().getPath());
					fun();
				}
				if (folderState == 2) {

					Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
                    if (isSDPresent) {
					getDir(Environment.getExternalStorageDirectory().getPath());
					fun();
				} else {
					Toast toast = Toast.makeText(this,getString(R.string.no_sd_card), 1);
					toast.show();
					finish();
					}
				}

			}
		}
	}

	/**
	 * Clears the shared static flag, which onCreate only ever sets, so a later non-wipe launch
	 * starts in scan mode.
	 */
	protected void onDestroy() {
		super.onDestroy();
		wipeDataCall = false;
	}

	/**
	 * Re-enables taps on return, for example after a scan was started, and restores the static
	 * flag in case another instance's onDestroy cleared it.
	 */
	protected void onResume() {
		super.onResume();
	   isEnabled=true;
		
		Bundle extras = getIntent().getExtras();

		if (extras.containsKey("wipe_data_call") == true) {
			wipeDataCall = true;
		}
	}

	/**
	 * onCreate reads this directory string back through getLastNonConfigurationInstance, but only
	 * outside wipe-data mode.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return managePrevious;
	}

	/**
	 * Handler for a row's button, whose title is found through the button's parent layout; in
	 * wipe-data mode it stores header path + "/" + title and finishes, otherwise it starts
	 * ScanService on that path under the same tap guard as row clicks.
	 */
	public void scan_button_click(View v) {

		WriteLogToFile.write_general_log("Folder Explorer - Scan Clicked",thisContext);
		if(wipeDataCall==true)
		{
		TextView folder_name2;
		LinearLayout clickableLayout = (LinearLayout) v.getParent();
		TextView selectedTxtView = (TextView) clickableLayout.findViewById(R.id.txtFolderFileNameExplorer);
		String folder_name = (String) selectedTxtView.getText();			
		folder_name2 = (TextView)findViewById(R.id.txtFolderFileName_main_path);
		String path = (String) folder_name2.getText();
		
		final Database db_wipedata = new Database(Antivirus_Folder_Explorer.this);
				db_wipedata.open();
		
		if(db_wipedata.IsFolderPresentInFolderTable(path + "/" + folder_name)==false)
		{
			db_wipedata.insertIntoFolderTable(path + "/" + folder_name);
			db_wipedata.close();
			finish();
		}
		else
		{
			db_wipedata.close();
			finish();
		}
		}
		  else	
		  {
			if(!isEnabled)
				return;
			
			isEnabled = false;
			LinearLayout clickableLayout = (LinearLayout) v.getParent();
			TextView selectedTxtView = (TextView) clickableLayout
					.findViewById(R.id.txtFolderFileNameExplorer);
			String folder_name = (String) selectedTxtView.getText();
		
			TextView folder_name2 = (TextView)findViewById(R.id.txtFolderFileName_main_path);
			String path1 = folder_name2.getText().toString();
			String path2 = path1+"/"+folder_name;
			
			Intent i = new Intent(thisContext, ScanService.class);
			Bundle bundle = new Bundle();
			int scan_type=3;
			bundle.putInt("scan_type", scan_type);
			bundle.putString("scanPath", path2);
			bundle.putInt("command", 0);
			i.putExtras(bundle);
			ContextCompat.startForegroundService(thisContext, i);
		}
	}
}
