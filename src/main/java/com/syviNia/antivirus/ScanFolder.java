/*
 * Lets the user pick a path in a file explorer and starts ScanService as a foreground service to
 * scan it as scan type 3. An isClickable flag allows only one start per visit to the screen.
 */
package com.syviNia.antivirus;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.syviNia.common.FileExplorer;

public class ScanFolder extends FileExplorer {

    /**
     * Starts false and is set true in onResume, so clicks count only while the activity is in the
     * foreground.
     */
    private boolean isClickable;

    @Override
    public void functionClick(String path) {

        if (!isClickable) {
            return;
        }

        // Clearing the flag before starting means repeated taps launch only one scan until the
        // activity resumes again.
        setIsClickable(false);

        Intent intent = new Intent(this, ScanService.class);
        Bundle bundle = new Bundle();

        // Type 3 is the value ReportActivity shows as a folder scan; command 0 is passed to
        // ScanService along with the chosen path.
        bundle.putInt("scan_type", 3);
        bundle.putString("scanPath", path);
        bundle.putInt("command", 0);
        intent.putExtras(bundle);
        ContextCompat.startForegroundService(this,intent);
    }

    private void setIsClickable(boolean isClickable) {
        this.isClickable = isClickable;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setIsClickable(true);
    }
}
