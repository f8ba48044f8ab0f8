/*
 * Reads the install referrer string sent with the broadcast, turns its encoded '=' and '&' back
 * into plain characters and splits it into key=value pairs to pick out five utm_ values. It then
 * stores the decoded referrer, plus each utm_ value it found, in the app's default shared
 * preferences through a single editor.
 */
package com.solvalix.estrelka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvalix.util.AppLog;

public class AppInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        final String referrer = intent.getStringExtra("referrer");
        // A missing referrer, or one of five characters or fewer, is ignored and nothing is
        // stored.
        if (referrer == null || referrer.length() <= 5) return;

        String newReferrer = referrer;
        try {
            // Only %3D and %26 are decoded; other percent escapes stay as they are. For example,
            // "utm_source%3Dabc%26utm_medium%3Dcpc" becomes "utm_source=abc&utm_medium=cpc".
            newReferrer = referrer.replace("%3D", "=").replace("%26", "&");
        } catch (Exception ignored) {
        }
        if (newReferrer == null || newReferrer.length() <= 5) return;

        String utm_source = null;
        String utm_medium = null;
        String utm_campaign = null;
        String utm_term = null;
        String utm_content = null;

        String[] params = newReferrer.split("&");
        if (params != null) {
            for (String p : params) {
                if (p != null) {
                    // A pair with no '=' gives one element and is skipped. For "a=b=c" only "b" is
                    // kept. If a key repeats, the last value wins.
                    String[] paramValues = p.split("=");
                    if (paramValues != null && paramValues.length > 1) {
                        if (paramValues[0].equals("utm_source"))
                            utm_source = paramValues[1];
                        if (paramValues[0].equals("utm_medium"))
                            utm_medium = paramValues[1];
                        if (paramValues[0].equals("utm_campaign"))
                            utm_campaign = paramValues[1];
                        if (paramValues[0].equals("utm_term"))
                            utm_term = paramValues[1];
                        if (paramValues[0].equals("utm_content"))
                            utm_content = paramValues[1];
                    }
                }
            }
        }

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = sp.edit();
            // The referrer is always overwritten, but each utm_ key is written only when found. A
            // key missing from this referrer keeps any value stored earlier.
            ed.putString("utm_referrer", newReferrer);
            if (utm_source != null)
                ed.putString("utm_source", utm_source);
            if (utm_medium != null)
                ed.putString("utm_medium", utm_medium);
            if (utm_campaign != null)
                ed.putString("utm_campaign", utm_campaign);
            if (utm_term != null)
                ed.putString("utm_term", utm_term);
            if (utm_content != null)
                ed.putString("utm_content", utm_content);
            // apply() queues the write asynchronously, so a failure to reach disk is not reported
            // here.
            ed.apply();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
