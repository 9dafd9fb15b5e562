/*
 * Shows a full-width popup that plays an alarm sound at the music stream's maximum volume and
 * replays it until the user stops it. onCreate builds the popup from a shared layout, inflates the
 * scream layout into its middle panel and calls scream(). scream() starts the MediaPlayer, whose
 * completion listener restarts it while screamStatus stays true. The Stop button's listener
 * compares the typed text with a code decoded from default SharedPreferences; on a match it stops
 * playback, stores is__wifi_scream_enabled as true, cancels a notification and finishes.
 * stopScream() releases the player and finishes, and onCreate, onResume and onDestroy call it
 * depending on stored flags.
 */
package com.syviNia.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

public class WifiAlarm extends Activity {
	/**
	 * True while the alarm should keep looping; the completion listener in scream() checks it
	 * before each replay, and every stop path sets it false.
	 */
	boolean screamStatus;
	EditText etPassword;

	public static String IS_NOT_FROM_NOTIFICATION_ALAR = "is_from_wifi_alarm";

	TextView tvSecretCodeError;
	String password = "";
	Intent Activityintent;
	/**
	 * Created in scream(); stopScream() releases it and sets it to null, so a later call such as
	 * the one from onDestroy skips the release.
	 */
	private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activityintent = getIntent();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);

		// Set layout width and height
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		WriteLogToFile.writeCommunicationLog("Wifialaram Scream ", WifiAlarm.this);
		// Inflate the scream layout into the middle panel of the common popup
		LinearLayout _parentLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sream_layout, _parentLayout);

		// Set CancelButoon
		Button btnCancelCommon = (Button) findViewById(R.id.btnCancelCommon);
		btnCancelCommon.setText(R.string.stop_screaming);
		btnCancelCommon.setOnClickListener(cancleListener);

		// set Button close Button and Ok Button invisible
		Button btnCloseCommon = (Button) findViewById(R.id.btnCloseCommon);
		btnCloseCommon.setVisibility(View.GONE);

		Button btnOkCommon = (Button) findViewById(R.id.btnOkCommon);
		btnOkCommon.setVisibility(View.GONE);

		// set popup title text
		TextView tvCommonTitle = (TextView) findViewById(R.id.commonTitleId);
		tvCommonTitle.setText(R.string.screaming_alarm);

		TextView tvScreamMessage = (TextView) findViewById(R.id.tvScreamMessage);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The decoded value under key cn_dsa is used here only to choose which controls the popup
		// shows.
		String secretCode = EscanEncoder.androidDecode(preferences.getString("cn_dsa", null));

		// When the decoded value equals this fixed literal, the code field and its label are
		// hidden and the message tells the user to press Stop; the click listener applies the same
		// test and stops without reading the field.
		if (secretCode.equals("ALPHAMARTESCAN")) {
			EditText etPassword_scream = (EditText) findViewById(R.id.etPassword_scream);
			TextView tvScreamMessage1 = (TextView) findViewById(R.id.tvScreamMessage);

			TextView title = (TextView) findViewById(R.id.tvSecretCode);
			title.setVisibility(View.GONE);
			etPassword_scream.setVisibility(View.GONE);
			String msg = "Please Click on Stop Scream button to stop alarm.";
			tvScreamMessage1.setText(msg);
		}

		// Wifibroadcast sets is__wifi_scream_enabled to false before launching this activity and
		// the Stop listener sets it true, so a launch after the alarm was already stopped starts
		// the sound and then tears it down and finishes at once.
		scream();// Scream Method
		if (preferences.getBoolean("is__wifi_scream_enabled", false)) {
			stopScream();
		}

	}

	@Override
	protected void onDestroy() {
		// Leaving the activity by any path releases the player if it is still held, which silences
		// the alarm.
		stopScream();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// When ClearWifiNotification is true, returning to this activity stops the alarm and
		// closes the popup.
		boolean clearWifiNotification = pref.getBoolean(
				"ClearWifiNotification", false);
		if (clearWifiNotification) {
			stopScream();
		}

		super.onResume();
	}

	/**
	 * 
	 * Stop Screaming Alarm
	 * 
	 */
	public void stopScream() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);


		// Clearing screamStatus keeps the completion listener from replaying the sound.
		screamStatus = false;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			// release frees the player; setting the field to null makes later calls skip this
			// block.
			mediaPlayer.release();
			mediaPlayer = null;
		}

		WriteLogToFile.writeCommunicationLog("Wifialaram Scream stoped ", WifiAlarm.this);
		// Every call closes the activity, so a call from onCreate or onResume ends the popup.
		WifiAlarm.this.finish();
	}

	private View.OnClickListener cancleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The field and error views belong to the inflated scream layout and are looked up
			// again on each click.
			etPassword = (EditText) findViewById(R.id.etPassword_scream);
			tvSecretCodeError = (TextView) findViewById(R.id.tvSecretCodeError_scream);
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(WifiAlarm.this);
			String secretCode = EscanEncoder.androidDecode(preferences.getString(
					"cn_dsa", null));

			secretCode = EscanEncoder.androidDecode(preferences.getString("cn_dsa", null));

			// With the fixed literal, stopping needs no entry in the code field.
			if (secretCode.equals("ALPHAMARTESCAN")) {
				WriteLogToFile.write_general_log("ScreamActivity --> mediaplayer stopped ", WifiAlarm.this);
				WifiAlarm.this.screamStatus = false;
				mediaPlayer.stop();
				preferences = PreferenceManager.getDefaultSharedPreferences(WifiAlarm.this);
				// Stored true so a later launch of this activity stops itself at once in onCreate;
				// Wifibroadcast resets it to false before the next alarm.
				preferences.edit().putBoolean("is__wifi_scream_enabled", true).commit();
				commonGlobalVariables.cancelNotification(WifiAlarm.this, 5);
				finish();
				return;
			}

			// Both sides are trimmed, so surrounding spaces do not matter; for example a typed "
			// 1234 " matches a stored "1234".
			if (etPassword.getText().toString().trim()
					.equals(secretCode.trim())) {
				WriteLogToFile.write_general_log("ScreamActivity --> mediaplayer stopped ", WifiAlarm.this);
				WifiAlarm.this.screamStatus = false;
				mediaPlayer.stop();
				preferences = PreferenceManager.getDefaultSharedPreferences(WifiAlarm.this);
				preferences.edit().putBoolean("is__wifi_scream_enabled", true).commit();
				commonGlobalVariables.cancelNotification(WifiAlarm.this, 5);
				finish();

			} else {
				// On a mismatch the error text is shown and the field cleared, while the alarm
				// keeps playing.
				tvSecretCodeError.setVisibility(View.VISIBLE);
				tvSecretCodeError.setText(getResources().getString(R.string.secret_Code_incorrect));
				etPassword.setText("");
			}

		}
	};
	

	public void scream() {
		WriteLogToFile.writeCommunicationLog("Wifialaram Scream started ", WifiAlarm.this);
		final AudioManager audioManager = (AudioManager) getApplication().getSystemService(
				Context.AUDIO_SERVICE);
		// The music stream is set to its device-specific maximum index, so the alarm plays at full
		// volume whatever the user's setting.
		final int streamMaxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				streamMaxVolume, 0);
		// While this activity is in front, the hardware volume keys adjust the music stream.
		WifiAlarm.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mediaPlayer = MediaPlayer.create(WifiAlarm.this, R.raw.wifialram);
		mediaPlayer.setVolume(streamMaxVolume, streamMaxVolume);
		// Replay the alarm at full volume until screaming is stopped
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The stream volume is forced back to maximum before each replay, so lowering it
				// during one pass lasts only until that pass ends.
				if (WifiAlarm.this.screamStatus) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							streamMaxVolume, 0);
					mediaPlayer
							.setVolume(streamMaxVolume, streamMaxVolume);
					mp.start();
				}
			}
		});
		// Set before start, so the first completion already sees true and replays.
		screamStatus = true;
		mediaPlayer.start();
		
	}

	@Override
	public void onBackPressed() {
		// Back press is ignored
	}

}
