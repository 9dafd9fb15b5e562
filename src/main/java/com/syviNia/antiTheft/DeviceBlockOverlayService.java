/*
 * Foreground service that covers the whole screen with an overlay window inflated from
 * device_block_activity, and keeps it until the stored password is entered. onStartCommand moves
 * the service to the foreground first, then handleStart adds the overlay once, sets
 * CUSTOM_SCREENLOCK and wires the unblock and recovery buttons. A matching password clears
 * FORCE_DEVICE_BLOCK, removes the overlay, opens License if FROM_UNINSTALLATION_POPUP was set,
 * stops the service, resets CUSTOM_SCREENLOCK and reports an unlock event. The pref and edit
 * fields are set in handleStart and used by the click handlers, onDestroy and the error path in
 * onStartCommand.
 */
package com.syviNia.antiTheft;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.License;
import com.syviNia.mdm.adp.R;

import java.util.List;

public class DeviceBlockOverlayService extends Service {
    private WindowManager windowManager;
    private Point szWindow = new Point();
    /**
     * Root of the overlay; it counts as shown while it is non-null and attached to a parent.
     */
    RelativeLayout removeView;
    ActivityManager am;
    LinearLayout mLinearLayout;
    SharedPreferences pref;
    SharedPreferences.Editor edit;
    static int runAppSize;
    List<ActivityManager.RunningTaskInfo> taskInfo;
    Button unBlock;
    TextView wifi_on;
    Button u_recover;
    EditText u_pwd;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private Intent intent;

    private void handleStart() {
        // A repeated start while the overlay is attached changes nothing, so at most one overlay
        // is added per view instance.
        if (removeView != null && removeView.getParent() != null) {
            return;
        }
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        edit = pref.edit();
        edit.putBoolean("CUSTOM_SCREENLOCK", true).apply();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        removeView = (RelativeLayout) inflater.inflate(R.layout.device_block_activity, null);
        unBlock = (Button) removeView.findViewById(R.id.btnUnblock);
        wifi_on = (TextView) removeView.findViewById(R.id.wifi_on);
        u_recover = (Button) removeView.findViewById(R.id.recovery_password);
        u_pwd = (EditText) removeView.findViewById(R.id.editText1);
        WindowManager.LayoutParams parameters;
        // Before Android O the window uses TYPE_SYSTEM_ERROR; from O onward apps must use
        // TYPE_APPLICATION_OVERLAY for such windows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            parameters = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
                                                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 524288, PixelFormat.RGBA_8888);
        } else {
            parameters = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
                                                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 524288, PixelFormat.RGBA_8888);
        }

        // addView can throw, for example when overlay permission is missing; onStartCommand
        // catches that and resets the flags.
        windowManager.addView(removeView, parameters);
        unBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The button does nothing until IS_PASSWORD_SET is true; the trimmed input is
                // compared with EscanEncoder.androidDecode of the stored "cn_dsa" value, read with
                // default "UNKNOWN". A mismatch only clears the field.
                if (pref.getBoolean("IS_PASSWORD_SET", false)) {
                    if (u_pwd.getText().toString().trim()
                            .equals(com.syviNia.license.EscanEncoder.androidDecode(pref.getString("cn_dsa", "UNKNOWN")))) {
                        edit.putBoolean("FORCE_DEVICE_BLOCK", false).apply();
                        windowManager.removeView(removeView);
                        if (pref.getBoolean("FROM_UNINSTALLATION_POPUP", false)) {
                            edit.putBoolean("FROM_UNINSTALLATION_POPUP", false).apply();
                            Intent i = new Intent(DeviceBlockOverlayService.this, License.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        // stopSelf leads to onDestroy, which tries the view removal again inside
                        // its own try block and writes CUSTOM_SCREENLOCK false as well.
                        stopSelf();
                        edit.putBoolean("CUSTOM_SCREENLOCK", false);
                        edit.commit();
                        Events event = new Events(DeviceBlockOverlayService.this);
                        event.eventAntiTheftUnlock();
                        Toast.makeText(DeviceBlockOverlayService.this, "Success", Toast.LENGTH_LONG).show();

                    } else {
                        u_pwd.setText("");
                    }
                }
            }
        });
        u_recover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Recovery only acts on Wi-Fi: it turns Wi-Fi on when it is off, and shows the
                // wifi_on notice when it is already on.
                final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);

                } else {

                    wifi_on.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped in try because the view may already be gone after a successful unlock, or
            // windowManager and edit may never have been set if handleStart did not run.
            windowManager.removeView(removeView);
            stopSelf();
            edit.putBoolean("CUSTOM_SCREENLOCK", false);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.intent = intent;
        // The service goes to the foreground with notification id 11 before any overlay work, so a
        // failure in handleStart does not stop this call.
        commonGlobalVariables.startForegroundWithNotification(this, getString(R.string.antitheft_service_notification_message), 11);
        if (null != intent) {
            intent.getExtras();
        }
        try {
            handleStart();
        } catch (Exception e) {
            // If showing the overlay fails, these flags are reset so the stored state does not
            // report a lock screen that was never added.
            edit.putBoolean("FROM_UNINSTALLATION_POPUP", false).apply();
            edit.putBoolean("CUSTOM_SCREENLOCK", false);
            edit.commit();
            e.printStackTrace();
        }
        // The default return is START_STICKY, so after being killed the service may restart with a
        // null intent, which the null check above allows for.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
