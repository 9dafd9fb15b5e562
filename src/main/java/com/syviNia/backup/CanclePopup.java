/*
 * Shows a title-less window sized to full width and content height, which the backup threads open
 * after a stop is confirmed; cancle_click takes the View parameter an XML click handler needs and
 * closes the window.
 */
package com.syviNia.backup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syviNia.mdm.adp.R;

public class CanclePopup extends Activity {
	Button cancle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_cancle_popup);
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		cancle = (Button) findViewById(R.id.btnOkCommoncancle);
	

	}

	public void cancle_click(View v) {
		finish();

	}

}
