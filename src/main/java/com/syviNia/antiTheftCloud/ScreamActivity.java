/*
 * Shows a popup that plays a looping siren at full music-stream volume until the user stops it.
 * onCreate builds the popup from the shared layout, and scream starts a MediaPlayer whose
 * completion listener restarts playback while screamStatus is true. The stop button compares the
 * entered code with the decoded "cn_dsa" preference, or skips the check for one fixed decoded
 * value. On success it clears screamStatus, stops playback, sets "is_scream_enabled" to false and
 * finishes; onDestroy releases the player.
 */
package com.syviNia.antiTheftCloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

public class ScreamActivity extends Activity {
    EditText etPassword;
    TextView tvSecretCodeError;
    String password = "";
    private MediaPlayer mediaPlayer;
    /**
     * True while the siren should keep looping. It is cleared before stopping or releasing the
     * player so the completion listener does not restart it.
     */
    boolean screamStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.comon_pupup);
        getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View addView = inflater.inflate(R.layout.sream_layout, linearLayout);
        Button btnCancle = (Button) findViewById(R.id.btnCancelCommon);
        // The Cancel button is relabelled as the stop button and is the only visible button, since
        // Close and OK are hidden below.
        btnCancle.setText(R.string.stop_screaming);
        btnCancle.setOnClickListener(cancleListener);
        Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
        Button btnOk = (Button) findViewById(R.id.btnOkCommon);
        btnClose.setVisibility(View.GONE);
        btnOk.setVisibility(View.GONE);

        TextView tvTitle = (TextView) findViewById(R.id.commonTitleId);
        tvTitle.setText(R.string.screaming_alarm);

        TextView screamMessage = (TextView) findViewById(R.id.tvScreamMessage);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String encodedCode = sharedPreferences.getString("cn_dsa", null);
        String decodedCode = EscanEncoder.androidDecode(encodedCode);
        // When the decoded code equals this fixed value, the code entry and its label are hidden
        // and the message tells the user to just press stop.
        if (decodedCode.equals("ALPHAMARTESCAN")) {
            EditText etPasswordScream = (EditText) findViewById(R.id.etPassword_scream);
            TextView tvMessage = (TextView) findViewById(R.id.tvScreamMessage);
            TextView t = (TextView) findViewById(R.id.tvSecretCode);
            t.setVisibility(View.GONE);
            etPasswordScream.setVisibility(View.GONE);
            tvMessage.setText(R.string.please_click_on_stop_scream_button_to_stop_alarm_);
        }


        scream();
    }

    private void scream() {
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // originalVolume holds the stream's maximum, not its previous level, so the music stream
        // is forced to full volume and this class never restores it.
        final int originalVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mediaPlayer = MediaPlayer.create(this, R.raw.police_siren);
        mediaPlayer.setVolume((float) originalVolume, (float) originalVolume);
        // Each time playback completes, the stream is raised to maximum again and playback
        // restarts, so lowering the volume lasts only until the next loop.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (screamStatus) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                    mediaPlayer.setVolume((float) originalVolume, (float) originalVolume);
                    mp.start();
                }


            }
        });
        screamStatus = true;
        mediaPlayer.start();
    }


    @Override
    public void onBackPressed() {

        // Back is swallowed, so the alarm can only be dismissed through the stop button.
        return;
    }

    @Override
    protected void onDestroy() {
        // Cleared first so a pending completion cannot restart a player that is about to be
        // released.
        screamStatus = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /*
     * Invoked when the user clicks the cancel button on the pop up; stops the
     * alarm once the secret code matches.
     */
    private View.OnClickListener cancleListener = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {

            // The views are looked up again on each click; they come from the inflated scream
            // layout.
            etPassword = (EditText) findViewById(R.id.etPassword_scream);
            tvSecretCodeError = (TextView) findViewById(R.id.tvSecretCodeError_scream);
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(ScreamActivity.this);
            String secret_code = sharedPreferences.getString(
                    "cn_dsa", null);
            // The stored code is read from "cn_dsa" and decoded for comparison with the entry.
            String decodedSecretCode = EscanEncoder
                    .androidDecode(secret_code);
            String encodedCode = sharedPreferences.getString("cn_dsa", null);
            String decodedCode = EscanEncoder.androidDecode(encodedCode);
            // With the bypass code, the alarm stops and the activity finishes without checking the
            // entered code.
            if (decodedCode.equals("ALPHAMARTESCAN")) {
                WriteLogToFile.write_general_log("ScreamActivity --> mediaplayer stopped ",ScreamActivity.this);
                screamStatus = false;
                mediaPlayer.stop();
                // done scream
                SharedPreferences.Editor editor = sharedPreferences
                        .edit();
                editor.putBoolean(
                        "is_scream_enabled",
                        false);
                editor.commit();
                finish();
                return;
            }
            // Both sides are trimmed, so a stored code "1234" matches an entry of " 1234 ". A
            // mismatch shows the error text and clears the field for another try.
            if (etPassword
                    .getText()
                    .toString()
                    .trim()
                    .equals(decodedSecretCode
                            .trim())) {
                // here stop the screaming
                WriteLogToFile.write_general_log("ScreamActivity --> mediaplayer stopped ",ScreamActivity.this);
                screamStatus = false;
                mediaPlayer.stop();
                // done scream
                SharedPreferences.Editor editor = sharedPreferences
                        .edit();
                // Clearing "is_scream_enabled" records that the alarm was stopped. commit writes
                // synchronously before finish.
                editor.putBoolean(
                        "is_scream_enabled",
                        false);
                editor.commit();
                finish();
            } else {
                tvSecretCodeError.setVisibility(View.VISIBLE);
                tvSecretCodeError.setText(getResources().getString(R.string.secret_Code_incorrect));
                etPassword.setText("");

            }
        }
    };

}
