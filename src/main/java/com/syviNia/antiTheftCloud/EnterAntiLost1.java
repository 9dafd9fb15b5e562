/*
 * Shows a secret-code lock screen while is_blocked is set in the default SharedPreferences.
 * onCreate exits at once when the flag is clear, and SubmitListener clears the flag when the typed
 * code matches the decoded stored code; both paths disable this activity's component. While shown,
 * the screen swallows every key and, on losing window focus, sends the user home and closes system
 * dialogs. An on-screen keypad edits etPassword through btnClicks, clearClick and a long-press
 * clear.
 */
package com.syviNia.antiTheftCloud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syviNia.help.MainHelp;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;
import com.syviNia.parental.ParentalService;

public class EnterAntiLost1 extends Activity {
	private EditText etPassword;
	private TextView tvError;
	private Button btnEnter;
	private LinearLayout layoutClear;
	public static final String KEY_IS_OPENED = "key_is_opened";
	String pwd;

	/**
	 * Compares the trimmed input with the stored cn_dsa value after EscanEncoder.androidDecode. On
	 * a match it clears is_blocked, disables this component with DONT_KILL_APP so the process
	 * keeps running, opens the home screen and finishes.
	 */
	View.OnClickListener SubmitListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(EnterAntiLost1.this);
			String mAppKey = EscanEncoder.androidDecode(pref.getString(
					"cn_dsa", null));
			if (etPassword.getText().toString().trim()
					.equals(mAppKey.trim())) {
				

				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("is_blocked", false);
				edit.commit();

				getPackageManager().setComponentEnabledSetting(
						new ComponentName(EnterAntiLost1.this,
								com.syviNia.antiTheftCloud.EnterAntiLost1.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			} else {
				// On a mismatch the error is shown and the field is emptied, so each attempt
				// starts from a blank code.
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(R.string.secret_Code_incorrect);
				etPassword.setText("");
			}

		}
	};

	
	/**
	 * Keypad handler: appends the tapped view's label and moves the cursor to the end, so the next
	 * clearClick deletes the last digit.
	 */
	public void btnClicks(View view)
	{
		TextView btnClick = (TextView)view;
		String strPwd = etPassword.getText().toString();
		strPwd+= btnClick.getText();
		etPassword.setText(strPwd);
		etPassword.setSelection(etPassword.getText().length());
	}
	
	public void btnMenuClick(View view)
	{
		openOptionsMenu();
	
	}	
	
	/**
	 * Returning false leaves the long press unconsumed, so the view may still handle it as a click
	 * afterward.
	 */
	private View.OnLongClickListener clearClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			etPassword.setText("");
			return false;
		}
	};
	
	/**
	 * Sends one DEL key-down event to the field, which removes the character before the cursor as
	 * a hardware backspace would.
	 */
	public void clearClick(View view)
	{
		KeyEvent keyEvent2 = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL);
		etPassword.dispatchKeyEvent(keyEvent2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);
		
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// When not blocked, the component is disabled and the activity finishes. finish() does not
		// end onCreate, so the view setup below still runs.
		if (pref.getBoolean("is_blocked", false) == false) {
			getPackageManager().setComponentEnabledSetting(
					new ComponentName(this,
							com.syviNia.antiTheftCloud.EnterAntiLost1.class),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

			Bundle extra = getIntent().getExtras();
			// Sets block_state and starts ParentalService only when this app is the default
			// launcher and the start was not marked is_sim_watch_block; a null extras bundle
			// counts as unmarked.
			if (Block.isMyLauncherDefault(this) && (extra == null || !extra.getBoolean("is_sim_watch_block"))) {
				SharedPreferences.Editor editor=pref.edit();
				editor.putBoolean("block_state", true);
				editor.commit();

				ContextCompat.startForegroundService(EnterAntiLost1.this,
						new Intent(EnterAntiLost1.this, ParentalService.class));
			}
			finish();

		}

		ImageView ivHelp = (ImageView) findViewById(R.id.ivHelp);
		ivHelp.setVisibility(View.GONE);
		etPassword = (EditText) findViewById(R.id.etPassword);
		tvError = (TextView) findViewById(R.id.tvSecretCodeError);
		btnEnter = (Button) findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(SubmitListener);

		
		etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		
		
		Button btnMenu =(Button)findViewById(R.id.btnClear1);		
			
		btnMenu.setOnLongClickListener(clearClickListener);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}

/**
 * Opens the bundled help page for this screen; btnMenuClick instead opens the options menu built
 * from menu_help.
 */
public void onHelpClick(View v)
{
	Intent i = new Intent(this, MainHelp.class);
	i.putExtra("raw_id", "file:///android_asset/help/block_app_website_login_help.html");
		startActivity(i);
	}


@Override
public boolean onOptionsItemSelected(MenuItem item) {
	
	// The help item opens the same help page as onHelpClick.
	if(item.getItemId()== R.id.icontext)
	{
		Intent i = new Intent(this, MainHelp.class);
		i.putExtra("raw_id", "file:///android_asset/help/block_app_website_login_help.html");
			startActivity(i);
		return true;
		}
		
	return super.onOptionsItemSelected(item);

   }


@Override
public void onWindowFocusChanged(boolean hasFocus) {


    super.onWindowFocusChanged(hasFocus);

    Log.d("Focus debug", "Focus changed !");

    // When focus goes to the notification shade or another window, the home intent is launched and
    // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast.
    if(!hasFocus)
    {
      Log.d("Focus debug", "Lost focus !");

      Intent closeDialog = new Intent(Intent.ACTION_MAIN);
			closeDialog.addCategory(Intent.CATEGORY_HOME);
			closeDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(closeDialog);

    
    // Collapse notification bar
    this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    }
}	


	/**
	 * The search check changes nothing: both branches return true, so no key press reaches the
	 * default Activity handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Swallow every key press
		if( (keyCode==KeyEvent.KEYCODE_SEARCH) )
		return true;
		else			
		return true ;

	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// Swallow every key release
		if( (keyCode==KeyEvent.KEYCODE_SEARCH)  )
		return true;
		else			
		return true ;

	}	
		
	
}
