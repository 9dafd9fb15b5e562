/*
 * Lists messages from the system SMS provider so the user can pick a sender address; tapping a row
 * returns that address as the number extra and finishes. If the query returns null or no rows,
 * only the placeholder text shows. Rows reuse the call log row layout, so each column lands in a
 * view whose id names a different field.
 */
package com.syviNia.smsncallFilter;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

import java.util.Date;

public class SMSPicker extends ListActivity
{
	TextView tvNoLog, tvHead, tvSubHead;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_list_layout);
        
        TextView tv = (TextView)findViewById(R.id.tvPickerHead);
        tv.setText(R.string.sms_picker);
        
        tvNoLog = (TextView)findViewById(R.id.tvNoLog);
        tvHead = (TextView)findViewById(R.id.tvHead);
        tvSubHead = (TextView)findViewById(R.id.tvSubHead);
        
        tvHead.setText(R.string.adding_number_from_list_of_messages);
        tvSubHead.setText(R.string.select_an_SMS_from_subscriber_to_add);
        
        final Intent Result = new Intent();
        
        final ListView lstSMS = (ListView) findViewById(android.R.id.list);
        
		Uri uri = Uri.parse("content://sms/");
		// No sort order is passed, so rows come in the provider's default order; a null cursor is
		// handled below and is never managed.
		final Cursor cursor = getContentResolver().query(uri, new String[] { "_id", "body", "address" , "date" }, null, null, null);
		if (cursor != null)
			startManagingCursor(cursor);
		
		if (cursor == null || cursor.getCount()==0)
		{
	        	tvNoLog.setVisibility(View.VISIBLE);
		}
		else
		{
			tvNoLog.setVisibility(View.GONE);
			
			String[] columns = new String[] { "body", "address" , "date"  };
			// Columns map by position: body to textNumber, address to textDate, and date to
			// textName.
			int[] to = new int[] { R.id.textNumber, R.id.textDate, R.id.textName };
			
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.call_log_row_view, cursor, columns, to);
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
	            @Override
	            public boolean setViewValue(View view, Cursor cursor, int columnIndex)
	            {
	            	if (columnIndex == cursor.getColumnIndex("date") )
	                {
	            	  // The view passed for the date column is textName itself, and findViewById
	            	  // returns a view when its own id matches.
	            	  TextView textsms = (TextView) view.findViewById(R.id.textName);
	            	  long aDate = cursor.getLong(columnIndex);
	        		  Date currentDateTime = new Date();
	        		  CharSequence formattedDate = DateUtils.formatSameDayTime(aDate, currentDateTime.getTime(),
	        				  java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM);
	        		  textsms.setText(formattedDate);
	                  return true;
	                }
	                return false;
	            }
	        });
			//call backs
			setListAdapter(adapter);
			lstSMS.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
				{
				
					Uri smsMsgUri = Uri.withAppendedPath(Uri.parse("content://sms/"), String.valueOf(id));
	        		// textDate holds the address column, so the sender address is what goes back
	        		// as number.
	        		TextView txt = (TextView) view.findViewById(R.id.textDate);
	        		Result.putExtra("number", txt.getText());
	            	setResult(Activity.RESULT_OK, Result);
	            	finish();
				}
			});
		}
    }    
}
