/*
 * Sets the device wallpaper to a bundled drawable each time the service is started, doing the work
 * on a new background thread. START_NOT_STICKY means the system does not recreate the service
 * after it is killed.
 */
package com.syviNia.common;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;

import com.syviNia.mdm.adp.R;

import java.io.IOException;

public class WallPaperSetter extends Service {
    public void setWallpaper() {
        // onStartCommand runs on the main thread, so decoding and applying the bitmap happen on
        // this separate thread.
        Thread thbackground = new Thread() {
            @Override
            public void run() {


                WallpaperManager myWallpaperManager = WallpaperManager
                        .getInstance(WallPaperSetter.this);

                // The cast requires the drawable resource to be a bitmap drawable; any other
                // drawable type throws ClassCastException.
                Bitmap mbitmap = ((BitmapDrawable) getResources().getDrawable(
                        R.drawable.escan_wallpaper_android)).getBitmap();

                try {
                    myWallpaperManager.setBitmap(mbitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        thbackground.start();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        setWallpaper();
        return START_NOT_STICKY;
    }
}
