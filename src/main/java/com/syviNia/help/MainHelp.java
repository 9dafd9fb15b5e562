/*
 * Shows a raw HTML resource in a WebView: the resource id arrives as an intent extra, the text is
 * read on a worker thread, then handed to the UI thread to load, and the progress layout is
 * swapped for the page once loading finishes.
 */
package com.syviNia.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainHelp extends Activity 
{
	public static final String RAW_ID = "raw_id";
	private WebView mainHelpWebView;
	private LinearLayout llProgressBar;

	private String HTMLData;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		WriteLogToFile.write_general_log("MainHelp - Help called", this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_help_layout);

		llProgressBar = (LinearLayout) findViewById(R.id.llProgressBar);
		mainHelpWebView = (WebView) findViewById(R.id.helpWebView);

		mainHelpWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				mainHelpWebView.setVisibility(View.VISIBLE);
				llProgressBar.setVisibility(View.GONE);
			}
			
		});
		
		Thread thread = new Thread(runnable);
		thread.start();
	}

	Runnable runnable  = new Runnable() 
	{
		
		@Override
		public void run() {

			// A missing RAW_ID extra gives 0, which openRawResource cannot resolve.
			HTMLData = readTextFromResource(getIntent().getIntExtra(RAW_ID, 0));
			runOnUiThread(runOnUIThread);
		}
	};
	
	Runnable runOnUIThread = new Runnable() 
	{
		
		@Override
		public void run() {
			mainHelpWebView.loadDataWithBaseURL(null, HTMLData , "text/html", "utf-8", null);
		}
	};
	
	/**
	 * Copies one byte at a time until read returns -1; after an IOException the bytes read so far
	 * are still returned, decoded with the platform default charset.
	 */
	private String readTextFromResource(int resourceID) 
	{
		InputStream raw = getResources().openRawResource(resourceID);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		int i;
		try {
			i = raw.read();
			while (i != -1) {
				stream.write(i);
				i = raw.read();
			}
			raw.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		 String s = stream.toString();
		 return s;
	}
}
