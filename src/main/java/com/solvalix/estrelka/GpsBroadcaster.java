/*
 * Forwards GPS state, position and alert events from GPSService to a single target package as
 * broadcasts. The constructor decides once, from fields loaded through SessionConfig, whether
 * broadcasting is enabled. After that, each callback returns early when it is not, builds an
 * Intent with one of three actions, and hands it to broadcastIntent, which restricts delivery to
 * the target package. Alert details travel as a '#'-joined string, XOR-ed with a fixed key and
 * then Base64-encoded.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.solvalix.util.AppLog;
import com.solvalix.util.SessionConfig;

/**
 * Рассылает данные GPS и оповещения в заданный пакет через broadcast
 */
public class GpsBroadcaster implements GPSService.StateListener {
    private String gpsInfoAction = "com.solvalix.estrelka.intent.GPS_INFO";
    private String alertAction   = "com.solvalix.estrelka.intent.ALERT";
    private String endAlertAction   = "com.solvalix.estrelka.intent.END_ALERT";

    boolean enabled = false;

    Context context;

    GpsBroadcaster(Context c, String targetPackage) {
        context = c;
        this.targetPackage = targetPackage;

        SessionConfig config = new SessionConfig(context, ThisApp.keyBytes);
        String[] values = config.loadFields();
        // Broadcasting is enabled only when field 2 equals this app's package name. Otherwise
        // enabled stays false.
        if(values != null && values[2] != null && values[26] != null && values[2].equals(context.getPackageName())){
            int bits = 0;
            // бит 2 в поле 26 включает рассылку
            try {
                bits = Integer.parseInt(values[26]);
            }
            catch(Exception e) { }
            // For example, field 26 = "6" gives 6 & 2 = 2, which enables broadcasting, while "5"
            // gives 0. Text that does not parse keeps bits at 0, so broadcasting stays off.
            enabled = ((bits & 2) > 0);
        }

        try {
            PreferenceManager.getDefaultSharedPreferences(context);
        }
        catch(Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Both strings are turned into bytes with the platform default charset. The Base64 DEFAULT
     * flag inserts line breaks into long output.
     */
    public static String encodeXorBase64(String text, String key) {
        byte[] textBytes = text.getBytes();
        byte[] keyBytes = key.getBytes();
        byte[] encrypted = xorBytes(textBytes, keyBytes);
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    private static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats as needed: a 3-byte key applied to 5 data bytes uses key bytes 0, 1,
            // 2, 0, 1.
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFix(GpsData alert, int avgSpeed, int dist1, int type1,
                      int dist2, int type2, int dist3, int type3) {
        if(!enabled) return;
        Intent intent = new Intent(alertAction);
        if (alert != null) {
            // Fields are sent in the order type, id, latitude, longitude, direction. The speed
            // triple is appended only when both speeds exceed 10 and the reference speed is above
            // the limit: 95 against 60 adds "#95#60#<avg>", while 50 against 60 adds nothing. A
            // null alert sends no broadcast.
            String data = alert.type + "#" + alert.alertId + "#" + alert.latitude + "#" + alert.longitude  + "#" + alert.direction;
            if(alert.refSpeed > 10 && alert.zoneSpeedLimit > 10 && alert.refSpeed > alert.zoneSpeedLimit) {
                data += "#" + alert.refSpeed + "#" + alert.zoneSpeedLimit + "#" + avgSpeed;
            }
            data = encodeXorBase64(data, "YOUR_XOR_KEY");
            intent.putExtra("alert", data);
            broadcastIntent(intent);
        }
    }

    @Override
    public void onPosition(double lat, double lon, int speed, float accuracy, boolean fix) {
        if(!enabled) return;
        Intent intent = new Intent(gpsInfoAction);
        intent.putExtra("speed", speed);
        intent.putExtra("accuracy", accuracy);
        // The GPS status is included only when the context is the GPSService itself.
        if(context instanceof GPSService){
            intent.putExtra("status", ((GPSService) context).gpsState);
        }

        broadcastIntent(intent);

    }

    public void broadcastIntent(Intent intent){
        // With no target package, every broadcast is dropped silently. Send failures are logged
        // rather than thrown.
        if(targetPackage == null) return;
        try{
            intent.setPackage(targetPackage);
            // The target receives the broadcast even while stopped.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        }
        catch(Exception e){
            AppLog.logException(e);
        }

    }

    private String targetPackage = null;

    @Override
    public void onStateChanged(int state) {
        if(!enabled) return;
        Intent intent = new Intent(gpsInfoAction);
        intent.putExtra("status", state);
        broadcastIntent(intent);

    }

    @Override
    public void onScreenChanged(int newScreenState) {
    }

    @Override
    public void onStop() {
        if(!enabled) return;
        // END_ALERT carries no extras; the action alone marks the stop.
        Intent intent = new Intent(endAlertAction);
        broadcastIntent(intent);

    }

    @Override
    public boolean isActive() {
        // This reports active even when broadcasting is disabled.
        return true;
    }
}
