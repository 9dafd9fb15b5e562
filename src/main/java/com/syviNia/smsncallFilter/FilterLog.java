/*
 * Shows the filter log as a list, one row per logged call or SMS with its time and a description
 * built from the number. onCreate opens a Database and hands its filter log cursor to the activity
 * and to a custom adapter, with a placeholder view shown while the list is empty. The options menu
 * opens a help screen or empties the log, after which the cursor is requeried so the list
 * refreshes. onDestroy closes the cursor and the database.
 */
package com.syviNia.smsncallFilter;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;

public class FilterLog extends ListActivity 
{
	Cursor cur;
	Database database;
	
	public void clearFilterTable()
	{
		WriteLogToFile.write_general_log("FilterLog- clear table", this);
		// A second Database instance does the delete; the field instance keeps backing cur, which
		// requery then reloads so the list, or its empty view, reflects the cleared table.
		Database database = new Database(FilterLog.this);
		database.open();
		
		database.deleteFilterLog();
		database.close();
		
		cur.requery();
	}
	
   @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	WriteLogToFile.write_general_log("FilterLog- create", this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smsncall_filter_log);
        
        database = new Database(FilterLog.this);
        database.open();
        
        cur = database.getFilterlogCursor();
        // Lets the activity deactivate and requery the cursor along with its own lifecycle.
        startManagingCursor(cur);
        
        customAdaptor cursor_adaptor = new customAdaptor(FilterLog.this, R.layout.smsncall_filter_log_listitem, cur, new String[]{"_number", "time", "filter_type"}, new int[]{R.id.txtTime,R.id.txtDescription});
        getListView().setEmptyView(findViewById(R.id.noLogItem));
        setListAdapter(cursor_adaptor);
    }
   
   /**
    * Fills each row itself: bindView does not call the superclass, so the from and to arrays
    * passed in do not decide what is shown.
    */
   public class customAdaptor extends SimpleCursorAdapter
	{  
		public customAdaptor(Context context, int layout, Cursor c, String[] from, int[] to) 
	   	{  
	   		super(context, layout, c, from, to);  
	   	}  
       
     	@Override
     	public void bindView(View view, Context context, Cursor cursor) 
     	{
     		WriteLogToFile.write_general_log("FilterLog- bind", context);
     		TextView t_time = (TextView) view.findViewById(R.id.txtTime);
        	TextView t_description = (TextView) view.findViewById(R.id.txtDescription);
        	
        	// The time is read as epoch milliseconds and shown as hour, minutes, AM/PM marker,
        	// weekday, month name, day and year.
        	long time_cursor = cursor.getLong(cursor.getColumnIndex("time"));
        	
        	t_time.setText(DateFormat.format("h:mmaa EEEE, MMMM dd, yyyy", time_cursor));
        	
        	int type = cursor.getInt(cursor.getColumnIndex("filter_type"));
        	
        	String number = cursor.getString(cursor.getColumnIndex("_number"));
        	
        	// filter type 1 is a call, anything else an sms
        	if(type == 1)
        	{
        		t_description.setText(String.format(getString(R.string.incoming_call_from_), number));
        	}else{
        		t_description.setText(String.format(getString(R.string.incoming_sms_from_), number));
        	}
       	}  
	}  
	
	@Override
	protected void onDestroy() 
	{
		WriteLogToFile.write_general_log("FilterLog- destroy", this);
		super.onDestroy();
		cur.close();
		database.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		WriteLogToFile.write_general_log("FilterLog- onoption create", this);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.filter_log_option_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		WriteLogToFile.write_general_log("FilterLog- option select", this);
		switch(item.getItemId())
		{
			case R.id.loghelp:
				Intent intent = new Intent(FilterLog.this, MainHelp.class);
				// The help activity gets, under the key raw_id, the raw resource id of the text to
				// show.
				intent.putExtra("raw_id", R.raw.call_sms_log_event_help);
				  
				startActivity(intent);
				
			break;
				
			case R.id.clearMenu:
				clearFilterTable();
			break;
				
			// Unknown items go to the superclass; handled items fall through to return true.
			default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
}
