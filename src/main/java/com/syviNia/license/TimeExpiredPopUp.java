/*
 * Shows the outcome of a registration or licence check in the common popup, chosen by the integer
 * REMAINING_STATUS extra of the starting intent. Status -1 turns a server error string into a
 * message by matching known codes as substrings. Statuses 3000 to 3002 cover trial states and 4000
 * to 4002 cover licence states; 3002 also shows the days left until the EXPIRY_DATE extra. Every
 * opening resets the stored "lastSMSSent" time to 0, and the OK button only closes the popup.
 */
package com.syviNia.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class TimeExpiredPopUp extends Activity {

    public static final String EXPIRY_DATE = "remaining_time";
    public static final String ERROR = "error";
    public static final String REMAINING_STATUS = "remaining_status";


    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.comon_pupup);

        getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

        LinearLayout ll = (LinearLayout)findViewById(R.id.middelCommonLayout);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.time_expired, ll);

        ((TextView)findViewById(R.id.commonTitleId)).setText(R.string.escan_registration);

        // Looked up only after inflation, because tvTimeExpired lives in the time_expired layout
        // added to the middle section.
        TextView tvTimeExpired = (TextView)findViewById(R.id.tvTimeExpired);

        ((Button)findViewById(R.id.btnCancelCommon)).setVisibility(View.GONE);

        ((Button)findViewById(R.id.btnCloseCommon)).setVisibility(View.GONE);

        ((Button)findViewById(R.id.btnOkCommon)).setOnClickListener(okListener);

        Intent intentdata = getIntent();

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(TimeExpiredPopUp.this);

        Editor editer = prefs.edit();

        // The reset happens on every open, before the status is read, and is committed
        // synchronously.
        editer.putLong("lastSMSSent", 0);

        editer.commit();

        // A missing extra gives -2, which no case handles, so the default branch leaves the
        // message text as the layout defines it.
        int statusCode = intentdata.getIntExtra(REMAINING_STATUS, -2);

        switch (statusCode)
        {
            // -1 means the server returned an error code in the ERROR extra
            case -1 :

                String error = intentdata.getStringExtra(ERROR);
                // Codes are tested in this order with contains, so a string holding both 1009 and
                // 1005 shows the date message. Any other string is shown trimmed after the generic
                // failure text.
                if(error.contains("1009")){
                    tvTimeExpired.setText(getString(R.string.device_date_not_correct_please_correct_the_date_and_try_again));
                }else if(error.contains("1005")){
                    WriteLogToFile.writeCommunicationLog("TimeExpiredPopUp - Invalid Lic key, server response 1005", TimeExpiredPopUp.this);
                    tvTimeExpired.setText(getString(R.string.invalid_license_key));
                }else if(error.contains("1007")){
                    tvTimeExpired.setText(getString(R.string.license_key_is_already_in_use_on_another_device));
                }
                else if(error.contains("1006")){
                    tvTimeExpired.setText(getString(R.string.license_key_expired_));
                }
                else{
                    tvTimeExpired.setText(getString(R.string.server_response_activation_failed) + " "
                            + getString(R.string.error_code)+"("+intentdata.getStringExtra(ERROR).trim()+")");
                }

                break;

            case 3001 :

                tvTimeExpired.setText(R.string.your_trial_period_is_suspended);

                break;

            case 3000 :

                tvTimeExpired.setText(R.string.trial_period_expired);

                break;

            case 3002 :

                // EXPIRY_DATE holds an absolute time in milliseconds. The difference from now is
                // divided by 86,400,000 ms per day and truncated, so an expiry 900,000,000 ms
                // ahead (about 10.4 days) shows 10.
                long remainingTimeTrialInMilis = getIntent().getLongExtra(EXPIRY_DATE, 0);

                long currentSystemTime = System.currentTimeMillis();

                int countDaysTrial = (int) ((remainingTimeTrialInMilis - currentSystemTime) / (1000*60*60*24));

                tvTimeExpired.setText(String.format(getString(R.string.registration_successful_enjoy_using_trial_version_of_escan), countDaysTrial));

                break;

            case 4000 :

                tvTimeExpired.setText(R.string.license_key_expired);

                break;

            case 4001 :

                tvTimeExpired.setText(R.string.your_license_is_suspended);

                break;

            case 4002 :

                tvTimeExpired.setText(R.string.registration_successful_enjoy_using_escan);

                break;

            default:

                break;

        }

    }



    /**
     * Only closes the popup; it starts nothing else.
     */
    View.OnClickListener okListener = new View.OnClickListener() {

        public void onClick(View v) {

            finish();

        }

    };

}
