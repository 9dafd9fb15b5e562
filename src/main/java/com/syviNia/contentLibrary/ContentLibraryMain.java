/*
 * Lists the content-library files recorded in the local Database and, on a tap, either opens a
 * complete local copy through a FileProvider URI or downloads the file from the configured server
 * with FileDownloader. onCreate prepares the library folder, builds the list through
 * getArraylistOfFile and wires the click handler. onResume rebuilds the adapter, so status changes
 * written to the database appear in the list. A tapped file's path is checked with
 * isInsideLibraryFolder before it is opened or downloaded. The options menu passes every file that
 * the database marks for download to one FileDownloader run, and without mounted external storage
 * the activity shows a message and finishes.
 */
package com.syviNia.contentLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ContentLibraryMain extends Activity {

	ListView list;  
	FileDownloader fileDownloader;
	    /**
	     * Host value from getServerNamePortName, set in onCreate and used to build download URLs.
	     */
	    String server ;
	    /**
	     * Keys of each row map built by getArraylistOfFile and handed to LibraryAdapter.
	     */
	    static final String KEY_TITLE = "title"; 
	    static final String KEY_DATE= "date";
	    static final String KEY_ID= "id";
	    static final String KEY_SIZE= "size";
	    static final String KEY_STATUS= "status";
	    TextView txtName;
	    TextView  txtStatus;
	    LibraryAdapter adapter;  
	    TextView txtSize;
	    LinearLayout datesizelayout;
	    TextView totalfile;

	  

		/**
		 * Calls commonGlobalVariables.CheckServerCoonection first, then returns only the stored
		 * server_name string, with the literal "1111" as the fallback when the key is unset.
		 */
		public static String getServerNamePortName(Context c)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);

			commonGlobalVariables.CheckServerCoonection(c);

			String portNumber = "1111";
			String serverName=preferences.getString("server_name", portNumber);



			return serverName;

		}
    	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	setContentView(R.layout.contentlibrarymain1);
	    	if(isSDCardPresent())
	    	{
	    		try{
	    			File dir=new File(commonGlobalVariables.getDirectoryPath(ContentLibraryMain.this) + "/eScan/eScan Download/ContentLibrary/");
	    			// Creates the library folder and any missing parents; an existing folder is
	    			// left as it is.
	    			dir.mkdirs();  
	    		}catch (Exception e) {
	    			WriteLogToFile.writeCommunicationLog("/eScan/eScan Download/ContentLibrary/ folder not create", ContentLibraryMain.this);
	    			e.printStackTrace();
	    		}
	    		WriteLogToFile.writeCommunicationLog("On create--", ContentLibraryMain.this);
	    		server=getServerNamePortName(ContentLibraryMain.this); 
	    		
	    		totalfile=(TextView)findViewById(R.id.libtotalfile);
	    		 // getArraylistOfFile also writes the file count into totalfile, so totalfile has
	    		 // to be found before this call.
	    		 ArrayList<HashMap<String, String>> arraylistOfFile = getArraylistOfFile();
	 	        list=(ListView)findViewById(R.id.list123);       
	 	       
	 	        WriteLogToFile.writeCommunicationLog("On create set adapter", ContentLibraryMain.this); 
	 	        adapter=new LibraryAdapter(ContentLibraryMain.this, arraylistOfFile);        
	 	        list.setAdapter(adapter); 
	 	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			 	        {

			 	          @Override 
			 	          public void onItemClick(AdapterView<?> parent, View view, 
			 	                                  int position, long id) 
			 	          {
			 	        	 WriteLogToFile.writeCommunicationLog("On listitem click", ContentLibraryMain.this);
			 	        	  txtName = (TextView)view.findViewById(R.id.libfileNamelibrary);
			 	        	  // The text of view libfileIdlibrary is parsed below as the expected
			 	        	  // byte size of the file.
			 	        	  txtSize = (TextView)view.findViewById(R.id.libfileIdlibrary);
			 	        	  txtStatus = (TextView)view.findViewById(R.id.libfilestauslibrary);
			 	        	  datesizelayout =(LinearLayout)view.findViewById(R.id.libdatesizelayout);
			 	        	  String filename=txtName.getText().toString();
			 	        	  String status=txtStatus.getText().toString();
			 	        	  // Long.parseLong throws NumberFormatException if the row's text is
			 	        	  // not a plain integer.
			 	        	  Long filesize =Long.parseLong(txtSize.getText().toString());
			 	        	  // Spaces become %20, so the same name serves as a URL segment for
			 	        	  // the download, as the local file name and as the database key; for
			 	        	  // example "Q1 report.pdf" becomes "Q1%20report.pdf".
			 	        	  filename=filename.replaceAll(" ", "%20");
			 	        		 
			 	        	  File updatefile=new File(commonGlobalVariables.getDirectoryPath(ContentLibraryMain.this) + "/eScan/eScan Download/ContentLibrary/"+filename);
			 	        	  // Names that resolve outside the library folder, such as ones
			 	        	  // containing "../", are rejected before any database or network use.
			 	        	  if (!isInsideLibraryFolder(updatefile)) {
			 	        		  WriteLogToFile.writeCommunicationLog("Invalid file name -"+filename, ContentLibraryMain.this);
			 	        		  return;
			 	        	  }
				 	        	
			 	        	  WriteLogToFile.writeCommunicationLog("filename -"+filename
			 	        			  +" filesize" +txtSize.getText().toString(), ContentLibraryMain.this);
				 	        	// A local copy counts as complete only when its length equals the
				 	        	// listed size; for example, a row listing 4096 bytes with a
				 	        	// 2048-byte file on disk takes the download branch.
				 	        	if(updatefile.exists() && updatefile.length()==filesize)
				 	        	{
				 	        		
					 	        		WriteLogToFile.writeCommunicationLog("Open File", ContentLibraryMain.this); 
					 	        		Database dbObj = new Database(ContentLibraryMain.this);
					 					dbObj.open();
					 					dbObj.updateStatusContentLibrary(filename, "Open");	
					 					dbObj.close();
					 					
						 	        	ContentLibraryMain.this.OpenFile(filename);
				 		}
				 		else{
				 			// Status Open with no complete file means the local copy is gone: the
				 			// status is reset to Download and the list is rebuilt by calling
				 			// onResume directly.
				 			if(status.equalsIgnoreCase("Open")){
				 				WriteLogToFile.writeCommunicationLog(filename+getString(R.string.file_not_exist), ContentLibraryMain.this);
				 				Toast.makeText(ContentLibraryMain.this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
				 				Database dbObj = new Database(ContentLibraryMain.this);
					 			dbObj.open();
					 			dbObj.updateStatusContentLibrary(filename, "Download");	
					 			dbObj.close();
					 			ContentLibraryMain.this.onResume();
				 			}else{
				 				WriteLogToFile.writeCommunicationLog("Download And open file", ContentLibraryMain.this);
				 				Database dbObj = new Database(ContentLibraryMain.this);
				 				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContentLibraryMain.this);
				 				dbObj.open();
				 				dbObj.updateStatusContentLibrary(filename, "Download");	
				 				dbObj.close();
				 				String server1 = null;
				 				// The port depends on the company id: an empty id gives 10443, any
				 				// other gives 2221.
				 				if(( GeneralFunctions.getCompanyId(ContentLibraryMain.this).isEmpty()))
				 					server1 = "10443";
				 				else{
				 					server1 = "2221";
				 					}
				 		
				 				String serverType = preferences.getBoolean("isServerTypeHttps", false) ? "https://" : "http://";
				 				String url = "";
				 				if (commonGlobalVariables.isCloud(ContentLibraryMain.this)){
				 					url ="http://"+server+":"+server1+"/pub/" +GeneralFunctions.getCompanyId(ContentLibraryMain.this) +"/eScan/App/contentlibfiles/";
				 				}
				 				else{
				 					url = serverType +server+":"+server1+"/app/contentlibfiles/";
				 				}
				 				fileDownloader=new FileDownloader(ContentLibraryMain.this, filename);
				 				Log.e("Content Path ", " "+ url+filename);
				 				WriteLogToFile.write_general_log("Url Created " + url + filename, ContentLibraryMain.this);
				 				// The task receives the full URL, while its constructor was given
				 				// the encoded file name.
				 				fileDownloader.execute(new String[]{url+filename});
				 			}
				 			
				 		}
			 	          } 
			 	});
	 	      
	    	}
	    	else{
	    		Toast.makeText(ContentLibraryMain.this, R.string.no_sdcard_found, 0).show();

	    		ContentLibraryMain.this.finish();
	    	}
	    	
	    	
	    }
    	
	    @Override
       protected void onResume() {
    		super.onResume();
    		WriteLogToFile.writeCommunicationLog("on Resume", ContentLibraryMain.this);
    		 // Re-reads the database and replaces the adapter, so statuses written by the click
    		 // handler show in the list.
    		 ArrayList<HashMap<String, String>> arraylistOfFile = getArraylistOfFile();
 	         list=(ListView)findViewById(R.id.list123);      
 	         adapter=new LibraryAdapter(ContentLibraryMain.this, arraylistOfFile);        
 	         list.setAdapter(adapter); 
	    	
    	}
    
	      
	      public ArrayList<HashMap<String, String>> getArraylistOfFile(){
	    	
	    	  ArrayList<HashMap<String, String>> arraylistOfFile=new ArrayList<HashMap<String,String>>();
	    	  HashMap<String, String> map1;
	    	  WriteLogToFile.writeCommunicationLog("in getArraylistOfFile()", ContentLibraryMain.this);
	    	  Database dbObj = new Database(ContentLibraryMain.this);
	    	  dbObj.open();
	    	  Cursor c=dbObj.getContentLibraryCursor();
	    	  // The count is taken from the cursor before iterating; an empty cursor gives "0" and
	    	  // an empty list because moveToFirst returns false.
	    	  totalfile.setText(getString(R.string.total_files)+": "+String.valueOf(c.getCount()));
	    	  for(boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext())
	          {
	    		  map1 = new HashMap<String, String>();
	    		  map1.put(KEY_TITLE, c.getString(c.getColumnIndex("content_lib_name")));
	    		  map1.put(KEY_DATE, c.getString(c.getColumnIndex("content_lib_date")));
	    		  map1.put(KEY_SIZE, c.getString(c.getColumnIndex("content_lib_size")));
	    		  map1.put(KEY_ID, c.getString(c.getColumnIndex("_id")));
	    		  map1.put(KEY_STATUS,c.getString(c.getColumnIndex("content_lib_status")));
	    		  arraylistOfFile.add(map1); 
	    		  }
	    	  c.close();
	          dbObj.close();
	         
	    	return arraylistOfFile;
	    	  
	      }
	      
	      public void Refresh(){
	            // Restarts the activity with the same intent, so everything is rebuilt through
	            // onCreate.
	            finish();
	            startActivity(getIntent());
	      }
	      
	      
	    	public void OpenFile(String Filename)
	    	{

	    		String fileExt = null;
	    		try
	    		{

	    			// The extension is the text after the last dot, taken only when that dot is
	    			// not the first character; "noext" or ".hidden" leaves fileExt null, and the
	    			// MIME type is then null.
	    			int i = Filename.lastIndexOf('.');
	    			if(i>0){
	    				fileExt = Filename.substring(i+1);
	    			}

	    			// Names already encoded by the click handler contain no spaces and pass
	    			// through unchanged.
	    			Filename=Filename.replaceAll(" ", "%20");

	    			File file = new File(commonGlobalVariables.getDirectoryPath(ContentLibraryMain.this) + "/eScan/eScan Download/ContentLibrary/"+Filename);
	    			if (!isInsideLibraryFolder(file)) {
	    				WriteLogToFile.writeCommunicationLog("Invalid file name -"+Filename, ContentLibraryMain.this);
	    				return;
	    			}
	    			Intent myIntent = new Intent(Intent.ACTION_VIEW);
	    			// The authority must match a FileProvider declared for the app, otherwise
	    			// getUriForFile throws and the catch below shows the toast.
	    			Uri fileUri = FileProvider.getUriForFile(this,
	    					"com.syviNia.mdm.adp.provider", file);
	    			String type = fileExt == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt.toLowerCase());
	    			myIntent.setDataAndType(fileUri, type);
	    			// The read grant lets the receiving app open the content URI.
	    			myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    			startActivity(myIntent);
	    		}
	    		catch (Exception e) 
	    		{
	    			// Any failure, including no app to handle the intent, is reported with the
	    			// no-handler toast and logged.
	    			Log.e("Open FIle Exception ", e.getMessage());
	    			Toast.makeText(this, R.string.no_activity_found_to_handle_file,Toast.LENGTH_LONG).show();
	    			WriteLogToFile.writeCommunicationLog("Exception Open file -"+Filename+" "+e, ContentLibraryMain.this);
	    			e.printStackTrace();
	    		}
	    	}
	    	
	    	 @Override
	    	 public boolean onCreateOptionsMenu(Menu menu) {
	    	 	WriteLogToFile.write_general_log("ApplicationList- option create", ContentLibraryMain.this);
	    		 MenuInflater inflater = getMenuInflater();
	    	        inflater.inflate(R.menu.optioncontentlib, menu);
	    	        return true;
	    	 	
	    	 }
				@Override
				public boolean onOptionsItemSelected(MenuItem item) {
					WriteLogToFile.write_general_log("Content library- option item", ContentLibraryMain.this);
					int id=item.getItemId();
					// This menu id starts downloads of every file returned by
					// getfilesForDownloadCursor; any other item just returns true.
					if(id==R.id.deleteallddocuments){
					
						String url;
				        if (commonGlobalVariables.isCloud(ContentLibraryMain.this)){
				        	// Port 10443 is fixed here, unlike the tap handler, which picks the
				        	// port by company id.
				        	url= "http://"+server+":10443/pub/"+GeneralFunctions.getCompanyId(ContentLibraryMain.this)+"/eScan/App/contentlibfiles/";
				        }else{
				        	String serverType = PreferenceManager.getDefaultSharedPreferences(ContentLibraryMain.this).getBoolean("isServerTypeHttps", false) ? "https://" : "http://";
				        	url=serverType+server+":10443/app/contentlibfiles/";
				        }
						Database dbObj = new Database(ContentLibraryMain.this);
						dbObj.open();
					
						Cursor c = dbObj.getfilesForDownloadCursor();

						// The array is sized from the cursor count, so each row fills exactly one
						// slot.
						String[] files = new String[c.getCount()];
						int i = 0;
			    		for(boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext())
				        {
							files[i++] =  url +c.getString(c.getColumnIndex("content_lib_name"));
							
				        }
			    		c.close();
			    		dbObj.close();

						if (files.length != 0) {
							// "ALL" is passed in place of a single file name because several URLs
							// go to one run.
							fileDownloader = new FileDownloader(ContentLibraryMain.this, "ALL");
							fileDownloader.execute(files);
						} else {
							Toast.makeText(ContentLibraryMain.this, R.string.no_file_for_download, Toast.LENGTH_LONG).show();
						}
				
					
						
					}
					return true;
				}
	    	
	    	    /**
	    	     * Both paths are canonicalised, so ".." segments and symbolic links are resolved
	    	     * before the comparison. The trailing separator keeps a sibling such as
	    	     * ContentLibraryX from matching, and the folder itself does not match either. An
	    	     * IOException counts as outside.
	    	     */
	    	    private boolean isInsideLibraryFolder(File file) {
	    	        try {
	    	            File base = new File(commonGlobalVariables.getDirectoryPath(ContentLibraryMain.this) + "/eScan/eScan Download/ContentLibrary/").getCanonicalFile();
	    	            return file.getCanonicalPath().startsWith(base.getPath() + File.separator);
	    	        } catch (IOException e) {
	    	            return false;
	    	        }
	    	    }

	    	    public boolean isSDCardPresent() {

	    	        // Only MEDIA_MOUNTED counts as present; a read-only mount does not.
	    	        Boolean isSDPresent = Environment.getExternalStorageState().equals(
	    	                Environment.MEDIA_MOUNTED);

	    	        return isSDPresent;
	    	    }
	    
	
	
	
	
}
