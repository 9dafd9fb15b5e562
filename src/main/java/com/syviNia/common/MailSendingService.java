package com.syviNia.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.syviNia.antiTheft.GmailSender;

/**
 * background service that sends a mail once a network connection is available
 */
public class MailSendingService extends Service {

    public static final String SUBJECT = "subject";
    public static final String MESSAGE_BODY = "message_body";
    public static final String MAILING_ADDRESS = "mailing_address";
    Bundle bundle;
    String subject, message, mailingAddress;
    private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        bundle = intent.getExtras();
        subject = bundle.getString(SUBJECT);
        message = bundle.getString(MESSAGE_BODY);
        mailingAddress = bundle.getString(MAILING_ADDRESS);
        final WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on to give the mail a chance to go out.
        if (!wifi.isWifiEnabled()) wifi.setWifiEnabled(true);
        try {
            final ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    sendMail(subject, message, mailingAddress);
                    // The service stops after an immediate send attempt; on an exception in
                    // sendMail it keeps running.
                    stopSelf();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
                // Without connectivity a receiver waits for a network change and sends once
                // connected.
                intentFilter.setPriority(100);
                registerReceiver(new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context ctx, Intent intent) {

                        String action = intent.getAction();
                        if (action.equalsIgnoreCase(ANDROID_NET_CONN_CONNECTIVITY_CHANGE)) {
                            Log.v("onRecive", "internet connection available");
                            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo netInfo = cm.getActiveNetworkInfo();
                            Log.v("ac", "internet connection available");
                            if (netInfo != null && netInfo.isConnected()) {
                                try {
                                    Log.v("onRecive", "internet connection available3");
                                    sendMail(subject, message, mailingAddress);
                                    Log.v("onRecive", "internet connection available4");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Unregisters and stops only after a connected state, so
                                // disconnect broadcasts keep it waiting.
                                unregisterReceiver(this);
                                stopSelf();
                            }
                        }
                    }
                }, intentFilter);

            }
        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
        }
        return Service.START_STICKY;
    }

    public void sendMail(String title, String messageBody, String mailingAddress) {
        try {
            // Subject, body and recipient are written to the general log.
            WriteLogToFile.write_general_log("Mailing subject - " + title + ", Message - " + messageBody + ", Mailing Address - " + mailingAddress, this);
            GmailSender sender = new GmailSender("sender@mail.example", "<password>");
            sender.sendMail(title, messageBody, "sender@mail.example", mailingAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
