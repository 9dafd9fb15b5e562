package com.syviNia.additional;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.antivirus.InternetConnectionPopUp;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a list of key/value rows about this device from the configured server and shows one row
 * per entry. onStart checks for a network: with one it starts an HTTP GET behind a progress
 * dialog, without one it opens a popup. The response is parsed as JSON into rows. Any popup opened
 * here is started with request 10021, and its result closes this activity, so errors end the
 * screen.
 */
public class AdditionalInformationActivity extends Activity {

	/**
	 * This container holds the data rows, and showData rebuilds it from scratch.
	 */
	LinearLayout linearLayoutMain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_additional_information);
		linearLayoutMain=(LinearLayout)findViewById(R.id.ll_data);
	}

		@Override
		protected void onStart()
		{
			super.onStart();
			// onStart runs each time the activity becomes visible, so coming back to it fetches
			// and rebuilds the list again.
			if (isNetworkConnected())
			{
				getData();
			}
			else
			{
				openDialog();
			}
		}

		private void openDialog()
		{
			Intent dialogIntent = new Intent(this,InternetConnectionPopUp.class);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 10021 ties the popup to onActivityResult, which finishes this activity
			// whatever the result code is.
			startActivityForResult(dialogIntent, 10021);
		}
		
		private void openDialog(String mess)
		{
			Intent dialogIntent = new Intent(this,InternetConnectionPopUp.class);
			// The message is passed in the "message" extra; the no-argument variant leaves it out.
			dialogIntent.putExtra("message", mess);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(dialogIntent, 10021);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(requestCode==10021)
			{
				finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		private boolean isNetworkConnected() 
		{
		    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    // This only checks that an active network exists; it neither tests isConnected nor
		    // contacts the server.
		    return cm.getActiveNetworkInfo() != null;
		}
		
		void getData()
		{
			final ProgressDialog dialog=new ProgressDialog(this,R.style.customDialog);
			dialog.setMessage("Please wait ...");
			dialog.show();
			String url=getURL(this);
			AsyncHttpClient ahc=new AsyncHttpClient();
			// Results arrive later through callbacks. onFinish follows both success and failure,
			// so the progress dialog is dismissed on either path.
			ahc.get(url, new AsyncHttpResponseHandler()
			{
				@Override
		        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
				{
					// The body bytes are decoded with the platform default charset.
					showData(new String(responseBody));
		        }
				@Override
		        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) 
				{
					// A "Not Found" error is shown as a fixed no-response message, and any other
					// message is shown as is. The raw message is also written to the general log.
					if("Not Found".equalsIgnoreCase(error.getMessage()))
					{
						openDialog("No response from server");
					}
					else
					{
						openDialog(error.getMessage());
					}
					WriteLogToFile.write_general_log(error.getMessage(), AdditionalInformationActivity.this);
		        }

				@Override
				public void onStart() 
				{
					super.onStart();
				}

				@Override
				public void onCancel() 
				{
					super.onCancel();
				}

				@Override
				public void onFinish() 
				{
					super.onFinish();
					dialog.dismiss();
				}
				
				
			});
		}
		
		void showData(String data)
		{
			// Clearing first keeps rows from piling up when the data is fetched again.
			linearLayoutMain.removeAllViews();
			try 
			{
				JSONObject jobj=new JSONObject(data);
				Log.e("JSON ", jobj.toString());
				// The expected shape is an object whose "info" array holds objects with "key" and
				// a capitalized "Value". A missing field throws JSONException, which keeps the
				// rows already added and opens the popup that closes the screen.
				JSONArray infoList=jobj.getJSONArray("info");
				for(int i=0;i<infoList.length();i++)
				{
					JSONObject jobj1=infoList.getJSONObject(i);
					// Inflating with the parent but without attaching takes layout params from the
					// container; the row is then added explicitly.
					View view=LayoutInflater.from(this).inflate(R.layout.additional_item, linearLayoutMain, false);
					TextView heading=(TextView)view.findViewById(R.id.title);
					TextView stringValue=(TextView)view.findViewById(R.id.values);
					heading.setText(jobj1.getString("key"));
					stringValue.setText(jobj1.getString("Value"));
					linearLayoutMain.addView(view);
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				openDialog("Invalid server response");
				WriteLogToFile.write_general_log(e.getMessage(), this);
				Log.e("json Exception ", e.getMessage());
			}
		}
		
		public static String getURL(Context context)
		{
			SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
			String serverIP;
			commonGlobalVariables.CheckServerCoonection(context);
			// Defaults of "1111" and 1111 apply when no server is stored. For example, host h,
			// port 8080 and number 123 give h:8080/getDeviceinfo?mobileNumber=123 after the http
			// scheme.
			serverIP=preferences.getString("server_name", "1111");
			int serverPort=preferences.getInt("server_port", 1111);
			String userMobile=preferences.getString("user_mobile_number", "UNKNOWN");
			String url="http://"+serverIP+":"+String.valueOf(serverPort)+"/getDeviceinfo?mobileNumber="+userMobile;
			return url;
		}
		
}
