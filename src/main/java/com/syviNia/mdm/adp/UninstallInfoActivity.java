/*
 * Shows uninstall information in the shared popup layout: activity_uninstall_info is inflated into
 * its middle container and the title is set to the uninstall string. Cancel and Close are hidden,
 * so OK, which finishes the activity, is the only button.
 */
package com.syviNia.mdm.adp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UninstallInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		// The window takes the full screen width but only the height of its content, which gives
		// the popup look.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);	
		LinearLayout mainLayout =(LinearLayout)findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing mainLayout as the root attaches the inflated view to it directly.
		inflater.inflate(R.layout.activity_uninstall_info, mainLayout);
		TextView heading =(TextView)findViewById(R.id.commonTitleId); 
		heading.setText(R.string.uninstall);
		Button cancle =(Button)findViewById(R.id.btnCancelCommon);
		cancle.setVisibility(View.GONE);
		Button close =(Button)findViewById(R.id.btnCloseCommon);
		close.setVisibility(View.GONE);
		Button ok =(Button)findViewById(R.id.btnOkCommon);
		ok.setOnClickListener(clickListener);
		

	}
	private View.OnClickListener clickListener =new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
			
		}
	};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_uninstall_info, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

}
