package com.syviNia.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that finishes at once; starting it brings the app process up without showing UI.
 */
public class RestartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
