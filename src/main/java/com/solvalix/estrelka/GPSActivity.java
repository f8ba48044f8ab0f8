/*
 * Shows live GPS state to the user as coloured text: fix state, satellites used, accuracy,
 * position, speed, altitude, bearing and provider. It also draws one bar column per visible
 * satellite. onResume registers a location listener and a GPS status listener when fine location
 * is granted, and onPause removes both and drops the LocationManager, so updates arrive only while
 * the activity is in front. Both listeners write into the shared fields below and then call
 * updateStatus, which rebuilds the whole text from those fields. updateStatus also lowers a fix to
 * "enabled" once it is more than seven seconds old.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Locale;

import androidx.core.content.ContextCompat;

public class GPSActivity extends Activity {

    TextView statusView;
    LinearLayout satelliteLayout;
    LocationManager locationManager = null;
    /**
     * Wall-clock milliseconds of the last location. 0 means there is no fix, or the fix has
     * expired and updateStatus has reset it.
     */
    long lastFixTime = 0;
    int fixState = 0; /* 0 NoTracking 1 Enabled 2 fix*/
    /**
     * -999999 marks a coordinate not yet received. Coordinates are shown only when both latitude
     * and longitude are above it.
     */
    double latitude = -999999;
    double longitude = -999999;
    /**
     * -1 marks an unknown speed. Speed is shown only when it is zero or more.
     */
    float speed = -1;
    float bearing = -999;
    double altitude = -999999;
    /**
     * 0 means no accuracy yet. updateStatus replaces any value below 0.00001 with 999 before
     * drawing the accuracy bar.
     */
    float accuracy = 0;
    /**
     * Name of the provider of the last location, with "*" appended when the location came from a
     * mock provider.
     */
    String provider = "";
    /**
     * Recomputed from scratch on every satellite status event and drawn as the satellite bar in
     * updateStatus.
     */
    int usedSatelliteCount = 0;

    /**
     * Copies each new location into the fields and redraws. Provider enable and disable events
     * move fixState directly to 1 or 0.
     */
    LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            speed = location.getSpeed();
            bearing = location.getBearing();
            altitude = location.getAltitude();
            accuracy = location.getAccuracy();
            lastFixTime = System.currentTimeMillis();
            provider = location.getProvider();
            // isFromMockProvider exists only from API 18, hence the version check before calling
            // it.
            if (android.os.Build.VERSION.SDK_INT > 17)
                if (location.isFromMockProvider())
                    if (provider != null)
                        provider = provider + "*";
            // Any location counts as a fix, whatever its accuracy.
            if (fixState < 2)
                fixState = 2;
            updateStatus();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Enabling the provider sets state 1 even if a fix was showing. The next location raises
        // it back to 2.
        public void onProviderEnabled(String arg) {
            fixState = 1;
            updateStatus();
        }

        public void onProviderDisabled(String arg) {
            fixState = 0;
            updateStatus();
        }

    };

    /**
     * On each satellite status event, counts the satellites used in the fix and rebuilds the row
     * of signal columns.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        public void onGpsStatusChanged(int event) {
            // Other GPS events are ignored. locationManager is null after onPause, so a late
            // callback does nothing.
            if ((locationManager != null) && (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)) {
                // getGpsStatus requires fine location permission, so the handler returns quietly
                // without it.
                if (ContextCompat.checkSelfPermission(GPSActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;
                GpsStatus status = locationManager.getGpsStatus(null);
                Iterable<GpsSatellite> sats = status.getSatellites();
                Iterator<GpsSatellite> satI = sats.iterator();
                // The count and the columns are rebuilt on every event, so satellites that dropped
                // out vanish from both.
                usedSatelliteCount = 0;
                if (satelliteLayout != null)
                    satelliteLayout.removeAllViewsInLayout();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                while (satI.hasNext()) {
                    GpsSatellite satellite = satI.next();
                    if (satellite.usedInFix())
                        usedSatelliteCount++;
                    try {
                        if (satelliteLayout != null) {
                            View v = inflater.inflate(R.layout.indicator_column, null);
                            // Width 0 with weight 0.1 lets the row share its width among the
                            // columns by weight, instead of each column taking its content width.
                            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                            glp.weight = 0.1f;
                            v.setLayoutParams(glp);

                            TextView levelView = (TextView) v.findViewById(R.id.levelX);
                            TextView valueView = (TextView) v.findViewById(R.id.valueX);
                            TextView descrView = (TextView) v.findViewById(R.id.descrX);

                            if ((levelView != null) && (valueView != null) && (descrView != null)) {
                                // Green marks a satellite used in the fix. Yellow marks one that
                                // is only visible.
                                if (satellite.usedInFix())
                                    valueView.setBackgroundColor(Color.GREEN);
                                else
                                    valueView.setBackgroundColor(Color.YELLOW);
                                levelView.setBackgroundColor(Color.GRAY);
                                // The column is labelled with the satellite's PRN number.
                                descrView.setText("" + satellite.getPrn());

                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                                // SNR is scaled so that 50 fills the column; a higher SNR is capped
                                // there. For example, SNR 35 gives a 0.7 coloured part and a 0.3
                                // grey remainder.
                                lp.weight = Math.min(satellite.getSnr(), 50.0f) / 50.0f;
                                valueView.setLayoutParams(lp);
                                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                                // The grey part takes the remaining weight, so both parts always
                                // add up to 1 and the column height stays constant.
                                lp1.weight = 1f - lp.weight;
                                levelView.setLayoutParams(lp1);

                                satelliteLayout.addView(v);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Receiving satellite data shows GPS is on, so "not tracking" is raised to
                // "enabled". An existing fix is left unchanged.
                if (fixState == 0) {
                    fixState = 1;
                }
                updateStatus();
            }
        }

    };


    /**
     * Builds the status text from the shared fields and replaces the view's text. It runs on every
     * listener callback.
     */
    void updateStatus() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // A fix older than 7000 ms is demoted to state 1. For example, a fix at 10:00:00 seen at
        // 10:00:08 turns yellow. Clearing lastFixTime also hides the last-update line and stops
        // this check from repeating.
        if ((lastFixTime > 0) && (System.currentTimeMillis() - lastFixTime > 7000)) {
            fixState = 1;
            lastFixTime = 0;
        }
        if ((fixState == 2) || (fixState == 1)) {
            String ststatuslabel = getString(R.string.ststatuslabel2);
            int rgb = Color.GREEN;
            if (fixState == 1) {
                rgb = Color.YELLOW;
                ststatuslabel = getString(R.string.ststatuslabel1);
            }
            SpannableString styl = new SpannableString(ststatuslabel);
            styl.setSpan(new ForegroundColorSpan(rgb), 0, ststatuslabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styl.setSpan(new StyleSpan(Typeface.BOLD), 0, ststatuslabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(styl);
            ssb.append("\n");

            // The last-update time is shown only within an hour of the fix. %tT formats it as
            // hours:minutes:seconds.
            if ((lastFixTime > 0) && (System.currentTimeMillis() - lastFixTime < 3600000)) {
                ssb.append(getString(R.string.status_lastupd));
                ssb.append(": ");
                String lastfixst = String.format("%tT", lastFixTime);
                styl = new SpannableString(lastfixst);
                styl.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lastfixst.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styl.setSpan(new StyleSpan(Typeface.BOLD), 0, lastfixst.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(styl);
                ssb.append("\n");
            }

            ssb.append(getString(R.string.status_sat));
            ssb.append(": ");
            int color;
            String bars = "";
            // The bar is ten full-block characters, each standing for one satellite.
            for (int i = 0; i < 10; i++) {
                bars += "\u2588";
            }
            color = Color.LTGRAY;
            // The coloured bar is drawn only with a fix: red for up to 2 satellites, yellow for 3
            // or 4, green for 5 or more. For example, 6 satellites gives green with 6 of 10 blocks
            // coloured.
            if (fixState == 2) {
                styl = new SpannableString(bars);
                color = Color.RED;
                if (usedSatelliteCount > 2) {
                    color = Color.YELLOW;
                }
                if (usedSatelliteCount > 4) {
                    color = Color.GREEN;
                }
                // pos1 is capped at the bar length so the spans stay inside the string. For
                // example, 12 satellites colours all 10 blocks.
                int pos1 = usedSatelliteCount;
                if (pos1 < bars.length())
                    pos1 = usedSatelliteCount;
                else
                    pos1 = bars.length();
                styl.setSpan(new ForegroundColorSpan(Color.GRAY), pos1, bars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styl.setSpan(new ForegroundColorSpan(color), 0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                ssb.append(styl);
                ssb.append(" ");
            }
            // The count uses the bar colour. Without a fix it stays light grey, since color keeps
            // its LTGRAY value.
            String s = String.format(Locale.US, "%d", usedSatelliteCount);
            styl = new SpannableString(s);
            styl.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styl.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(styl);

        }
        if (fixState == 2) {
            ssb.append("\n");
            ssb.append(getString(R.string.status_acc));
            ssb.append(": ");
            String bars = "";
            for (int i = 0; i < 10; i++) {
                bars += "\u2588";
            }
            SpannableString styl = new SpannableString(bars);
            styl.setSpan(new ForegroundColorSpan(Color.GRAY), 0, bars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int color = Color.RED;
            // This writes 999 back into the field, so an unknown accuracy is later shown as 999
            // with a red, empty bar.
            if (accuracy < 0.00001f) accuracy = 999;
            // Accuracy below 30 m is green, below 65 m yellow, and anything else red.
            if (accuracy < 65) {
                color = Color.YELLOW;
            }
            if (accuracy < 30) {
                color = Color.GREEN;
            }
            int len = 0;
            if (bars.length() > 0) {
                // Blocks coloured = (100 - accuracy) / 10 with integer division. For example, 25 m
                // gives 75 / 10 = 7 blocks, and anything above 100 m gives 0.
                if (accuracy <= 100) len = (int) (100 - accuracy);
                len = len / bars.length();
                styl.setSpan(new ForegroundColorSpan(color), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ssb.append(styl);

            // The accuracy is rounded to whole metres, with the unit string appended.
            String s = String.format(Locale.US, "%.0f", accuracy);
            if (s != null) s = s + getString(R.string.st_M);
            styl = new SpannableString(s);
            styl.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styl.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssb.append(" ");
            ssb.append(styl);
            if ((latitude > -999999) && (longitude > -999999)) {
                ssb.append("\n");
                ssb.append(getString(R.string.status_coord));
                ssb.append(": ");
                s = String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
                styl = new SpannableString(s);
                styl.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styl.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(styl);
            }

            if (speed >= 0) {
                ssb.append("\n");
                ssb.append(getString(R.string.status_speed));
                ssb.append(": ");
                // Speed arrives in metres per second and is multiplied by 3.6 for km/h. For
                // example, 10 m/s shows as 36.0.
                s = String.format(Locale.US, "%.1f", speed * 3.6f);
                if (s != null) s = s + getString(R.string.st_kmh);
                styl = new SpannableString(s);
                styl.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styl.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(styl);
            }

            if (altitude >= -999999) {
                ssb.append("\n");
                ssb.append(getString(R.string.status_alt));
                ssb.append(": ");
                s = String.format(Locale.US, "%.0f", altitude);
                if (s != null) s = s + getString(R.string.st_M);
                styl = new SpannableString(s);
                styl.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styl.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(styl);
            }
            if (bearing >= -999) {
                ssb.append("\n");
                ssb.append(getString(R.string.status_angle));
                ssb.append(": ");
                // Bearing is printed in whole degrees followed by a degree sign.
                String ang = String.format(Locale.US, "%.0f\u00B0", bearing);
                styl = new SpannableString(ang);
                styl.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ang.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styl.setSpan(new StyleSpan(Typeface.BOLD), 0, ang.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(styl);
            }

            if ((provider != null) && (provider.length() > 0)) {
                ssb.append("\n");
                ssb.append(getString(R.string.status_provider));
                ssb.append(": ");
                ssb.append(provider);
            }
        }
        // With no tracking, only the red status label is shown.
        if (fixState == 0) {
            String ststatuslabel = getString(R.string.ststatuslabel0);
            SpannableString styl = new SpannableString(ststatuslabel);
            int rgb = Color.RED;
            styl.setSpan(new ForegroundColorSpan(rgb), 0, ststatuslabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styl.setSpan(new StyleSpan(Typeface.BOLD), 0, ststatuslabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(styl);
        }
        // The builder replaces all earlier text, so each call fully redraws the status.
        if (statusView != null) statusView.setText(ssb);

    }

    /**
     * Applies the Material theme on API 21 and above, then sets up the action bar icon and up
     * button, ignoring any failure there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            setTheme(android.R.style.Theme_Material);
        }
        setContentView(R.layout.gpslayout);
        setTitle(getString(R.string.gpstitle));
        if (android.os.Build.VERSION.SDK_INT > 14) {
            try {
                getActionBar().setIcon(R.drawable.gps);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
            }
        }
        // Both views are kept for the listeners. The listeners check them for null before use.
        statusView = (TextView) findViewById(R.id.tw);
        satelliteLayout = (LinearLayout) findViewById(R.id.GPSIndicator);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The help item opens the FAQ web page in a viewer app. The up button behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.item1:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/mainfaq.htm#brokengps"));
                startActivity(intent);
                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Both listeners are removed and the manager is cleared, so onResume registers them again
        // when the activity returns.
        if (locationManager != null)
            locationManager.removeGpsStatusListener(gpsStatusListener);
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        locationManager = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered only when none are active, which avoids double registration.
        if (locationManager == null) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Asks for GPS updates at most every 1000 ms, with no minimum distance between
                // them.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                locationManager.addGpsStatusListener(gpsStatusListener);
            } else {
                // Without permission, no listener is registered and a long error toast explains
                // that GPS access is needed.
                ThisApp.showToastText(R.drawable.erricon, getString(R.string.st_Error), getString(R.string.perm_GPSSummary), Toast.LENGTH_LONG);
            }
        }
    }
}
