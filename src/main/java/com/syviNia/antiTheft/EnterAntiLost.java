/*
 * Lock screen that holds the device until the stored secret code is entered. If "is_blocked" is
 * not set, onCreate disables this component. When Block.isMyLauncherDefault is true, it records
 * either "block_state" or "block_state_sim_watch", depending on the "is_sim_watch_block" extra,
 * and then finishes. While blocked, keypad buttons build the code, and Enter compares it with the
 * decoded "cn_dsa" preference. A match clears "is_blocked", stores the current subscriber ID,
 * disables the component and opens the home screen. Key events are consumed, and losing window
 * focus sends the home intent and closes system dialogs.
 */
package com.syviNia.antiTheft;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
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

import com.syviNia.help.MainHelp;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

public class EnterAntiLost extends Activity {
	public static final String KEY_IS_OPENED = "key_is_opened";

	private LinearLayout layoutClear;
	private TextView tvError;
	private Button btnEnter;
	private EditText etPassword;
	String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);
		Log.v("enter anti lost", "inside 4");
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// finish() does not end onCreate, so the view setup below still runs before the activity
		// closes.
		if (!pref.getBoolean("is_blocked", false)) {
			Log.v("enter anti lost", "inside 9");
			PackageManager p = getPackageManager();
			// DONT_KILL_APP keeps the app's process alive while the component state changes.
			p.setComponentEnabledSetting(new ComponentName(this, EnterAntiLost.class),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			Log.v("enter anti lost", "inside 5");
			final Bundle bundle = getIntent().getExtras();
			if (Block.isMyLauncherDefault(this)) {
				// A missing bundle or a false or absent extra records the ordinary block state.
				// Only an explicit sim-watch start records "block_state_sim_watch".
				if (bundle == null || !bundle.getBoolean("is_sim_watch_block")) {
					Log.v("enter anti lost", "inside 6");
					final SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("block_state", true);
					editor.commit();
				} else {
					Log.v("enter anti lost", "inside 7");
					final SharedPreferences.Editor editor = pref.edit();

					editor.putBoolean("block_state_sim_watch", true);
					editor.commit();
				}
			}
			Log.v("enter anti lost", "inside 8");
			finish();
		}
		Log.v("enter anti lost", "inside 10");
		ImageView ivHelp = (ImageView) findViewById(R.id.ivHelp);
		// The help icon is hidden; help stays reachable through the options menu.
		ivHelp.setVisibility(View.GONE);
		etPassword = (EditText) findViewById(R.id.etPassword);
		tvError = (TextView) findViewById(R.id.tvSecretCodeError);
		btnEnter = (Button) findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(SubmitListener);
		etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		final Button btnClear1 = (Button) findViewById(R.id.btnClear1);
		btnClear1.setOnLongClickListener(clearClickListener);
		Log.v("enter anti lost", "inside 11");

	}

	View.OnClickListener SubmitListener = new View.OnClickListener() {
		public void onClick(View v) {


			Log.v("enter anti lost", "inside 1");
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EnterAntiLost.this);
			String pass;
			pass = pref.getString("cn_dsa", null);
			// The code is stored encoded, so it is decoded before comparing.
			pass = EscanEncoder.androidDecode(pass);
			// Both sides are trimmed, so leading or trailing spaces in the entry or the stored
			// code do not matter.
			if (etPassword.getText().toString().trim().equals(pass.trim())) {
				Log.v("enter anti lost", "inside 2");
				// unlocking..

				final SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("is_blocked", false);
				TelephonyManager manager = (TelephonyManager) getSystemService(EnterAntiLost.this.TELEPHONY_SERVICE);
				// Stores the subscriber ID of the SIM present at unlock time under "sim_number".
				String simNumber = manager.getSubscriberId();
				editor.putString("sim_number", simNumber);
				editor.commit();

				PackageManager p = getPackageManager();
				// Disables this component again now that the device is unlocked.
				p.setComponentEnabledSetting(new ComponentName(EnterAntiLost.this, EnterAntiLost.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				Log.v("enter anti lost", "inside 12");
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else {
				Log.v("enter anti lost", "inside 3");
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(R.string.secret_Code_incorrect);
				// A wrong attempt clears the entry, so the next attempt starts from empty.
				etPassword.setText("");

			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// consume all keys on this activity
		return true;
	}

	/**
	 * Because both key callbacks return true, Back never reaches the default handling and cannot
	 * close the lock screen.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// consume all keys on this activity
		return true;
	}

	private View.OnLongClickListener clearClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			etPassword.setText("");
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.icontext:
			Intent intentMainHelp = new Intent(this, MainHelp.class);
			intentMainHelp.putExtra("raw_id",
					R.raw.block_app_website_login_help);
			startActivity(intentMainHelp);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Keypad handler: appends the pressed button's label and moves the cursor to the end. For
	 * example, "12" plus "3" gives "123".
	 */
	public void btnClicks(View v) {
		String temp = etPassword.getText().toString()
				+ ((TextView) v).getText();
		etPassword.setText(temp);
		etPassword.setSelection(etPassword.getText().length());
	}

	/**
	 * Dispatches straight to the EditText, bypassing this activity's key consumption, so one
	 * character before the cursor is deleted.
	 */
	public void clearClick(View v) {
		etPassword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d("Focus debug", "Focus changed !");

		// Losing focus, for example to a pulled-down shade, starts the home intent and broadcasts
		// a request to close system dialogs.
		if(!hasFocus) {
			Log.d("Focus debug", "Lost focus !");
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	}

	public void onHelpClick(View v) {
		Intent intentMainHelp = new Intent(this, MainHelp.class);
		intentMainHelp.putExtra("raw_id", R.raw.block_app_website_login_help);
		startActivity(intentMainHelp);
	}

	/**
	 * Opens the options menu, whose only item leads to help.
	 */
	public void btnMenuClick(View v) {
		openOptionsMenu();
	}
}
