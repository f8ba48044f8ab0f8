package com.solvalix.estrelka;

import android.app.Activity;

/**
 * Activities showing a RadarOverlay say what follows when its alert is hidden and when its stop
 * button is pressed.
 */
abstract class BaseActivity extends Activity {
    abstract void onAlertHidden();
    abstract void onStopPressed();
}
