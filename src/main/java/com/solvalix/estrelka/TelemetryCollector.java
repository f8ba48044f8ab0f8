package com.solvalix.estrelka;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Gathers the device and app data and the store's purchases, then hands the text (key=value pairs
 * joined by "&&") to its callback once. running is set when a paid purchase was found.
 */
public class TelemetryCollector {

    public boolean running = false;
    Context context;
    ResultCallback callback;
    StringBuilder data = new StringBuilder();
    ShopLauncher shop;
    boolean done = false;
    // a store that never answers still lets the collector finish
    static long storeTimeoutMs = 5000;

    TelemetryCollector(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start() {
        add("pk", context.getPackageName());
        add("av", ThisApp.versionName);
        add("vc", String.valueOf(ThisApp.versionCode));
        add("os", String.valueOf(Build.VERSION.SDK_INT));
        add("mf", Build.MANUFACTURER);
        add("mo", Build.MODEL);
        add("lg", Locale.getDefault().toString());
        add("dt", String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("db_Type", 0)));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() { finish(); }
        }, storeTimeoutMs);
        shop = new ShopLauncher();
        shop.restorePurchases(context, this);
    }

    void add(String key, String value) {
        if (data.length() > 0) data.append("&&");
        data.append(key).append('=').append(value);
    }

    // a purchase record found by ShopLauncher.restorePurchases
    public void addData(StringBuilder purchase) {
        add("pr", purchase.toString().replace("\n", ""));
    }

    public void finish() {
        synchronized (this) {
            if (done) return;
            done = true;
        }
        String email = PreferenceManager.getDefaultSharedPreferences(context).getString("eml", "");
        if (email.length() > 0) add("em", email);
        if (shop != null) shop.release();
        if (callback != null) callback.onResult(data.toString());
    }

    public void stop() {
        synchronized (this) {
            done = true;
        }
        callback = null;
    }
}
