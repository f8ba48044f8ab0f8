/*
 * Shows the alert panel for an approaching speed camera. It builds a portrait or landscape layout,
 * fills it from GPS callbacks, and draws camera markers over a map held in a WebView.
 * rebuildLayout must run before the other callbacks are useful: it inflates the views, reads
 * colors and map settings from SharedPreferences, wires the click handlers and starts the map
 * refresher. onPosition updates the speed, the GPS accuracy bars and the map zoom, and once the
 * page has answered it asks the page script to move the map. The page calls back through
 * MapJsBridge, and placeRadarMarkers then draws markers from the tracker's candidate list on the
 * UI thread. onFix fills the alert itself, while hideAlerts, onStateChanged and saveState clear it
 * and stop timers; mapState, lastLat/lastLon and mapZoom are shared between these paths.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalix.util.AppLog;
import com.solvalix.util.SpeedcamData;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RadarOverlay implements GPSService.StateListener{
    /**
     * Semi-transparent gray for an unlit GPS accuracy bar; lit bars take speedColor instead.
     */
    static int dimColor = Color.parseColor("#70505050");
    BaseActivity activity;
    GPSService gpsService;
    AlertManager alertManager;
    /**
     * The candidate list and map center come from this tracker. setGpsService sets it from the GPS
     * service and clears it to null together with the service, which makes onFix and
     * placeRadarMarkers return at once.
     */
    SpeedCameraTracker radarModel;
    FrameLayout container;
    LinearLayout mainLayout;
    LinearLayout alertLayout;
    LinearLayout infoLayout;

    /**
     * Four bars showing GPS accuracy; updateLevelColors lights between zero and four of them, and
     * onStateChanged makes them transparent while there is no fix.
     */
    TextView levelText0;
    TextView levelText1;
    TextView levelText2;
    TextView levelText3;
    AutoResizeTextView radarTitleText;
    AutoResizeTextView radarDescrText;
    ImageView gpsIcon;
    ImageView carIcon;
    ImageView audioIcon;
    ImageView optionsIcon;
    LinearLayout angleLayout;
    LinearLayout captionLayout;
    ImageView alertRadarIcon;
    ImageView alertBackIcon;
    ImageView spbkgIcon;
    FrameLayout speedLayout;
    AutoResizeTextView alertDistText;
    AutoResizeTextView curSpeedText;
    AutoResizeTextView avgSpeedText;
    AutoResizeTextView speedKmhText;
    AutoResizeTextView speedText;
    FrameLayout distIndicator;
    LinearLayout separator1;
    LinearLayout separator2;
    TextView distDone, distRest;
    TextView errorMsg;
    ImageView radarIcon1;
    AutoResizeTextView distText1;
    ImageView radarIcon2;
    AutoResizeTextView distText2;
    ImageView radarIcon3;
    AutoResizeTextView distText3;

    /**
     * Read from the "settings_andFont" preference; when set, rebuildLayout loads a bundled font
     * into each alert text view.
     */
    boolean customFont=false;

    /**
     * Created on the calling thread in rebuildLayout; mapRefresher and runJavascript schedule map
     * reloads on it, and saveState removes them.
     */
    Handler handler;
    /**
     * Configuration of the last build; rebuildLayout skips rebuilding while the orientation still
     * matches it.
     */
    Configuration lastConfig;


    /**
     * Value 2 selects the layout with the map and any other value the simple alert layout; it is
     * read from preferences and forced to 1 on the lock screen.
     */
    int contentType=0;
    /**
     * Passed as the second argument of the page's init call once the map page finishes loading.
     */
    int mapType=2;
    /**
     * Defaults that rebuildLayout overwrites from the color preferences.
     */
    int radarTitleColor = Color.parseColor(MainScreenController.defaultTextColor);
    int radarDescrColor = Color.parseColor(MainScreenController.defaultDescrColor);
    int bgColor = Color.parseColor(MainScreenController.defaultBgColor);
    int speedColor = Color.parseColor(MainScreenController.highlightColor);
    int distColor = Color.parseColor(MainScreenController.accentColor);
    int indicatorColor = Color.parseColor(MainScreenController.overlayColor);

    int speedBgMode=0; // 0 - green text, 1 - colored bg white text


    /**
     * A failed container lookup is only logged; with a null container, rebuildLayout does not
     * attach its layout.
     */
    RadarOverlay(BaseActivity targetActivity){
        activity=targetActivity;
        try {
            container = (FrameLayout) activity.findViewById(R.id.container);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }



    // HUD elements
    HUDLayout HUDMain;
    Button stopButton;
    /**
     * Each marker on the map uses tagBase plus its alert id as its view tag. Each pass of
     * placeRadarMarkers retags the markers it keeps to the other base (100000000 or 200000000),
     * removes any child still holding the old base, then swaps. The center marker's tag 99999999
     * lies below both ranges and is not removed.
     */
    int tagBase=100000000;
    /**
     * Replaced with the saved map zoom in rebuildLayout, then stepped by speed in onPosition.
     */
    float zoomLevel=17; // default zoom -> high
    /**
     * Mirrors a map move onto native markers drawn as child views of the WebView.
     * centerLat/centerLon is the new map center; the latitude and longitude of oldLat/oldLon give
     * the half-height and half-width of the visible map in meters. The method returns at once when
     * there is no tracker or candidate list. The rest runs on the UI thread because bridge calls
     * arrive on another thread.
     */
    private void placeRadarMarkers(final double oldLat, final double oldLon, final double centerLat, final double centerLon, final float zoom){
        if(radarModel==null) return; // no candidates
        if(radarModel.candidates==null)  return; // no candidates
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Markers created in this pass fade in only when the existing markers were kept;
                // after the full clear below they appear at once.
                boolean newMarkers=true;
                try {
                    // A previous zoom below 10, or a zoom change of more than 1.5 levels, drops
                    // every child view, markers and center alike, since positions from the old
                    // scale no longer fit. Example: a stored 16 and a new 14 differ by 2, so all
                    // are cleared.
                    if (mapZoom<10 || Math.abs(mapZoom-zoom)>1.5) {
                        mapView.removeAllViews();
                        newMarkers=false;
                    }
                }catch (Exception e){
                    AppLog.logException(e); newMarkers=true;
                }

                // same map
                if(Math.abs(centerLat-lastLat)<0.001 && Math.abs(centerLon-lastLon)<0.001 && zoom>12){
                    // Markers are redrawn only when the page's center lies within 0.001 degrees of
                    // the last GPS fix and zoom is above 12. lastLat/lastLon start at -199, so
                    // nothing is drawn before the first onPosition. dl is the north-south distance
                    // from the center to oldLat, and dstart the east-west distance to oldLon.
                    double dl = ThisApp.distanceMeters(centerLat, centerLon, oldLat, centerLon);
                    double dstart=ThisApp.distanceMeters(centerLat, centerLon, centerLat, oldLon);
                    // arad is the diagonal, the farthest a visible marker can lie from the center.
                    // Example: dl 300 m and dstart 400 m give arad 500 m.
                    double arad=Math.sqrt(dstart*dstart+dl*dl);
                    double mw= (double) (mapView.getWidth()/2);
                    double mh= (double) (mapView.getHeight()/2);
                    // Skips a map under 10 pixels on either half-axis, or under 10 m across, which
                    // also keeps the meters-per-pixel divisors away from zero. Returning here also
                    // skips the mapZoom update at the end.
                    if(mw<10 || mh<10 ||dstart<10) return;
                    // Meters per pixel on each axis. Example: dstart 400 m over a half-width of
                    // 200 px gives 2 m per pixel.
                    double meterstoPixelh=dstart/mw;
                    double meterstoPixelv=dl/mh;
                    // shift and its bearing describe the step from the last fix to the new center.
                    // posX/posY turn that step into pixels, with y negated because screen y grows
                    // downward. Example: 20 m due east at 2 m per pixel gives posX 10 and posY
                    // about 0.
                    double shift=ThisApp.distanceMeters(centerLat, centerLon, lastLat, lastLon);
                    double mapRotationNew;
                    mapRotationNew=ThisApp.bearing(lastLat, lastLon, centerLat, centerLon);
                    double brad=Math.toRadians(mapRotationNew);
                    float posX=(float)(Math.sin(brad)*shift/meterstoPixelh);
                    float posY=-(float)(shift*Math.cos(brad)/meterstoPixelv);
                    int newBase;
                    // The other tag range, used for the markers kept or created in this pass.
                    if(tagBase==100000000) newBase=200000000; else newBase=100000000;
                    // draw center
                    final int centerTag=99999999;
                    MapCenterView centerView=(MapCenterView)(mapView.findViewWithTag(centerTag));
                    if(centerView==null){

                        centerView=new MapCenterView(activity);
                        centerView.setTag(centerTag);
                        // Placed so that its middle sits on the map's middle pixel.
                        float x=(float) (mw-(double)centerView.getHalfWidth());
                        centerView.setX(x);
                        float y=(float) (mh-(double)centerView.getHalfHeight());
                        centerView.setY(y);
                        mapView.addView(centerView);
                    }
                    if(centerView!=null){
                        // Rotates from the previous heading to the new bearing, both offset by
                        // MapCenterView.defaultAngle, about the view's center over one second.
                        // Fill-after keeps the final angle, and mapRotation stores it as the start
                        // angle of the next rotation.
                        Animation an=new RotateAnimation((float)(mapRotation+MapCenterView.defaultAngle), (float)(MapCenterView.defaultAngle+mapRotationNew), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        an.setDuration(1000);// in ms
                        an.setRepeatCount(0);
                        an.setFillAfter(true);
                        centerView.setAnimation(an);
                        mapRotation=mapRotationNew;
                    }

                    if(radarModel==null) return;
                    ArrayList<GpsData> can=radarModel.candidates;
                    if(can==null) return;
                    synchronized (can)
                    {
                        for(GpsData gps: radarModel.candidates){
                            if(gps==null) continue;
                            if(gps.settings==null) continue;
                            if(gps.type==907) continue;
                            if(gps.settings.enabled!=1) continue;
                            // A candidate is drawn only when its angleDiff is in [0, 15), or in
                            // [0, 90) for type 208, and its distance is above 0 and below arad.
                            boolean inAngle=(gps.angleDiff>=0 && gps.angleDiff<15) ? true : false;
                            if(gps.type == 208){
                                inAngle=(gps.angleDiff>=0 && gps.angleDiff<90) ? true : false;
                            }
                            int distance=gps.distance;
                            if(! (distance<arad)) continue;
                            if(! (distance>0)) continue;
                            if(! (inAngle)) continue;
                            // Screen position from distance and bearingToAlert, measured from the
                            // map center: x grows to the east and y shrinks to the north. Example:
                            // 100 m at bearing 0, at 2 m per pixel with a half-height of 300 px,
                            // gives rry 250, which is 50 px above center.
                            double brad2=Math.toRadians(gps.bearingToAlert);
                            double rrx=mw+(((double)gps.distance*Math.sin(brad2)))/(meterstoPixelh);
                            double rry=mh-(((double)gps.distance* Math.cos(brad2)))/(meterstoPixelv);
                            int id = gps.alertId ;
                            int point_id = tagBase+id;
                            int point_id_new=newBase+id;
                            // Looks the marker up under the current base; a marker not drawn in
                            // the last pass is treated as new.
                            BitmapMarkerView cameraIcon=(BitmapMarkerView)mapView.findViewWithTag(point_id);
                            // Only points strictly inside the view bounds are shown; a marker
                            // outside them fades out and is removed.
                            if(rrx>0 && rry>0 && rrx<mapView.getWidth() && rry<mapView.getHeight()){
                                AnimationSet animSet = new AnimationSet(true);
                                animSet.setFillAfter(true);
                                if(cameraIcon==null){
                                    // New marker
                                    cameraIcon=new BitmapMarkerView(activity, gps.settings.getIconRes());
                                    // Tagged with the new base so that the cleanup loop below
                                    // keeps it.
                                    cameraIcon.setTag(point_id_new);
                                    float x= (float) rrx-cameraIcon.getHalfWidth();
                                    cameraIcon.setX(x);
                                    float y= (float) rry-cameraIcon.getHalfHeight();
                                    cameraIcon.setY(y);
                                    mapView.addView(cameraIcon);
                                    if(Build.VERSION.SDK_INT>=21) {
                                        // Lower group numbers get higher elevation and draw on
                                        // top. Example: group 10 gives 504, group 100 gives 495.
                                        cameraIcon.setElevation((float) (5050 - gps.settings.group) / 10f);
                                    }
                                    if(newMarkers){
                                        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                                        fadeIn.setDuration(500);
                                        fadeIn.setStartOffset(0);
                                        fadeIn.setFillAfter(true);
                                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) { }
                                            @Override
                                            public void onAnimationEnd(Animation animation) { }
                                            @Override
                                            public void onAnimationRepeat(Animation animation) { }
                                        });
                                        animSet.addAnimation(fadeIn);
                                    }
                                }else{
                                    // update marker tag
                                    cameraIcon.setTag(point_id_new);
                                    // Moves a kept marker to its new base position, and the slide
                                    // below starts from there.
                                    float x= (float) rrx-cameraIcon.getHalfWidth();
                                    cameraIcon.setX(x);
                                    float y= (float) rry-cameraIcon.getHalfHeight();
                                    cameraIcon.setY(y);
                                }
                                if(cameraIcon!=null) { // move marker
                                    // Each drawn marker slides by the same posX/posY offset over
                                    // 870 ms, just under the center's one-second rotation;
                                    // fill-after leaves it at the slid position.
                                    TranslateAnimation anim = new TranslateAnimation(0, posX, 0, posY);
                                    anim.setDuration(870);// in ms
                                    anim.setStartOffset(0);
                                    anim.setFillAfter(true);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) { }
                                        @Override
                                        public void onAnimationEnd(Animation animation) {  }
                                        @Override
                                        public void onAnimationRepeat(Animation animation) { }
                                    });
                                    animSet.addAnimation(anim);
                                    cameraIcon.startAnimation(animSet);
                                }

                            }else{
                                if(cameraIcon!=null) {
                                    AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                                    fadeOut.setDuration(500);
                                    fadeOut.setStartOffset(0);
                                    fadeOut.setFillAfter(true);
                                    cameraIcon.startAnimation(fadeOut);
                                    mapView.removeView(cameraIcon);
                                }
                            }
                        }
                    }
                    // cleanup old markers
                    for(int i=mapView.getChildCount()-1;i>=0;i--)
                    {
                        View child=mapView.getChildAt(i);
                        if(child!=null){
                            // A child still tagged in the old range was not kept in this pass, for
                            // example a candidate that left the list or failed a filter, so it is
                            // removed. The loop runs backwards so removals do not shift indexes
                            // that are still to be visited.
                            if((Integer)(child.getTag())>=tagBase && (Integer)(child.getTag())<tagBase+100000000){
                                mapView.removeView(child);
                            }
                        }
                    }
                    // Later passes look markers up under the range just assigned.
                    tagBase=newBase;
                }
                // Becomes the previous zoom for the clear test at the start of the next pass;
                // saveState also stores it in preferences.
                mapZoom=zoom;
            }
        });
    }
    /**
     * Returns the alert area to its idle look: the caption, indicator and angle dots are hidden,
     * and the icons and nearby-camera rows are cleared. The speed texts go back to speedColor,
     * since onFix may have turned them yellow or red, and infoLayout's visibility is left
     * unchanged.
     */
    void resetAlertViews(){
        if(captionLayout!=null) captionLayout.setVisibility(View.INVISIBLE);
        if(distIndicator!=null) distIndicator.setVisibility(View.INVISIBLE);
        if(angleLayout!=null) angleLayout.setVisibility(View.INVISIBLE);
        if(alertRadarIcon!=null) alertRadarIcon.setImageDrawable(null);
        if(alertBackIcon!=null) alertBackIcon.setVisibility(View.GONE);
        if(spbkgIcon!=null) spbkgIcon.setImageDrawable(null);
        if(speedText!=null) speedText.setText("");
        if(separator1!=null) separator1.setVisibility(View.INVISIBLE);
        if(separator2!=null) separator2.setVisibility(View.INVISIBLE);


        if(distText1!=null) distText1.setText("");
        if(radarIcon1!=null) radarIcon1.setVisibility(View.GONE);
        if(distText2!=null) distText2.setText("");
        if(radarIcon2!=null) radarIcon2.setVisibility(View.GONE);
        if(distText3!=null) distText3.setText("");
        if(radarIcon3!=null) radarIcon3.setVisibility(View.GONE);
        if(curSpeedText!=null)  curSpeedText.setTextColor(speedColor);
        if(speedKmhText!=null)  speedKmhText.setTextColor(speedColor);
        if(avgSpeedText!=null)  avgSpeedText.setVisibility(View.GONE);
    }
    @Override
    public void onFix(GpsData current,int avgSpeed,int dist1, int type1, int dist2, int type2, int dist3, int type3) {
        // Fills the alert for the nearest camera in current, plus up to three further cameras
        // given as distance/type pairs. An avgSpeed above 0 switches the distance line to
        // average-speed mode, and nothing is shown without a tracker.
        if(radarModel==null) return;
        if(infoLayout!=null) infoLayout.setVisibility(View.VISIBLE);
        if(captionLayout!=null) captionLayout.setVisibility(View.VISIBLE);
        if(distIndicator!=null) distIndicator.setVisibility(View.VISIBLE);
        if(angleLayout!=null) angleLayout.setVisibility(View.VISIBLE);


        if(separator1!=null) separator1.setVisibility(View.VISIBLE);
        if(separator2!=null) separator2.setVisibility(View.VISIBLE);

        // image
        try {
            // Icons are found by the name "r" plus the camera type; getIdentifier returns 0 for a
            // missing name, so the current image is kept.
            String strName = "r"+current.type;
            int imgRes = activity.getResources().getIdentifier(strName, "drawable", activity.getPackageName());
            if(alertRadarIcon!=null && imgRes>0) alertRadarIcon.setImageResource(imgRes);
            // The back icon is shown only for kind 1.
            if(alertBackIcon!=null ) alertBackIcon.setVisibility(current.kind==1?View.VISIBLE:View.GONE);
        }catch (Exception e){
            AppLog.logException(e);
        }

        // distance
        if(alertDistText!=null){
            // The line has three parts rendered as HTML: a small prefix ("-" or empty), the
            // number, and a doubly small unit.
            String distNum="";
            String distUnit="";
            String distsUnit="";
            if(avgSpeed>0) {
                if(avgSpeedText==null) distNum="";
                else{
                    // With an average-speed reading, a primary distance of exactly 1 switches the
                    // display to the secondary distance with a leading "-". Otherwise the
                    // distance is shown only when it exceeds 10.
                    if(current.distance==1 && current.lastDistance>0){
                        // Example: lastDistance 1500 gives "1,5" km, 12000 gives "12" km, and 800
                        // stays "800" with the meter unit. The dot is swapped for a comma after
                        // formatting with Locale.US.
                        distNum =  "" + current.lastDistance;
                        distUnit = activity.getString(R.string.st_M);
                        if(current.lastDistance>1000) {
                            distNum = String.format(Locale.US, "%.1f", (float) current.lastDistance / 1000f);
                            distUnit = activity.getString(R.string.st_km);
                        }
                        if(current.lastDistance>10000) {
                            distNum = String.format(Locale.US, "%.0f", (float) current.lastDistance / 1000f);
                            distUnit = activity.getString(R.string.st_km);
                        }
                        distNum = distNum.replace(".",",");
                        distsUnit="-";
                    }else {
                        if (current.distance > 10) {
                            distNum = "" + current.distance;
                            distUnit = activity.getString(R.string.st_M);
                        }
                    }
                    avgSpeedText.setVisibility(View.VISIBLE);
                    avgSpeedText.setText("~"+String.valueOf(avgSpeed));
                }
            }
            else {
                // Without an average speed, a distance over 10 is shown as it is. A distance under
                // 10 with a positive lastDistance shows lastDistance with a "-" prefix. A distance
                // of exactly 10 sets neither, so the number and unit stay empty.
                if ((current.distance > 10) || (current.lastDistance>0)) {
                    if (current.distance > 10) distNum = "" + current.distance;
                    if (current.distance < 10 && current.lastDistance>0) {
                        distNum = "" + current.lastDistance;
                        distsUnit = "-";
                    }

                    if(distNum.length()>0) distUnit = activity.getString(R.string.st_M);
                    alertDistText.setBackgroundColor(Color.TRANSPARENT);
                    alertDistText.setTextColor(distColor);
                    alertDistText.setShadowLayer(1.1f, 0.3f, 0.7f, Color.BLACK);
                    if(avgSpeedText!=null) avgSpeedText.setVisibility(View.GONE);
                }else{
                    alertDistText.setText("");
                    alertDistText.setBackgroundColor(Color.TRANSPARENT);
                    alertDistText.setTextColor(distColor);
                    alertDistText.setShadowLayer(1.1f, 0.3f, 0.7f, Color.BLACK);
                    if(avgSpeedText!=null) avgSpeedText.setVisibility(View.GONE);

                }
            }
            // Html.fromHtml renders the small tags as smaller text spans. Example: the prefix "-",
            // 250 and the meter string give a small "-", a full-size 250 and a smaller unit.
            alertDistText.setText(Html.fromHtml("<small>"+distsUnit+"</small>"+distNum+"<small><small>" + distUnit + "</small></small>"));
        }
        // speed
        if(curSpeedText!=null) {
            // The speed text stays green when current.refSpeed is 0 or below.
            int color=Color.GREEN;
            if(current.refSpeed>0){
                // current.refSpeed is compared against SpeedCameraTracker.currentSpeed. Being above
                // it turns the text yellow, and being more than 20 above turns it red. With 60 and
                // 75 the text is yellow; with 60 and 85 it is red.
                if(current.refSpeed<SpeedCameraTracker.currentSpeed) {// warn
                    color = Color.YELLOW;
                }
                if(current.refSpeed+20<SpeedCameraTracker.currentSpeed) {// alert
                    color = Color.RED;
                }
                // In background mode the speed area is colored instead and the text turns white;
                // more than 40 above refSpeed moves the background from dark red to full red.
                // Example: refSpeed 60 with speed 90 gives dark red, and with 105 full red.
                if(speedBgMode==1){
                    int color3 = Color.rgb(0,255,0);
                    if(current.refSpeed<SpeedCameraTracker.currentSpeed) {// warn
                        color3 = Color.rgb(255,255,0);
                    }
                    if(current.refSpeed+20<SpeedCameraTracker.currentSpeed) {// alert
                        color3 = Color.rgb(175,0,0);
                    }

                    if(current.refSpeed+40<SpeedCameraTracker.currentSpeed){
                        color3 = Color.rgb(255, 0,0);
                    }
                    if (speedLayout != null) {
                        speedLayout.setBackgroundColor(color3);
                    }
                    color=Color.WHITE;
                }
            }else {
                color=Color.GREEN;
            }
            curSpeedText.setTextColor(color);
            if(speedKmhText!=null) {
                speedKmhText.setTextColor(color);
                speedKmhText.setText(R.string.st_kmh);
            }
            // The number shown here is SpeedCameraTracker.currentSpeed, which replaces the value
            // written by onPosition.
            curSpeedText.setText(String.valueOf(SpeedCameraTracker.currentSpeed));
        }
        // Example: refSpeed 90 with an average of 90 gives green, 100 gives yellow, and 115 gives
        // red.
        if(avgSpeed>0 && avgSpeedText!=null && current.refSpeed>0) {
            int color;
            // The average-speed text is green at or below current.refSpeed, yellow above it, and red
            // when more than 20 above.
            if(current.refSpeed>=avgSpeed){
                color = Color.GREEN;
            }else{
                color = Color.YELLOW;
            }
            if(current.refSpeed+20<avgSpeed){
                color = Color.RED;
            }
            avgSpeedText.setTextColor(color);
        }
        if(speedText!=null) {
            // A refSpeed above 0 is shown over the spbkg background image; otherwise both are
            // cleared.
            if(current.refSpeed>0) {
                speedText.setText(String.valueOf(current.refSpeed));
                spbkgIcon.setImageResource(R.drawable.spbkg);
            }else {
                speedText.setText("");
                spbkgIcon.setImageDrawable(null);
            }
        }

        //  title
        try {
            // Titles come from string resources named "rs" plus the type. A missing name yields id
            // 0, getString then throws, and the catch keeps the previous title. Vehicle class 6 or
            // 7 appends a suffix string after a dash.
            String strName = "rs"+current.type;
            int strRes = activity.getResources().getIdentifier(strName, "string", activity.getPackageName());
            String title=activity.getString(strRes);
            if(radarTitleText!=null && title!=null && title.length()>0) {
                if(current.vehicleClass==6){
                    title=title+"-"+activity.getString(R.string.st_Sh);
                }
                if(current.vehicleClass==7){
                    title=title+"-"+activity.getString(R.string.st_Db);
                }
                radarTitleText.setText(title);
            }
        }catch (Exception e){
            AppLog.logException(e);
        }

        // distance indicator
        if(distDone!=null && distRest!=null) { // progress bar
            try {
                // The bar is split by weights in proportion to the distance covered. Example:
                // startDistance 1000 and lastDistance 250 give distDone 0.75 and distRest 0.25.
                // When either value is 10 or less, or no progress was made, distDone takes the
                // whole bar.
                if(current.startDistance>10 && current.lastDistance>10 && current.startDistance>current.lastDistance) {
                    LinearLayout.LayoutParams params1= new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
                    params1.weight=1f*(current.startDistance-current.lastDistance)/(float)current.startDistance;
                    distDone.setLayoutParams(params1);
                    LinearLayout.LayoutParams params2= new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
                    params2.weight=1f-params1.weight;
                    distRest.setLayoutParams(params2);
                }else{
                    LinearLayout.LayoutParams params1= new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
                    params1.weight=1f;
                    distDone.setLayoutParams(params1);
                    LinearLayout.LayoutParams params2= new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
                    params2.weight=0f;
                    distRest.setLayoutParams(params2);
                }
                // Both backgrounds are recolored as GradientDrawable; a background of another type
                // throws on the cast and is only logged.
                Drawable drawable = distRest.getBackground();
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                gradientDrawable.setStroke(1,indicatorColor);
                gradientDrawable.setColor(indicatorColor);
                if(distIndicator!=null) {
                    drawable = distIndicator.getBackground();
                    gradientDrawable=(GradientDrawable)drawable;
                    gradientDrawable.setStroke(1,indicatorColor);
                }

            }catch (Exception e){
                AppLog.logException(e);
            }
        }

        // angle
        double avgAngle=current.relativeBearing/current.angleLimit;
        int amax=5+(int)(Math.signum(avgAngle)*6*avgAngle*avgAngle);
        if(amax<0) amax=0;
        if(amax>10) amax=10;
        if(angleLayout!=null && alertLayout!=null) {
            int background =Color.argb(100, 0, 240, 255);
            angleLayout.setBackgroundColor(background);
            // The dots are views with ids "ang0" through "ang10" in the alert layout. The dot at
            // amax is bright, its two neighbors mid-tone and the rest dark, and an id not found in
            // the layout is skipped.
            for (int i = 0; i <=10; i++) {
                int arrowid = activity.getResources().getIdentifier("ang" + i, "id", activity.getPackageName());
                if (arrowid > 0) {
                    try {
                        TextView colorleft = (TextView) alertLayout.findViewById(arrowid);
                        // Set the dot colors
                        if (colorleft != null) {
                            if(amax==i) colorleft.setBackgroundColor(Color.argb(250, 0, 240, 255));
                            else if(amax==i-1 || amax==i+1) {
                                colorleft.setBackgroundColor(Color.argb(80, 0, 70, 85));
                            }
                            else {
                                colorleft.setBackgroundColor(Color.argb(80, 0, 0, 0));
                            }

                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        }

        // descr
        if(radarDescrText!=null) {
            // An empty or null description hides the view; below API level 16 the view keeps its
            // space, with empty text.
            if(current.text!=null && current.text.length()>0) {
                radarDescrText.setVisibility(View.VISIBLE);
                radarDescrText.setText(current.text);
            }else{
                radarDescrText.setText("");
                if(Build.VERSION.SDK_INT>=16) radarDescrText.setVisibility(View.GONE);
            }
        }

        // The three further cameras are shown only for distances above 1, 2 and 3 respectively;
        // otherwise their rows are cleared and their icons hidden. Each icon is looked up as "r"
        // plus its type, like the main icon.
        if(dist1>1){
            if(distText1!=null) {
                distText1.setText(String.valueOf(dist1)+activity.getString(R.string.st_M));
                distText1.setTextColor(distColor);
            }
            int iconRes = activity.getResources().getIdentifier("r"+ type1, "drawable", activity.getPackageName());
            if(radarIcon1!=null && iconRes>0)  {
                radarIcon1.setImageResource(iconRes);
                radarIcon1.setVisibility(View.VISIBLE);
            }
        }else{
            if(distText1!=null) distText1.setText("");
            if(radarIcon1!=null) radarIcon1.setVisibility(View.GONE);
        }
        if(dist2>2){
            if(distText2!=null)  {
                distText2.setText(String.valueOf(dist2)+activity.getString(R.string.st_M));
                distText2.setTextColor(distColor);
            }
            int iconRes = activity.getResources().getIdentifier("r"+ type2, "drawable", activity.getPackageName());
            if(radarIcon2!=null && iconRes>0)   {
                radarIcon2.setImageResource(iconRes);
                radarIcon2.setVisibility(View.VISIBLE);
            }

        }else{
            if(distText2!=null) distText2.setText("");
            if(radarIcon2!=null) radarIcon2.setVisibility(View.GONE);
        }
        if(dist3>3){
            if(distText3!=null)  {
                distText3.setText(String.valueOf(dist3)+activity.getString(R.string.st_M));
                distText3.setTextColor(distColor);
            }
            int iconRes = activity.getResources().getIdentifier("r"+ type3, "drawable", activity.getPackageName());
            if(radarIcon3!=null && iconRes>0)  {
                radarIcon3.setImageResource(iconRes);
                radarIcon3.setVisibility(View.VISIBLE);
            }

        }else{
            if(distText3!=null) distText3.setText("");
            if(radarIcon3!=null) radarIcon3.setVisibility(View.GONE);
        }

    }
    /**
     * Clears the alert, stops the GPS blink timer and the map reloads, and notifies the activity.
     * It stores mapZoom as "mapoldZoom", which rebuildLayout reads back with a floor of 14.
     */
    void  saveState(){
        resetAlertViews();
        // Timer.cancel discards the scheduled blink task, and nulling the field lets
        // onStateChanged create a fresh timer.
        if(blinkTimer!=null)   blinkTimer.cancel();
        blinkTimer=null;
        if(handler!=null) handler.removeCallbacks(mapRefresher);
        activity.onAlertHidden();
        try {
            // apply writes the preference asynchronously; any exception here is only logged.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putFloat("mapoldZoom", mapZoom);
                editor.apply();
            }
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }
    /**
     * Unlike saveState, this leaves the blink timer and the map refresher running.
     */
    void hideAlerts(){
        resetAlertViews();
        activity.onAlertHidden();
    }

    /**
     * Maps GPS accuracy to lit bars. 10 or less lights all four, above 10 and under 30 lights
     * three, 30 to under 50 two, 50 to under 100 one, and 100 to under 250 none. At 250 or above
     * no branch matches, so the bars keep their last colors. Example: 35 lights two.
     */
    void updateLevelColors(float accuracy, boolean fix){
        if(gpsIcon!=null && levelText0!=null && levelText1!=null && levelText2!=null&& levelText3!=null) {
            if (accuracy >= 100 && accuracy < 250) {
                levelText0.setBackgroundColor(dimColor);
                levelText1.setBackgroundColor(dimColor);
                levelText2.setBackgroundColor(dimColor);
                levelText3.setBackgroundColor(dimColor);
            }
            if (accuracy >= 50 && accuracy < 100) {
                levelText0.setBackgroundColor(speedColor);
                levelText1.setBackgroundColor(dimColor);
                levelText2.setBackgroundColor(dimColor);
                levelText3.setBackgroundColor(dimColor);
            }
            if (accuracy >= 30 && accuracy < 50) {
                levelText0.setBackgroundColor(speedColor);
                levelText1.setBackgroundColor(speedColor);
                levelText2.setBackgroundColor(dimColor);
                levelText3.setBackgroundColor(dimColor);
            }
            if (accuracy > 10 && accuracy < 30) {
                levelText0.setBackgroundColor(speedColor);
                levelText1.setBackgroundColor(speedColor);
                levelText2.setBackgroundColor(speedColor);
                levelText3.setBackgroundColor(dimColor);
            }
            if (accuracy <= 10 ) {
                levelText0.setBackgroundColor(speedColor);
                levelText1.setBackgroundColor(speedColor);
                levelText2.setBackgroundColor(speedColor);
                levelText3.setBackgroundColor(speedColor);
            }
        }
        // The car and audio icons reflect the static GPSService.motoActive and
        // AlertManager.soundEnabled flags on each call, tinted with speedColor.
        if(carIcon!=null && gpsService!=null) {
            carIcon.setImageResource(GPSService.motoActive ? R.drawable.rs4030m : R.drawable.rs4030a);
            carIcon.setColorFilter(speedColor);
        }
        if(audioIcon!=null && gpsService!=null && alertManager!=null) {
            audioIcon.setImageResource(AlertManager.soundEnabled ? R.drawable.aud1 : R.drawable.aud0);
            audioIcon.setColorFilter(speedColor);
        }
    }
    /**
     * Drives the state-1 blink; it is cancelled and nulled in states 0 and 2 and by saveState.
     */
    private Timer blinkTimer;
    /**
     * Flips on each blink tick: true draws the yellow icon and false clears it.
     */
    boolean blinkState=false;
    @Override
    public void onStart() {

    }
    /**
     * A null service clears the model and the alert manager too, so onFix returns early and the icon
     * refreshes are skipped.
     */
    void setGpsService(GPSService service){
            // A non-null service is kept, the tracker is taken from its navigator along with its
            // alert manager, and the car and audio icons are refreshed at once.
            if(service!=null) {
                gpsService = service;
                radarModel=gpsService.navigator;
                alertManager=gpsService.alertManager;
                if(carIcon!=null) {
                    carIcon.setImageResource(GPSService.motoActive ? R.drawable.rs4030m : R.drawable.rs4030a);
                    carIcon.setColorFilter(speedColor);
                }
                if(audioIcon!=null) {
                    audioIcon.setImageResource(AlertManager.soundEnabled ? R.drawable.aud1 : R.drawable.aud0);
                    audioIcon.setColorFilter(speedColor);
                }
            }
            else{
                gpsService = null;
                radarModel=null;
                alertManager=null;
            }
    }

    @Override
    public void onStateChanged(int state) {
        // States below 2 clear any shown alert, make all bars transparent and show the GPS icon;
        // state 2 hides the icon and leaves the bars for updateLevelColors to color.
        if(state<2) hideAlerts();
        if(gpsIcon!=null){
            // The icon is cleared first so that each state below draws it again.
            gpsIcon.setImageDrawable(null);
            if(state<2) {
                if (levelText0 != null)  {levelText0.setBackgroundColor(Color.TRANSPARENT);levelText0.setVisibility(View.VISIBLE);}
                if (levelText1 != null) {levelText1.setBackgroundColor(Color.TRANSPARENT);levelText1.setVisibility(View.VISIBLE);}
                if (levelText2 != null)  {levelText2.setBackgroundColor(Color.TRANSPARENT);levelText2.setVisibility(View.VISIBLE);}
                if (levelText3 != null) {levelText3.setBackgroundColor(Color.TRANSPARENT);levelText3.setVisibility(View.VISIBLE);}
                if (gpsIcon != null) {gpsIcon.setVisibility(View.VISIBLE);}
            }
            // State 0 stops any blinking and shows a steady red icon.
            if(state==0){
                if(blinkTimer!=null)   blinkTimer.cancel();
                blinkTimer=null;
                gpsIcon.setImageResource(R.drawable.fbgps);
                gpsIcon.setColorFilter(Color.RED);
            }
            if(state==1){ // blink the gps icon
                if(blinkTimer!=null)   blinkTimer.cancel();
                // An earlier timer is cancelled first, so only one blink task is scheduled. The
                // task starts after 500 ms and repeats every 500 ms on the timer's own thread,
                // posting each toggle to the main looper because views may only be changed there.
                blinkTimer = new Timer();
                blinkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(blinkState)
                                    {gpsIcon.setImageResource(R.drawable.fbgps);gpsIcon.setColorFilter(Color.YELLOW);}
                                else gpsIcon.setImageResource(0);
                                blinkState=!blinkState;
                            }
                        });
                    }
                }, 500, 500);
            }
            // State 2 stops the blink and hides the icon; the green image set afterwards stays
            // hidden until a state below 2 shows the icon again.
            if(state==2){
                if(blinkTimer!=null)   blinkTimer.cancel();
                blinkTimer=null;
                if (gpsIcon != null) {gpsIcon.setVisibility(View.GONE);}
                if(levelText0!=null) levelText0.setVisibility(View.VISIBLE);
                if(levelText1!=null) levelText1.setVisibility(View.VISIBLE);
                if(levelText2!=null) levelText2.setVisibility(View.VISIBLE);
                if(levelText3!=null) levelText3.setVisibility(View.VISIBLE);
                gpsIcon.setImageResource(R.drawable.fbgps);
                gpsIcon.setColorFilter(Color.GREEN);
            }
        }
        // The car and audio icons are refreshed on every state change as well.
        if(carIcon!=null && gpsService!=null) {
            carIcon.setImageResource(GPSService.motoActive ? R.drawable.rs4030m : R.drawable.rs4030a);
            carIcon.setColorFilter(speedColor);
        }
        if(audioIcon!=null && gpsService!=null && alertManager!=null) {
            audioIcon.setImageResource(AlertManager.soundEnabled ? R.drawable.aud1 : R.drawable.aud0);
            audioIcon.setColorFilter(speedColor);
         }
    }

    WebView mapView;
    FrameLayout mapContainer;

    /**
     * Reloads the map page while mapState is below 4, checking the network each time. With a
     * connection it loads the page and clears the error; without one it hides the map and shows
     * the no-connection message. It reschedules itself every 7 seconds and stops once the bridge
     * has set mapState to 4.
     */
    private Runnable mapRefresher =new Runnable() {
        @Override
        public void run() {
            if(mapState<4) { //map not loaded
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          if(ThisApp.isNetworkAvailable(false)) {
                                if (mapView != null)  {mapView.setVisibility(View.VISIBLE);mapView.loadUrl("https://radarmap.example/aradarmap.htm");}
                                if (errorMsg != null) {errorMsg.setText("");errorMsg.setVisibility(View.GONE);}
                            }else{
                                if(mapView!=null)       mapView.setVisibility(View.INVISIBLE);
                                if(errorMsg!=null) {errorMsg.setText(R.string.st_NoConnectionError); errorMsg.setVisibility(View.VISIBLE);}
                          }
                        }
                    });
                // A page that finished loading (mapState 2) but never reported through the bridge
                // is reloaded on the next run.
                if(handler!=null) handler.postDelayed(mapRefresher,7000);
            }else  handler.removeCallbacks(mapRefresher);
        }
    };
    /**
     * Map page progress: 0 not loaded, 1 loading started, 2 page finished or script dropped for
     * lack of network, 4 page reported through the bridge. Only 4 lets onPosition send moveMap and
     * stops mapRefresher.
     */
    int mapState=0;//not loaded

    /**
     * -199 lies outside any valid latitude or longitude, so the same-map test in placeRadarMarkers
     * fails until onPosition stores a real fix.
     */
    double lastLat=-199;
    double lastLon=-199;
    /**
     * The center view's heading from the last pass, which is the start angle of its next rotation.
     */
    double mapRotation=0;
    /**
     * The zoom the page last reported; it is also restored from and saved to preferences.
     */
    float mapZoom=0;
    /**
     * Wraps the script in try/catch so that a script error is sent to the bridge's onError instead
     * of escaping.
     */
    private void runJavascript(String js){
        js="javascript:try{" +js+ "}catch(error){Android.onError(error.message);}";
        final String finalJs = js;
        if(ThisApp.isNetworkAvailable(false)) {
            // Posted to the WebView's thread because callers may run elsewhere. API 19 and above
            // evaluate the script directly; older versions load it as a javascript: URL.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    if(Build.VERSION.SDK_INT>=19) {
                        mapView.evaluateJavascript(finalJs, null);
                    }else{
                        mapView.loadUrl(finalJs);
                    }
                }
            });
        }else{
            // Without a network the script is dropped, mapState falls to 2 and a reload is
            // scheduled in 3 seconds. The refresher then retries every 7 seconds until the page
            // reports back.
            mapState=2;
            if(handler!=null) handler.postDelayed(mapRefresher,3000); // reload map
        }
    }

    /**
     * Registered on the WebView as "Android". The page script calls its JavascriptInterface
     * methods on a WebView background thread, not the UI thread.
     */
    private class MapJsBridge {
        @JavascriptInterface
        public void MapMoved(double oldLat, double oldLon, double newLat, double newLon, float zoom) {
            // A report from the page marks the map ready, which stops the refresher and enables
            // moveMap calls from onPosition.
            mapState=4; // 4 - updated
            placeRadarMarkers(oldLat, oldLon, newLat, newLon, zoom);
        }
        @JavascriptInterface
        public void PageLoaded(double newLat, double newLon, double zoom) {
            mapState=4; // 4 - updated
        }
        @JavascriptInterface
        public void onLog(String msg) {
        }
        @JavascriptInterface
        public void onError(String msg) {
        }
    }
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    void rebuildLayout(Configuration config){
        // The first call always builds because lastConfig is null; later calls rebuild only when
        // the orientation changes, and other configuration changes are ignored.
        if(lastConfig!=null && lastConfig.orientation==config.orientation) return;
        boolean HUD=false;
        // screen rotated, rebuild gui
        try {
            if(config.orientation== Configuration.ORIENTATION_LANDSCAPE){
                mainLayout=(LinearLayout)activity.getLayoutInflater().inflate(R.layout.main_start_land, null, false);
            }else{
                mainLayout=(LinearLayout)activity.getLayoutInflater().inflate(R.layout.main_start_port, null, false);
            }

            lastConfig=config;
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                if (sp != null) {
                    contentType = sp.getInt("contentType", contentType);
                    mapType = sp.getInt("mapType", mapType);
                    HUD=(sp.getInt("settings_HUD", 0)==1); // 0-нет 1-hud
                    // Color.parseColor throws on a malformed string. The catch then logs it, and
                    // each preference read after the failing line keeps its earlier value,
                    // including the saved zoom.
                    radarTitleColor = Color.parseColor(sp.getString("colorMainTxtRadar", MainScreenController.defaultTextColor));
                    radarDescrColor = Color.parseColor(sp.getString("colorMainTxtRadarDescr", MainScreenController.defaultDescrColor));
                    distColor = Color.parseColor(sp.getString("colorMainTxtDist", MainScreenController.accentColor));
                    speedColor = Color.parseColor(sp.getString("colorMainTxtSpeed", MainScreenController.defaultIconColor));
                    indicatorColor = Color.parseColor(sp.getString("colorMainIndicator", MainScreenController.overlayColor));
                    bgColor = Color.parseColor(sp.getString("colorMainBG", MainScreenController.defaultBgColor));
                    customFont = (sp.getInt("settings_andFont", 0)==1);

                    // The saved zoom has a floor of 14 and also seeds zoomLevel for onPosition's
                    // speed-based steps.
                    mapZoom=sp.getFloat("mapoldZoom", mapZoom);
                    if(mapZoom<14f) mapZoom=14f;
                    zoomLevel=mapZoom;
                }
            }catch (Exception e){
                AppLog.logException(e);
            }

            // LOCK SCREEN HACK
            if(activity instanceof LockScreenActivity){
                // contentType 1 is set after the preferences are read and before alertLayout is
                // inflated, so the lock screen gets the simple layout; mapType is set to 0 as
                // well.
                contentType=1;
                mapType=0;
            }
            if(mainLayout!=null){
                HUDMain = (HUDLayout)(mainLayout.findViewById(R.id.body));
                stopButton = (Button) mainLayout.findViewById(R.id.stopButton);
                gpsIcon = (ImageView) mainLayout.findViewById(R.id.iwgps);
                levelText0=(TextView)mainLayout.findViewById(R.id.level0);
                levelText1=(TextView)mainLayout.findViewById(R.id.level1);
                levelText2=(TextView)mainLayout.findViewById(R.id.level2);
                levelText3=(TextView)mainLayout.findViewById(R.id.level3);
                carIcon =(ImageView)mainLayout.findViewById(R.id.iwCar);
                audioIcon =(ImageView)mainLayout.findViewById(R.id.iwAudio);
                optionsIcon =(ImageView)mainLayout.findViewById(R.id.iwOptions);
                // The alert part is inflated separately and later placed inside the HUD body view.
                alertLayout=((contentType==2)?(LinearLayout)activity.getLayoutInflater().inflate(R.layout.main_alert_map, null, false):(LinearLayout)activity.getLayoutInflater().inflate(R.layout.main_alert_simple, null, false));
            }
            // An id missing from the inflated layout leaves its field null, for example the map
            // ids in the simple layout, which turns off the code paths that check for it.
            if(alertLayout!=null) {
                infoLayout = (LinearLayout) alertLayout.findViewById(R.id.mainInfo);
                mapContainer=(FrameLayout)alertLayout.findViewById(R.id.mapcontainer) ;
                mapView=(WebView)alertLayout.findViewById(R.id.webmap);
                captionLayout=(LinearLayout) alertLayout.findViewById(R.id.caption);
                alertRadarIcon= (ImageView) alertLayout.findViewById(R.id.alertradar);
                alertDistText= (AutoResizeTextView )  alertLayout.findViewById(R.id.alertdist);
                distDone=(TextView)alertLayout.findViewById(R.id.distDone);
                distRest=(TextView)alertLayout.findViewById(R.id.distRest);
                errorMsg= (TextView )  alertLayout.findViewById(R.id.twErrorMsg);
                speedLayout=(FrameLayout)alertLayout.findViewById(R.id.speedLayout);
                curSpeedText=(AutoResizeTextView )alertLayout.findViewById(R.id.alertcurspeed);
                avgSpeedText=(AutoResizeTextView )alertLayout.findViewById(R.id.alertawgspeed);
                speedKmhText=(AutoResizeTextView )alertLayout.findViewById(R.id.alertspeedkmh);
                speedText=(AutoResizeTextView )alertLayout.findViewById(R.id.alertspeed);
                radarTitleText=(AutoResizeTextView )alertLayout.findViewById(R.id.alertradartitle);
                radarDescrText=(AutoResizeTextView )alertLayout.findViewById(R.id.alertradardescr);
                radarIcon1= (ImageView) alertLayout.findViewById(R.id.alertradar1);
                distText1=(AutoResizeTextView )  alertLayout.findViewById(R.id.alertdist1);
                radarIcon2= (ImageView) alertLayout.findViewById(R.id.alertradar2);
                distText2=(AutoResizeTextView )  alertLayout.findViewById(R.id.alertdist2);
                radarIcon3= (ImageView) alertLayout.findViewById(R.id.alertradar3);
                distText3=(AutoResizeTextView )  alertLayout.findViewById(R.id.alertdist3);

                angleLayout=(LinearLayout) alertLayout.findViewById(R.id.ang);

                spbkgIcon= (ImageView) alertLayout.findViewById(R.id.iwspbkg);
                alertBackIcon=(ImageView) alertLayout.findViewById(R.id.alertback);if(alertBackIcon!=null) alertBackIcon.setVisibility(View.GONE);
                distIndicator=(FrameLayout)alertLayout.findViewById(R.id.distIndicator);

                separator1=(LinearLayout)alertLayout.findViewById(R.id.separator1);
                separator2=(LinearLayout)alertLayout.findViewById(R.id.separator2);

            }
        }catch (Exception e){
            AppLog.logException(e);
        }
        // The new layout replaces the container's contents only when all four parts were found;
        // otherwise the old views stay.
        if(container!=null && mainLayout!=null && HUDMain!=null && alertLayout!=null) {
            container.removeAllViews();
            container.addView(mainLayout);
            mainLayout.setBackgroundColor(bgColor);
            HUDMain.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            alertLayout.setLayoutParams(params);
            HUDMain.addView(alertLayout);
            // hudMode is true when the "settings_HUD" preference is 1.
            HUDMain.hudMode = HUD;
        }
        if(errorMsg!=null){
            // Stays shown until the map refresher either loads the page or reports the missing
            // connection.
            errorMsg.setText(R.string.db_LoadStatusDownloading);
            errorMsg.setVisibility(View.VISIBLE);
        }
        if(captionLayout!=null) captionLayout.bringToFront();
        // Stop notifies the activity first and then releases the tracker.
        if(stopButton!=null) stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onStopPressed();
                if(radarModel!=null) radarModel.release();
            }
        });

        // Tapping the camera icon or the back icon hides the alert; with a running service it also
        // sets the alert manager's status to -1.
        if(alertRadarIcon!=null) alertRadarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gpsService!=null && SpeedcamData.serviceRunning){
                    if(alertManager!=null) alertManager.setCurrentStatus(-1);
                }
                hideAlerts();
            }
        });
        if(alertBackIcon!=null) alertBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gpsService!=null && SpeedcamData.serviceRunning){
                    if(alertManager!=null) {
                        alertManager.setCurrentStatus(-1);
                    }
                }
                hideAlerts();
            }
        });
        // Tapping the speed sign hides the alert. With a running service and an alert manager, it
        // also shows a toast and sets the status to 20.
        if(speedText!=null) speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gpsService!=null && SpeedcamData.serviceRunning && alertManager!=null){
                    ThisApp.showInfoToast(R.string.disableBySpeed);
                    alertManager.setCurrentStatus(20);
                }
                hideAlerts();
            }
        });

        int transp=Color.argb(150, Color.red(speedColor), Color.green(speedColor), Color.blue(speedColor));

        // Text colors are reset from the newly read preferences before resetAlertViews clears the
        // rest.
        if(alertDistText!=null) {alertDistText.setText("");alertDistText.setTextColor(distColor);}
        if(curSpeedText!=null) curSpeedText.setTextColor(speedColor);
        if(speedKmhText!=null) speedKmhText.setTextColor(speedColor);
        if(radarTitleText!=null) {radarTitleText.setText("");radarTitleText.setTextColor(radarTitleColor);}
        if(radarDescrText!=null) {radarDescrText.setText("");radarDescrText.setVisibility(View.GONE);radarDescrText.setTextColor(radarDescrColor);}
        resetAlertViews();
        int heightPx = activity.getResources().getDisplayMetrics().heightPixels;
        if(stopButton!=null) {
            stopButton.setTextColor(speedColor);
            stopButton.setBackgroundColor(bgColor);
            // After its color is set, the stop button's background is replaced with a transparent
            // rectangle.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(Color.TRANSPARENT); //make the background transparent
            ThisApp.setBackgroundCompat(stopButton, shape);

        }
        if(curSpeedText!=null) curSpeedText.setText("");
        if(speedKmhText!=null) speedKmhText.setText("");

        if(optionsIcon!=null){
            optionsIcon.setColorFilter(speedColor);
            // The options icon opens FastAddCamActivity.
            optionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FastAddCamActivity.class);
                    activity.startActivity(intent);
                }
            });
        }
        if(audioIcon!=null){
            audioIcon.setColorFilter(speedColor);
        }
        if(carIcon!=null){
            carIcon.setColorFilter(speedColor);
        }
        // gps icon
        if(gpsIcon!=null)       gpsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // font
        if(customFont){
            if (alertDistText != null) {
                // Each view gets its own Typeface loaded from the same asset file.
                alertDistText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }
            if (curSpeedText != null) {
                curSpeedText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }

            if (avgSpeedText != null) {
                avgSpeedText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }
            if (speedKmhText != null) {
                speedKmhText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }
            if (speedText !=null ) {
                speedText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }

            if (radarTitleText != null) {
                radarTitleText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }
            if (radarDescrText != null) {
                radarDescrText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }
            if (distText1 != null) {
                distText1.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }
            if (distText2 != null) {
                distText2.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }
            if (distText3 != null) {
                distText3.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            }
        }
        // The WebView is set up only for a layout with a map; mapState restarts at 0 so that the
        // refresher loads the page.
        if(mapContainer!=null && mapView!=null) {
            mapState=0;
            mapView.getSettings().setUseWideViewPort(true);
            mapView.getSettings().setJavaScriptEnabled(true); // enable javascript
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            // The name "Android" matches the object that runJavascript's error handler calls.
            mapView.addJavascriptInterface(new MapJsBridge(), "Android");

            mapView.setInitialScale(1);
            mapView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // Load from network only
            mapView.getSettings().setSupportZoom(false);
            mapView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            mapView.setVerticalScrollBarEnabled(false);
            mapView.setHorizontalScrollBarEnabled(false);
            mapView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    mapState=1; //start loading
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onPageFinished(WebView view,String url)
                {
                    mapState=2;// loaded!
                    // Once the page has loaded, native markers from an earlier page are dropped.
                    // The page is then started at the tracker's position with mapType and a zoom
                    // of at least 14. Until the page calls back, mapState 2 keeps the refresher
                    // reloading every 7 seconds.
                    if(mapView!=null && radarModel!=null) {
                        mapView.removeAllViews();
                        if(mapZoom<14f) mapZoom=14f;
                        runJavascript("init('a'," + mapType + "," + radarModel.latitude + "," + radarModel.longitude + "," + mapZoom + ");");
                    }
                }
            });
        }
        // The new Handler is bound to the thread that calls rebuildLayout, and the first refresh
        // runs 10 ms later.
        handler=new Handler();
        handler.postDelayed(mapRefresher,10);
    }
    /**
     * Takes a string resource id.
     */
    void setStopText(int st){
        if(stopButton!=null) stopButton.setText(st);
    }

    @Override
    public boolean isActive() {
        // Always returns true, so the overlay reports itself active whenever it is asked.
        return true;
    }

    @Override
    public void onPosition(double lat, double lon, int speed, float accuracy, boolean fix) {
        // A speed below 1, including a negative one, is shown as 0.
        if(speed<1) speed=0;
        // This shows the passed speed; onFix later replaces it with
        // SpeedCameraTracker.currentSpeed.
        if(curSpeedText!=null) curSpeedText.setText(""+speed);
        if(speedKmhText!=null) speedKmhText.setText(R.string.st_kmh);
        updateLevelColors(accuracy,fix);
        if(mapView!=null && mapContainer!=null) {
            // Stored for the same-map test in placeRadarMarkers.
            lastLat=lat;
            lastLon=lon;
            float zl=17;
            // After the tracker's first refresh, zoomLevel steps with speed and keeps its value in
            // the gaps between thresholds, so it does not flip back and forth. It zooms out above
            // 25, 60 and 95 (to 16, 15, 14) and zooms in below 85, 50 and 17 (to 15, 16, 17).
            // Example: from 17 at speed 70 it drops to 15, stays 15 at 55, and rises to 16 at 45.
            if(radarModel!=null && radarModel.refreshCount>0){
                if(zoomLevel<14) zoomLevel=14;
                if(zoomLevel>16 && radarModel.gpsService.speedKmh>25) zoomLevel=16;
                if(zoomLevel>15 && radarModel.gpsService.speedKmh>60) zoomLevel=15;
                if(zoomLevel>14 && radarModel.gpsService.speedKmh>95) zoomLevel=14;
                if(zoomLevel<15 && radarModel.gpsService.speedKmh<85) zoomLevel=15;
                if(zoomLevel<16 && radarModel.gpsService.speedKmh<50) zoomLevel=16;
                if(zoomLevel<17 && radarModel.gpsService.speedKmh<17) zoomLevel=17;
                zl=zoomLevel;
            }
            // Before the tracker's first refresh, the map uses zoom 17.
            if(zl<14) zl=14;
            if(mapState==4) { // update marker!
                runJavascript("moveMap(" + lat + "," + lon + "," + zl + ");");
            }
        }
    }

    @Override
    public void onStop() {
        // Only hides the alert; the blink timer and map refresher keep running until saveState.
        hideAlerts();
    }
    @Override
    public void onScreenChanged(int newScreenState) {
        // Any screen state other than 1 calls the activity's onAlertHidden.
        if(newScreenState!=1) activity.onAlertHidden();
    }
}
