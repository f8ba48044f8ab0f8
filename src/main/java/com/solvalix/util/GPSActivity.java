/*
 * Shows a live GPS status screen: a colored text summary of fix state, satellites used, accuracy,
 * coordinates, speed, altitude, bearing and provider, plus a strip of per-satellite signal
 * columns. onResume requests location updates and registers a satellite status callback
 * (GnssStatus on API 24+, GpsStatus.Listener below), and onPause removes them and drops the
 * LocationManager. The location listener and the status callbacks write into shared fields and
 * then call updateStatusText, which rebuilds the whole text from those fields. fixState ties them
 * together: 0 means no data or provider disabled, 1 satellites seen or fix gone stale, 2 a recent
 * location fix.
 */
package com.solvalix.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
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

import androidx.core.content.ContextCompat;

import com.solvalix.estrelka.R;

import java.util.Iterator;
import java.util.Locale;

public class GPSActivity extends Activity {

    /**
     * Inflates the shared help menu; its item1 entry is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The help item opens a browser view on a page address assembled from AppLog fields with
        // an anchor appended; the Up arrow behaves like Back.
        if (itemId == R.id.item1) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(AppLog.siteUrl+AppLog.channel+"143"+ AppLog.pageExtension+"#brokengps")));
            return true;
        }
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Obtained lazily in startLocationUpdates and set to null in stopLocationUpdates; the status
     * callbacks test it for null, so events arriving after onPause are ignored.
     */
    LocationManager locationManager;

    /**
     * 0 = no data yet or provider disabled, 1 = satellites reported, provider enabled, or last fix
     * older than 7 s, 2 = a location was received. Satellite callbacks only raise 0 to 1 and never
     * lower 2.
     */
    int fixState = 0;
    int satellitesInFix = 0;
    /**
     * Wall-clock milliseconds of the last accepted location; 0 means none yet or the fix was
     * declared stale by updateStatusText.
     */
    long lastFixTime = 0;
    /**
     * These sentinels lie far outside valid ranges and mark a value as not yet known;
     * updateStatusText hides a line while its value is below the matching threshold (-99999 for
     * coordinates and altitude, 0 for speed, -399 for bearing).
     */
    double latitude = -999999;
    double longitude = -999999;
    float speed = -1;
    float bearing = -999;
    double altitude = -999999;
    /**
     * A value of 0 counts as unknown: updateStatusText replaces anything below 0.00001 with 999,
     * which prints as infinity and colors no blocks.
     */
    float accuracy = 0.0f;

    boolean hasAccuracy = false;
    boolean hasSpeed = false;
    boolean hasBearing = false;
    /**
     * Set only on API 26+ when the fix lacks an accuracy estimate for speed or bearing; a value
     * that is present is then printed with one decimal instead of none.
     */
    boolean missingSpeedAccuracy = false;
    boolean missingBearingAccuracy = false;

    String provider = "";

    /**
     * Both views are bound in onCreate and may be null if the layout lacks the ids; every writer
     * checks before use.
     */
    TextView statusView;

    LinearLayout satelliteContainer;

    /**
     * Called from onResume. Registers the location listener and the status callback only when fine
     * location permission is already granted; nothing here asks for it.
     */
    protected void startLocationUpdates() {
        if (locationManager==null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        // Nothing is registered unless a location manager exists and the permission check returns
        // PERMISSION_GRANTED.
        if ((locationManager != null) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)) {
            // Below API 31 an extra criteria-based request for a fine, high-power provider with
            // speed and bearing is made, and any exception from it is ignored so the GPS request
            // below still runs. Both requests feed the same listener, which is why
            // onLocationChanged drops updates closer than 500 ms apart.
            if (Build.VERSION.SDK_INT < 31) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                criteria.setBearingRequired(true);
                criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
                criteria.setSpeedRequired(true);
                criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
                try {
                    locationManager.requestLocationUpdates(1100L, 0, criteria, locationListener, null);
                } catch (Exception e) {
                }
            }
            // GPS updates every 1000 ms with no minimum distance, delivered on the calling
            // thread's looper, here the main thread since onResume calls this.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, locationListener);
            // Must precede the registration below, because the callback fields start as null and
            // are only filled there.
            registerSatelliteListeners();
            if (Build.VERSION.SDK_INT >= 24) {
              locationManager.registerGnssStatusCallback(gnssCallback);
            } else {
              locationManager.addGpsStatusListener(gpsStatusListener);
            }
        }
    }

    /**
     * Called from onPause. Status callbacks are unregistered only while permission is granted,
     * location updates are always removed, and the manager is cleared so the next start fetches it
     * again and late callbacks see null.
     */
    protected void stopLocationUpdates() {
       if ((locationManager != null)&&(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)) {
          if (Build.VERSION.SDK_INT >= 24) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
          } else {
            locationManager.removeGpsStatusListener(gpsStatusListener);
          }
       }
       if (locationManager != null) locationManager.removeUpdates(locationListener);
       locationManager = null;
    }

    /**
     * Created once by registerSatelliteListeners and reused across pause and resume, so
     * unregistering removes the same instance that was registered.
     */
    GnssStatus.Callback gnssCallback = null;

    /**
     * Builds the status listener for the running API level without registering it; the listener
     * for the other API path stays null.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void registerSatelliteListeners() {
        if (Build.VERSION.SDK_INT >= 24) {
          if (gnssCallback==null)
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // Each report rebuilds the satellite strip from scratch: old columns are
                    // removed, satellitesInFix is recounted, and one column is inflated per
                    // satellite.
                    if ((locationManager!=null)&&(ContextCompat.checkSelfPermission(GPSActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)) {
                        satellitesInFix = 0;
                        if (satelliteContainer != null) satelliteContainer.removeAllViewsInLayout();
                        LayoutInflater inflater;
                        inflater = (LayoutInflater) getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i)) ++satellitesInFix;
                            // Failures for one satellite are swallowed so the remaining columns
                            // are still drawn.
                            try {
                                if (satelliteContainer != null) {
                                    // C/N0 is clamped to 63 dB-Hz so the filled share w = snr/63
                                    // stays within 0..1; e.g. 31.5 dB-Hz gives w = 0.5, splitting
                                    // the column height equally between the colored and gray
                                    // parts.
                                    float snr = status.getCn0DbHz(i);
                                    if (snr > 63.0f) snr = 63.0f;
                                    View rowView = inflater.inflate(R.layout.indicator_column, null);
                                    // Each column gets zero width and weight 0.1, so all columns
                                    // share the container width equally.
                                    LinearLayout.LayoutParams paramsZ = new LinearLayout.LayoutParams
                                            (0,
                                                    LinearLayout.LayoutParams.MATCH_PARENT);
                                    paramsZ.weight = 0.1f;
                                    rowView.setLayoutParams(paramsZ);
                                    TextView levelView = (TextView) rowView.findViewById(R.id.levelX);
                                    TextView valueView = (TextView) rowView.findViewById(R.id.valueX);
                                    TextView descrView = (TextView) rowView.findViewById(R.id.descrX);
                                    if (levelView != null && valueView != null && descrView != null) {
                                        // Green marks satellites used in the fix and yellow the
                                        // rest; the gray level view takes the remaining weight 1 -
                                        // w.
                                        if (status.usedInFix(i))
                                            valueView.setBackgroundColor(Color.GREEN);
                                        else
                                            valueView.setBackgroundColor(Color.YELLOW);
                                        levelView.setBackgroundColor(Color.GRAY);
                                        LinearLayout.LayoutParams params = new LinearLayout
                                                .LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                0);
                                        float w = snr / 63.0f;
                                        params.weight = w;
                                        valueView.setLayoutParams(params);
                                        LinearLayout.LayoutParams params2 = new LinearLayout
                                                .LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                0);
                                        params2.weight = 1.0f - w;
                                        levelView.setLayoutParams(params2);
                                        // Inserts a line break after every character except the
                                        // last so the id reads vertically: svid 12 becomes "1\n2".
                                        descrView.setText(String.valueOf(status.getSvid(i)).replaceAll("" +
                                                ".(?!$)",
                                                "$0\n"));
                                        satelliteContainer.addView(rowView);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Satellite data alone lifts fixState from 0 to 1 but leaves 2 untouched.
                        if (fixState == 0) fixState = 1;
                        updateStatusText();
                    }
                }
            };
        } else {
          if (gpsStatusListener==null)
            gpsStatusListener = new GpsStatus.Listener() {
              @Override
              public void onGpsStatusChanged(int event) {
                if ((locationManager!=null)&&(ContextCompat.checkSelfPermission(GPSActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)) {
                  switch (event) {
                    // Only satellite status events are handled; other event types fall through the
                    // switch without updating anything.
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                      // The event carries only its type, so a fresh status snapshot is fetched
                      // from the manager.
                      @SuppressLint("MissingPermission") GpsStatus gpsStatus = locationManager
                              .getGpsStatus(null);
                      Iterator<GpsSatellite> iterator = gpsStatus.getSatellites().iterator();
                      satellitesInFix = 0;
                      if (satelliteContainer != null) satelliteContainer.removeAllViewsInLayout();
                      LayoutInflater inflater;
                      inflater = (LayoutInflater) getSystemService
                              (Context.LAYOUT_INFLATER_SERVICE);
                      while (iterator.hasNext()) {
                        GpsSatellite sat = iterator.next();
                        if (sat.usedInFix()) ++satellitesInFix;
                        try {
                          if (satelliteContainer != null) {
                            // Legacy SNR is clamped at 50 and scaled by 50 instead of 63; e.g. an
                            // SNR of 25 fills half the column.
                            float snr = sat.getSnr();
                            if (snr > 50.0f) snr = 50.0f;
                            View rowView = inflater.inflate(R.layout.indicator_column, null);
                            LinearLayout.LayoutParams paramsZ = new LinearLayout.LayoutParams
                                    (0,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                            paramsZ.weight = 0.1f;
                            rowView.setLayoutParams(paramsZ);
                            TextView levelView = (TextView) rowView.findViewById(R.id.levelX);
                            TextView valueView = (TextView) rowView.findViewById(R.id.valueX);
                            TextView descrView = (TextView) rowView.findViewById(R.id.descrX);
                            if (levelView != null && valueView != null && descrView != null) {
                              if (sat.usedInFix())
                                valueView.setBackgroundColor(Color.GREEN);
                              else
                                valueView.setBackgroundColor(Color.YELLOW);
                              levelView.setBackgroundColor(Color.GRAY);
                              LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                                  ViewGroup.LayoutParams.MATCH_PARENT,
                                                                  0);
                              float w =  snr / 50.0f;
                              params.weight = w;
                              valueView.setLayoutParams(params);
                              LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                                      ViewGroup.LayoutParams.MATCH_PARENT,
                                      0);
                              params2.weight = 1.0f - w;
                              levelView.setLayoutParams(params2);
                              // Same vertical digit layout as the GNSS path, using the PRN instead
                              // of the svid.
                              descrView.setText(String.valueOf(sat.getPrn()).replaceAll("" +
                                                              ".(?!$)",
                                                      "$0\n"));
                              satelliteContainer.addView(rowView);
                            }
                          }
                        } catch (Exception e) {
                        }
                      }
                      if (fixState == 0) fixState = 1;
                      updateStatusText();
                      break;
                  }
                }
              }
            };
        }
    }

    GpsStatus.Listener gpsStatusListener = null;

    /**
     * Rebuilds the full status text from the shared fields on each call. It also changes state: a
     * fix older than 7 s demotes fixState to 1 and zeroes lastFixTime, and an accuracy of 0 is
     * rewritten to 999.
     */
    void updateStatusText(){
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // E.g. a fix taken 8000 ms ago turns fixState 2 into 1 here, so the header turns yellow
        // and the satellite bar and last-update line disappear.
        if (lastFixTime>0 && (System.currentTimeMillis()-lastFixTime)>7000) {
            fixState = 1;
            lastFixTime = 0;
        }
        String s;
        // States 1 and 2 both print a colored header (yellow for 1, green for 2) and the satellite
        // count; state 0 is handled at the end.
        if (fixState == 2 || fixState == 1) {
            s = getString(R.string.ststatuslabel2);
            int c = Color.GREEN;
            if (fixState == 1) {
                s = getString(R.string.ststatuslabel1);
                c = Color.YELLOW;
            }
            SpannableString ss1 = new SpannableString(s);
            ss1.setSpan(new ForegroundColorSpan(c), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(ss1);
            sb.append("\n");
            // The last update time is shown as hours:minutes:seconds while lastFixTime is set and
            // under one hour old.
            if (lastFixTime > 0 && ((System.currentTimeMillis() - lastFixTime) < 3600000)) {
                sb.append(getString(R.string.status_lastupd));
                sb.append(": ");
                s = String.format("%tT", lastFixTime);
                ss1 = new SpannableString(s);
                c = Color.WHITE;
                ss1.setSpan(new ForegroundColorSpan(c), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(ss1);
                sb.append("\n");
            }
            sb.append(getString(R.string.status_sat));
            sb.append(": ");
            int c1;
            // With a fix, a 10-block bar colors min(satellitesInFix, 10) blocks red (0–2), yellow
            // (3–4) or green (5+) and the rest gray; e.g. 4 satellites give 4 yellow and 6 gray
            // blocks. Without a fix only the number is shown, in light gray.
            if (fixState == 2) {
                String ramka = "";
                for (int i = 0; i < 10; ++i) {
                    ramka += "\u2588";
                }
                ss1 = new SpannableString(ramka);
                c1 = Color.RED;
                if (satellitesInFix > 2) c1 = Color.YELLOW;
                if (satellitesInFix > 4) c1 = Color.GREEN;
                int k = satellitesInFix;
                if (k >= ramka.length()) k = ramka.length();
                ss1.setSpan(new ForegroundColorSpan(Color.GRAY), k, ramka.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new ForegroundColorSpan(c1), 0, k, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(ss1);
                sb.append(" ");
            } else c1 = Color.parseColor("#ffcccccc");
            s = String.format(Locale.US, "%d", satellitesInFix);
            ss1 = new SpannableString(s);
            ss1.setSpan(new ForegroundColorSpan(c1), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(ss1);
        }

        // Accuracy and all following lines appear for states 1 and 2.
        if (fixState>0) {
            sb.append("\n");
            sb.append(getString(R.string.status_acc));
            sb.append(": ");
            String ramka = "";
            for (int i=0; i<10; ++i) {
                ramka+="\u2588";
            }
            SpannableString ss1 = new SpannableString(ramka);
            int c;int c1;
            c1 = Color.GRAY;
            ss1.setSpan(new ForegroundColorSpan(c1),0,ramka.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            c=Color.RED;
            // This writes back to the field, so the 999 marker stays until the next fix supplies a
            // new accuracy.
            if (accuracy<0.00001f) accuracy=999.0f;
            // The color stays red unless the location reports accuracy; under 65 m it turns
            // yellow, under 30 m green.
            if (hasAccuracy) {
                if (accuracy<65.0f) c=Color.YELLOW;
                if (accuracy<30.0f) c=Color.GREEN;
            }
            // Colored blocks = (100 - accuracy) / 10 with integer division, 0 above 100 m, painted
            // over the gray base span; e.g. 25 m gives 75 / 10 = 7 blocks, 999 gives none.
            if (ramka.length()>0) {
                int n;
                if (accuracy>100.0f) n=0;
                    else
                        n=(int)(100-accuracy);
                n/=ramka.length();
                ss1.setSpan(new ForegroundColorSpan(c),0,n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sb.append(ss1);
            // Rounded to whole meters; the 999 marker prints as the infinity sign instead.
            if (accuracy<999.0f) {
                s = String.format(Locale.US,"%.0f", accuracy);
                if (s!=null) s += getString(R.string.st_M);
            } else {
                s = "\u221e";
            }
            ss1=new SpannableString(s);
            ss1.setSpan(new ForegroundColorSpan(c),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss1.setSpan(new StyleSpan(Typeface.BOLD),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(" ");
            sb.append(ss1);
            if ((latitude>-99999)&&(longitude>-99999)) {
                sb.append("\n");
                sb.append(getString(R.string.status_coord));
                sb.append(": ");
                s = String.format(Locale.US,"%.5f, %.5f", latitude, longitude);
                ss1=new SpannableString(s);
                c=Color.WHITE;
                ss1.setSpan(new ForegroundColorSpan(c),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new StyleSpan(Typeface.BOLD),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(ss1);
            }
            // Speed arrives in m/s and is multiplied by 3.6 for km/h; e.g. 10 m/s prints 36, or
            // 36.0 when speed accuracy is missing. Red text marks a location without a speed
            // value.
            if (speed>=0) {
                sb.append("\n");
                sb.append(getString(R.string.status_speed));
                sb.append(": ");
                s = String.format(Locale.US,"%.0f", speed*3.6f);
                c = Color.WHITE;
                if (!hasSpeed) c = Color.RED;
                if (hasSpeed && missingSpeedAccuracy) s = String.format(Locale.US,"%.1f", speed*3.6f);
                if (s != null) s += getString(R.string.st_kmh);
                ss1 = new SpannableString(s);
                ss1.setSpan(new ForegroundColorSpan(c),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new StyleSpan(Typeface.BOLD),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(ss1);
            }
            if (altitude>=-99999) {
                sb.append("\n");
                sb.append(getString(R.string.status_alt));
                sb.append(": ");
                s = String.format(Locale.US,"%.0f", altitude);
                if (s!=null) s += getString(R.string.st_M);
                ss1=new SpannableString(s);
                c=Color.WHITE;
                ss1.setSpan(new ForegroundColorSpan(c),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new StyleSpan(Typeface.BOLD),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(ss1);
            }
            // Bearing follows the same rules as speed: whole degrees, one decimal when bearing
            // accuracy is missing, red when the location has no bearing.
            if (bearing>=-399) {
                sb.append("\n");
                sb.append(getString(R.string.status_angle));
                sb.append(": ");
                s = String.format(Locale.US,"%.0f°", bearing);
                c = Color.WHITE;
                if (!hasBearing) c = Color.RED;
                if (hasBearing && missingBearingAccuracy) s = String.format(Locale.US,"%.1f°", bearing);
                ss1=new SpannableString(s);
                ss1.setSpan(new ForegroundColorSpan(c),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new StyleSpan(Typeface.BOLD),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(ss1);
            }
            // The provider name may carry a trailing asterisk added for mock locations.
            if (provider!=null && provider.length()>0) {
                sb.append("\n");
                sb.append(getString(R.string.status_provider));
                sb.append(": ");
                sb.append(provider);
            }

        }
        // State 0 shows only the red no-data label.
        if (fixState==0) {
            s = getString(R.string.ststatuslabel0);
            SpannableString ss1=new SpannableString(s);
            int c=Color.RED;
            ss1.setSpan(new ForegroundColorSpan(c),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss1.setSpan(new StyleSpan(Typeface.BOLD),0,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(ss1);
        }
        if (statusView!=null)
            statusView.setText(sb);
    }

    /**
     * Copies each accepted location into the shared fields and refreshes the text; provider
     * disable and enable set fixState to 0 and 1 and refresh too.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Updates within 500 ms of the last accepted one are dropped, which thins out the
                // two parallel requests made in startLocationUpdates.
                if (lastFixTime>0 && ((System.currentTimeMillis() - lastFixTime) < 500)) return;
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                speed = location.getSpeed();
                bearing = location.getBearing();
                altitude = location.getAltitude();
                accuracy = location.getAccuracy();
                lastFixTime = System.currentTimeMillis();
                provider = location.getProvider();
                // On API 18+ a location from a mock provider is flagged by appending "*" to the
                // provider name shown.
                if (Build.VERSION.SDK_INT>17) {
                  if (location.isFromMockProvider() && provider!=null) provider = provider + "*";
                }
                hasAccuracy = location.hasAccuracy();
                hasSpeed = location.hasSpeed();
                hasBearing = location.hasBearing();
                missingSpeedAccuracy = Build.VERSION.SDK_INT >= 26 && !location.hasSpeedAccuracy();
                missingBearingAccuracy = Build.VERSION.SDK_INT >= 26 && !location.hasBearingAccuracy();
                // Raises the state to 2; it drops to 1 only through the 7 s staleness check or
                // onProviderEnabled, and to 0 through onProviderDisabled.
                if (fixState<2) fixState=2;
                updateStatusText();
            }
        }
        public void onProviderDisabled(String provider) {
            fixState = 0;
            updateStatusText();
        }
        public void onProviderEnabled(String provider) {
            fixState = 1;
            updateStatusText();
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gpslayout);
        setTitle(getString(R.string.gpstitle));
        // getActionBar returns null when the theme has no action bar; the resulting exception is
        // swallowed and the screen works without the icon and Up arrow.
        try {
            getActionBar().setIcon(R.drawable.gps);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {}
        // Views are looked up here, before onResume registers any listener, so callbacks always
        // see the bound views.
        statusView = (TextView) findViewById(R.id.tw);
        satelliteContainer = (LinearLayout) findViewById(R.id.GPSIndicator);
    }

    @Override
    protected void onPause() {
        // Stopping before super.onPause releases location and status updates whenever the activity
        // leaves the foreground; onResume registers them again.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

}
