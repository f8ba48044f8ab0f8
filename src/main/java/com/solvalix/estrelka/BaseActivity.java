package com.solvalix.estrelka;

import android.app.Activity;

/**
 * Activities extending this must provide their setup and teardown steps.
 */
abstract class BaseActivity extends Activity {
    abstract void setup();
    abstract void teardown();
}
