/*
 * Lists the device call log, newest first, so the user can pick a number; tapping a row returns
 * that number to the calling activity and closes this one. When the log is empty, only a
 * placeholder text is shown and no adapter is set. Each row shows the cached name, the number, a
 * date and an icon for the call type. A view binder handles the date and type columns, and the
 * default binding fills the rest.
 */
package com.syviNia.smsncallFilter;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

import java.util.Date;

public class LogPicker extends ListActivity
{
	TextView tvNoLog, tvHead, tvSubHead;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	WriteLogToFile.write_general_log("LogPicker- create", this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_list_layout);
        
        TextView tv = (TextView)findViewById(R.id.tvPickerHead);
        tv.setText(R.string.log_picker);
        
        tvNoLog = (TextView)findViewById(R.id.tvNoLog);
        tvHead = (TextView)findViewById(R.id.tvHead);
        tvSubHead = (TextView)findViewById(R.id.tvSubHead);
        
        tvHead.setText(R.string.adding_number_from_log);
        tvSubHead.setText(R.string.select_subscriber_to_add_the_number);
        
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here;
        // DATE descending puts the latest call first.
        Cursor cursor =  managedQuery(
        		CallLog.Calls.CONTENT_URI, 
                new String[] {BaseColumns._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER ,CallLog.Calls.TYPE, CallLog.Calls.DATE},
                null,null, CallLog.Calls.DATE+" DESC");
        
        if (cursor.getCount()==0)
        {
        	tvNoLog.setVisibility(View.VISIBLE);
        }
        else
        {
        	tvNoLog.setVisibility(View.GONE);
			
	        SimpleCursorAdapter myAdapter = new SimpleCursorAdapter(this, 
	                R.layout.call_log_row_view,
	                cursor,
	                new String[] {CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, 
	                CallLog.Calls.DATE, CallLog.Calls.TYPE}, 
	                new int[] {R.id.textName, R.id.textNumber, R.id.textDate, R.id.callImage});
	
	        myAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() 
	        {
	        	public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) 
	        	{
	        		WriteLogToFile.write_general_log("LogPicker- setvalue", LogPicker.this);
	        		
	        		// Get the icon for Incomming, Outgoing and Missed 
	        		if ( aColumnIndex == aCursor.getColumnIndex(CallLog.Calls.TYPE) ) 
	        		{
	        			// -1 marks a type with no icon; 1, 2 and 3 are the platform's incoming,
	        			// outgoing and missed call types, and 3 gets the call_divert drawable.
	        			int typeDrawable = -1;
	                           switch(aCursor.getInt(aColumnIndex)) {
	                        	   
	                               case 1:
	                                      typeDrawable = R.drawable.call_in;
	                                      break;
	                               case 2:
	                                      typeDrawable = R.drawable.call_out;
	                                      break;
	                               case 3:
	                                      typeDrawable = R.drawable.call_divert;
	                                      break;
	                           }
	                           ImageView iv = (ImageView)aView;
	                           // Any other type leaves the image unchanged, yet true is still
	                           // returned so the adapter does not apply its own image binding to
	                           // the type number.
	                           if (typeDrawable != -1)
	                           {
	                        	   iv.setImageResource(typeDrawable);
	                           }
	                           return true;
	                       } 
	        		  //using this part so as to fill up the date properly
	        		  else if(aColumnIndex == aCursor.getColumnIndex(CallLog.Calls.DATE)) 
	        		  {
	        			  // Add format hours and minutes
	        			  TextView tv = (TextView)aView;
	        			  long aDate = aCursor.getLong(aColumnIndex);
	        			  Date currentDateTime = new Date();
	        			  // formatSameDayTime shows only the time when the call falls on today's
	        			  // date and the date otherwise; a call this morning shows its time, one
	        			  // from last week its date.
	        			  CharSequence formattedDate = DateUtils.formatSameDayTime(aDate, currentDateTime.getTime(),
	        					  java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM);
	        			  tv.setText(formattedDate);
	        			  
	        			  return true;
	                       } else {
	                           // Returning false lets SimpleCursorAdapter bind the name and number
	                           // columns as plain text.
	                           return false;
	                       }
	                   }
	               });
	
	        setListAdapter(myAdapter);
	        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long poasition) 
				{
					WriteLogToFile.write_general_log("LogPicker- item click", LogPicker.this);
					
					// The number comes from the row's displayed text rather than the cursor, and
					// goes back as a CharSequence under the key number with RESULT_OK, which a
					// caller that started this activity for a result receives in onActivityResult.
					TextView txtView = (TextView) view.findViewById(R.id.textNumber);
					CharSequence text = txtView.getText();
					
					Intent Result = new Intent();
					Result.putExtra("number", text);
					setResult(Activity.RESULT_OK, Result);
					finish();
				}
			});
        }
    }
}
