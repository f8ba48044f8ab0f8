package com.solvalix.estrelka;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.solvalix.util.AppLog;

/**
 * Started by MainActivity for shortcuts and autostart: starts GPSService in the foreground and finishes.
 */
public class StarterActivity extends Activity {
    static boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
        try {
            Intent intent = new Intent(this, GPSService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
