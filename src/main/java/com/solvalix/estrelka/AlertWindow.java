/*
 * Builds one floating alert panel from an inflated layout and keeps it up to date. The panel shows
 * the main alert's distance, the current and average speed, a reference speed, a bearing bar and
 * up to three further alerts. configure reads per-mode settings from the default shared
 * preferences, inflates the layout for the mode and looks up its views. It then wires click
 * handlers and applies size, rotation, frame colour and fonts. updateList and updateAlerts fill
 * the secondary slots and pass the main alert to updateInfo, which redraws texts, colours, the
 * progress bar and the bearing bar. setSize, setRotation and setFrameColor share the size, scale
 * and rotation fields, so a rotation or colour change uses whatever size is current at the time.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalix.util.AppLog;
import com.solvalix.util.SpeedcamData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Any view field may stay null when the chosen layout lacks that id, so each use below checks for
 * null first. getSize and getOtherSize swap the panel's two dimensions when it is rotated.
 */
public class AlertWindow {

    LinearLayout mainInfo;
    AutoResizeTextView curSpeed;
    AutoResizeTextView avgSpeed;
    AutoResizeTextView speedKmh;
    AutoResizeTextView speedText;
    AutoResizeTextView titleText;
    AutoResizeTextView descrText;
    ImageView speedBackground;
    LinearLayout rootLayout;

    Context context;

    ImageView backImage, fastButton;
    ImageView radarIcon, radarIcon1, radarIcon2, radarIcon3;
    AutoResizeTextView distText, distText1, distText2, distText3;

    TextView distDone, distRest;
    FrameLayout distIndicator;
    LinearLayout angleLayout;

    /**
     * Layout variant from 1 to 6, with any other nonzero value handled like 4. With 0, configure
     * returns before any view exists. updateList fills the secondary slots only in mode 4.
     */
    int mode = 4;
    int posLeft = 0;
    int posTop = 0;
    /**
     * Read from preferences and kept in the range 1.0 to 2.0; a stored value outside that range is
     * replaced by 1.0.
     */
    float scaleKh = 1.0F;
    /**
     * Lower bound for size: the fixed floor of the mode, or the screen's short side if that is
     * smaller.
     */
    int minSize = 100;
    int frameColor = Color.parseColor("#AF828282");
    /**
     * Panel width in pixels. 0 means no value was stored, so configure derives a default from the
     * screen.
     */
    int size = 0;
    /**
     * Width at the end of configure; setSize measures its margin shift for a rotated panel against
     * this value.
     */
    int lastSize = 100;
    /**
     * Height-to-width ratio of the panel, fixed per mode; the height in layout params is size *
     * scale.
     */
    float scale = 1.0F;
    /**
     * Sign chooses the turn: positive is +90 degrees and negative is -90 degrees. 0 leaves the
     * panel unrotated.
     */
    int rotation = 0;
    int hPos = 0;
    /**
     * 1 moves the speed warning colour from the speed text to the panel frame and turns the speed
     * text white.
     */
    int colorMode = 0;
    int distColor = Color.parseColor("#FFB555");
    int distIndicatorColor = Color.parseColor("#EE00FFAA");
    /**
     * Both values are in thousandths of a layout weight; 20 gives a weight of 0.02.
     */
    int distHeight = 20;
    int alertHeight = 20;

    boolean useCustomFont = false;

    /**
     * Reset to -1 by each updateList call. It holds alertCamId only once a camera in the list
     * matches it.
     */
    long lastAlertId;

    GPSService service = null;

    AlertWindow(Context context, int mode) {
        configure(context, mode);
    }

    /**
     * service is assigned before configure, because configure reads service.speedKmh for the first
     * speed text.
     */
    AlertWindow(GPSService service, int mode) {
        this.service = service;
        configure(service, mode);
    }

    void configure(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        if (this.mode == 0) return;
        // Preference key prefix, e.g. mode 4 in landscape gives "win4l", so its left position is
        // stored under "win4lL". Portrait and landscape therefore keep separate settings.
        String wm = "win" + String.valueOf(this.mode);

        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            wm += "l";
        }
        // A stored value of the wrong type, or a colour string that Color.parseColor rejects,
        // throws here. The error is logged and the remaining fields keep the values they already
        // had.
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);

            posLeft = sp.getInt(wm + "L", posLeft);
            posTop = sp.getInt(wm + "T", posTop);
            scaleKh = sp.getFloat(wm + "KH", scaleKh);
            if (scaleKh < 1.0F || scaleKh > 2.0F) scaleKh = 1.0F;

            size = sp.getInt(wm + "S", size);
            frameColor = Color.parseColor(sp.getString(wm + "FC", "#AF828282"));
            rotation = sp.getInt(wm + "R", rotation);
            hPos = sp.getInt(wm + "H", hPos);
            colorMode = sp.getInt(wm + "B", colorMode);
            distColor = Color.parseColor(sp.getString(wm + "DC", "#FFB555"));
            distIndicatorColor = Color.parseColor(sp.getString(wm + "DI", "#EE00FFAA"));
            distHeight = sp.getInt(wm + "DH", distHeight);
            alertHeight = sp.getInt(wm + "AH", alertHeight);

            useCustomFont = sp.getInt("settings_andFont", 0) == 1;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        // sXY is the screen's shorter side in pixels, so the default sizes do not depend on
        // orientation.
        int sXY = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each mode picks its layout, minimum size, default width and aspect ratio. Example on a
        // 1080x1920 screen: mode 4 gets minSize 230, size 1030 and height 1030 * 0.61 = 628; mode
        // 1 gets size 240 and height 312.
        switch (mode) {
            case 1:
                if (inflater != null) rootLayout = (LinearLayout) inflater.inflate(R.layout.winsmall, null);
                this.minSize = sXY < 50 ? sXY : 50;
                if (size == 0)
                    size = (int) (sXY / 4.5F);
                scale = 1.3F;
                break;
            case 2:
                if (inflater != null) rootLayout = (LinearLayout) inflater.inflate(R.layout.winmedium, null);
                this.minSize = sXY < 120 ? sXY : 120;
                if (size == 0)
                    size = (int) (sXY / 1.5F);
                scale = 0.71F;
                break;
            case 3:
                if (inflater != null) rootLayout = (LinearLayout) inflater.inflate(R.layout.winbig, null);
                this.minSize = sXY < 200 ? sXY : 200;
                if (size == 0)
                    size = sXY - 70;
                scale = 0.505F;
                break;
            case 4:
            // Mode 4 and any value without its own case share this branch; case 5 and case 6 still
            // match their own labels.
            default:
                if (inflater != null) rootLayout = (LinearLayout) inflater.inflate(R.layout.winbig2, null);
                this.minSize = sXY < 230 ? sXY : 230;
                if (size == 0)
                    size = sXY - 50;
                scale = 0.61F;
                break;
            case 5:
                if (inflater != null) rootLayout = (LinearLayout) inflater.inflate(R.layout.winvertical, null);
                this.minSize = sXY < 100 ? sXY : 100;
                if (size == 0)
                    size = (int) (sXY / 4.5F);
                scale = 2.7F;
                break;
            case 6:
                if (inflater != null) rootLayout = (LinearLayout) inflater.inflate(R.layout.winround, null);
                this.minSize = sXY < 100 ? sXY : 100;
                if (size == 0)
                    size = (int) (sXY / 4.5F);
                scale = 1.0F;
                break;
        }
        // Applies to stored sizes too, so a size saved on a larger screen cannot fall below the
        // floor of the mode.
        if (size <= minSize) size = minSize;

        // Without an inflater or a layout there are no views to set up. The other methods check
        // rootLayout before touching it.
        if (rootLayout == null) return;
        try {
            // findViewById returns null for ids that this mode's layout lacks, which is why every
            // field below may stay null.
            mainInfo = (LinearLayout) rootLayout.findViewById(R.id.mainInfo);

            LinearLayout speedBg = (LinearLayout) rootLayout
                    .findViewById(R.id.alertradarlayoutbg);

            radarIcon = (ImageView) rootLayout
                    .findViewById(R.id.alertradar);
            distText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist);

            distDone = (TextView) rootLayout.findViewById(R.id.distDone);
            distRest = (TextView) rootLayout.findViewById(R.id.distRest);

            FrameLayout speedLayout = (FrameLayout) rootLayout
                    .findViewById(R.id.speedLayout);

            curSpeed = (AutoResizeTextView) rootLayout.findViewById(R.id.alertcurspeed);
            avgSpeed = (AutoResizeTextView) rootLayout.findViewById(R.id.alertawgspeed);
            speedKmh = (AutoResizeTextView) rootLayout.findViewById(R.id.alertspeedkmh);

            speedText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertspeed);
            titleText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertradartitle);
            descrText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertradardescr);

            radarIcon1 = (ImageView) rootLayout.findViewById(R.id.alertradar1);
            distText1 = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist1);
            radarIcon2 = (ImageView) rootLayout.findViewById(R.id.alertradar2);
            distText2 = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist2);
            radarIcon3 = (ImageView) rootLayout.findViewById(R.id.alertradar3);
            distText3 = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist3);

            speedBackground = (ImageView) rootLayout.findViewById(R.id.iwspbkg);

            angleLayout = (LinearLayout) rootLayout.findViewById(R.id.ang);
            backImage = (ImageView) rootLayout.findViewById(R.id.alertback);
            // Kept hidden until updateInfo sees a camera whose kind is 1.
            if (backImage != null)
                backImage.setVisibility(View.GONE);

            distIndicator = (FrameLayout) rootLayout.findViewById(R.id.distIndicator);
            fastButton = (ImageView) rootLayout.findViewById(R.id.fastbutton);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        if (fastButton != null) {
            fastButton.setColorFilter(Color.LTGRAY);
        }
        if (distText != null)
            distText.setTextColor(distColor);
        // Starts the speed text at the service's current speed; a panel built from a plain Context
        // leaves it unset.
        if ((curSpeed != null) && (service != null))
            curSpeed.setText("" + service.speedKmh);
        if (titleText != null)
            titleText.setText("");
        if (descrText != null) {
            descrText.setText("");
            // The description is hidden only on API 16 and later; older devices keep it visible
            // but empty.
            if (Build.VERSION.SDK_INT >= 16) {
                descrText.setVisibility(View.GONE);
            }
        }
        // The click handlers are attached only if the service was running when this method
        // ran, and they check the state again on each click.
        if (SpeedcamData.serviceRunning) {
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (service != null &&
                            SpeedcamData.serviceRunning && service.alertManager != null) {
                        // A click anywhere on the panel sets the alert manager's status to -1.
                        service.alertManager.setCurrentStatus(-1);
                    }
                }
            });
            if (fastButton != null) {
                fastButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AlertWindow.this.context, FastAddCamActivity.class);
                        // NEW_TASK is required by Android when an activity is started from a
                        // context that is not an activity, such as a service.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AlertWindow.this.context.startActivity(intent);
                    }
                });
            }
            if (speedText != null) {
                speedText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (service != null &&
                                SpeedcamData.serviceRunning &&
                                service.alertManager != null) {
                            // A click on the reference speed shows an info toast and sets the
                            // alert manager's status to 20.
                            ThisApp.showInfoToast(R.string.disableBySpeed);
                            service.alertManager.setCurrentStatus(20);
                        }
                    }
                });
            }
        }
        // lastSize equals size, so the first setSize call yields zero margin shift.
        lastSize = size;
        setSize(size);
        // setRotation ends by calling setFrameColor, whose stroke width depends on size, so it
        // must run after setSize.
        setRotation(rotation);

        if (distIndicator != null) {
            // Zero height with weight distHeight / 1000 lets the parent LinearLayout give the bar
            // its share of space.
            LinearLayout.LayoutParams paramsD = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, distHeight / 1000.0F);
            distIndicator.setLayoutParams(paramsD);
        }
        if (angleLayout != null) {
            LinearLayout.LayoutParams paramsA = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, alertHeight / 1000.0F);
            angleLayout.setLayoutParams(paramsA);
        }
        // Each view that exists gets its own Typeface loaded from the rroboto.ttf asset.
        if (useCustomFont) {
            if (distText != null)
                distText.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (curSpeed != null)
                curSpeed.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (avgSpeed != null)
                avgSpeed.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (speedKmh != null)
                speedKmh.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (speedText != null)
                speedText.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (titleText != null)
                titleText.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (descrText != null)
                descrText.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (distText1 != null)
                distText1.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (distText2 != null)
                distText2.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (distText3 != null)
                distText3.setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
        }
    }

    /**
     * Fills the three secondary slots from distances and types passed in directly, then redraws
     * the main alert. The thresholds differ: slot 1 shows above 1 m, slot 2 above 2 m and slot 3
     * above 3 m. Otherwise the slot's text is cleared and its icon set to GONE. Returns true only
     * when cam is not null.
     */
    boolean updateAlerts(GpsData cam, int avgSpeed, int dist1, int type1, int dist2, int type2, int dist3, int type3) {
        if (dist1 > 1) {
            if (distText1 != null) {
                distText1.setText(String.valueOf(dist1) + context.getString(R.string.st_M));
                distText1.setTextColor(distColor);
            }
            // The icon is found by name "r" + type. getIdentifier returns 0 when no such drawable
            // exists, and the old image and visibility then stay.
            int drawableResource = context.getResources().getIdentifier(
                    "r" + type1, "drawable", context.getPackageName());
            if (radarIcon1 != null && drawableResource > 0) {
                radarIcon1.setImageResource(drawableResource);
                radarIcon1.setVisibility(View.VISIBLE);
            }
        } else {
            if (distText1 != null)
                distText1.setText("");
            if (radarIcon1 != null)
                radarIcon1.setVisibility(View.GONE);
        }
        if (dist2 > 2) {
            if (distText2 != null) {
                distText2.setText(String.valueOf(dist2) + context.getString(R.string.st_M));
                distText2.setTextColor(distColor);
            }
            int drawableResource = context.getResources().getIdentifier(
                    "r" + type2, "drawable", context.getPackageName());
            if (radarIcon2 != null && drawableResource > 0) {
                radarIcon2.setImageResource(drawableResource);
                radarIcon2.setVisibility(View.VISIBLE);
            }
        } else {
            if (distText2 != null)
                distText2.setText("");
            if (radarIcon2 != null)
                radarIcon2.setVisibility(View.GONE);
        }
        if (dist3 > 3) {
            if (distText3 != null) {
                distText3.setText(String.valueOf(dist3) + context.getString(R.string.st_M));
                distText3.setTextColor(distColor);
            }
            int drawableResource = context.getResources().getIdentifier(
                    "r" + type3, "drawable", context.getPackageName());
            if (radarIcon3 != null && drawableResource > 0) {
                radarIcon3.setImageResource(drawableResource);
                radarIcon3.setVisibility(View.VISIBLE);
            }
        } else {
            if (distText3 != null)
                distText3.setText("");
            if (radarIcon3 != null)
                radarIcon3.setVisibility(View.GONE);
        }

        // The current speed comes from the service, or 0 for a panel built without one.
        if (cam != null)
            updateInfo(cam, service != null ? service.speedKmh : 0, avgSpeed);
        return cam != null;
    }

    /**
     * Picks the camera whose alertId equals alertCamId as the main alert. In mode 4, the others go
     * in list order into slots 1 to 3, and unused slots are cleared afterwards. Example: four
     * cameras with the alert second puts cameras 1, 3 and 4 into slots 1, 2 and 3. A list holding
     * only the alert clears all three slots. Returns whether the alert was found.
     */
    boolean updateList(ArrayList<GpsData> list, int curSpeed, long alertCamId, int avgSpeed) {
        GpsData cam0 = null;
        lastAlertId = -1;
        int i = 1;
        for (GpsData cam : list) {
            if (alertCamId > 0) {
                if (cam.alertId == alertCamId) {
                    lastAlertId = alertCamId;
                    cam0 = cam;
                }
            }
            // Before a match lastAlertId is -1, so every camera reaching here fills a slot. After
            // a match, only cameras with the matched id are skipped.
            if (cam.alertId != lastAlertId && mode == 4) {
                TextView curDistText = null;
                ImageView curRI = null;
                if (i == 1) {
                    curDistText = distText1;
                    curRI = radarIcon1;
                }
                if (i == 2) {
                    curDistText = distText2;
                    curRI = radarIcon2;
                }
                if (i == 3) {
                    curDistText = distText3;
                    curRI = radarIcon3;
                }
                // Once i passes 3 no slot is selected, so further cameras are ignored. i advances
                // only after a slot was written without an exception.
                if (curDistText != null && curRI != null)
                    try {
                        curDistText.setText(String.valueOf(cam.distance) + context.getString(R.string.st_M));
                        curDistText.setTextColor(distColor);
                        String sPic = "r" + cam.type;
                        int drawableResource = context.getResources().getIdentifier(
                                sPic, "drawable", context.getPackageName());
                        if (radarIcon != null && drawableResource > 0) {
                            curRI.setImageResource(drawableResource);
                            curRI.setVisibility(View.VISIBLE);
                        }
                        i++;
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
            }
        }
        if (mode == 4) {
            // Clears from slot 3 down to the first unused slot i. INVISIBLE keeps each cleared
            // slot's space in the layout, unlike the GONE used in updateAlerts.
            for (int j = 3; j >= i; j--) {
                TextView curDistText = null;
                ImageView curRI = null;
                if (j == 1) {
                    curDistText = distText1;
                    curRI = radarIcon1;
                }
                if (j == 2) {
                    curDistText = distText2;
                    curRI = radarIcon2;
                }
                if (j == 3) {
                    curDistText = distText3;
                    curRI = radarIcon3;
                }
                if (curDistText != null)
                    curDistText.setText("");
                if (curRI != null)
                    curRI.setVisibility(View.INVISIBLE);
            }
        }
        if (cam0 != null) {
            updateInfo(cam0, curSpeed, avgSpeed);
        }
        return cam0 != null;
    }

    /**
     * Unrotated this is the height, size * scale; rotated it is size. Example: mode 4 with size
     * 1030 gives 628 unrotated and 1030 rotated.
     */
    int getSize() {
        if (rotation != 0) return size;
        else return (int) (size * scale);
    }

    View getView() {
        return rootLayout;
    }

    /**
     * Counterpart of getSize: size when unrotated, size * scale when rotated.
     */
    int getOtherSize() {
        if (rotation != 0) return (int) (size * scale);
        else return size;
    }

    /**
     * Loads the round frame drawable for mode 6 and the rectangular one otherwise. It fills it
     * with the given colour and strokes it with the same colour made opaque. The stroke is size /
     * 155 pixels, kept between 2 and 5: size 1030 gives 6, cut to 5, and size 240 gives 1, raised
     * to 2.
     */
    @SuppressLint("NewApi")
    public void setFrameColor(int colorFrame) {
        try {
            int apiVersion = android.os.Build.VERSION.SDK_INT;
            GradientDrawable drawable;
            // The one-argument getDrawable serves APIs below 21; the themed overload exists only
            // from API 21.
            if (apiVersion < 21) //noinspection deprecation
                drawable = (GradientDrawable) context.getResources().getDrawable(
                        mode == 6 ? R.drawable.winrbg : R.drawable.winbg);
            else {
                drawable = (GradientDrawable) context.getResources().getDrawable(
                        mode == 6 ? R.drawable.winrbg : R.drawable.winbg, null);
            }
            if (drawable != null) {
                drawable.setColor(colorFrame);
                int sw = size / 155;
                if (sw < 2) sw = 2;
                if (sw > 5) sw = 5;
                drawable.setStroke(sw,
                        Color.rgb(Color.red(colorFrame), Color.green(colorFrame), Color.blue(colorFrame)));
                // The background setter is chosen by API level: the legacy helper below 16, the
                // API 16 helper from 16 on.
                if (Build.VERSION.SDK_INT < 16) {
                    ThisApp.setBackgroundLegacy(rootLayout, drawable);
                } else {
                    ThisApp.setBackgroundApi16(rootLayout, drawable);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Turns the panel by 90 * rot degrees about its top-left corner. A translation then moves it
     * back into the original box: a +90 turn moves the view left of the origin, so it shifts right
     * by its height, size * scale. A -90 turn moves it above, so it shifts down by size. Duration
     * 0 with fill-after applies the end state at once and keeps it.
     */
    void setRotation(int rot) {
        if (rootLayout == null) return;
        if (rot != 0) {
            AnimationSet animSet = new AnimationSet(true);
            RotateAnimation rotate = new RotateAnimation(
                    0, 90.0F * rot, 0, 0);
            rotate.setDuration(0);
            rotate.setRepeatCount(0);
            rotate.setRepeatMode(Animation.REVERSE);
            rotate.setFillAfter(true);
            animSet.addAnimation(rotate);
            float x = 0, y = 0, fx = 0, fy = size;
            if (rot > 0) {
                y = size;
                fx = size * scale;
                fy = 0;
            }
            TranslateAnimation trans = new TranslateAnimation(
                    Animation.ABSOLUTE, x, Animation.ABSOLUTE, fx,
                    Animation.ABSOLUTE, y, Animation.ABSOLUTE, fy);
            trans.setDuration(0);
            animSet.addAnimation(trans);
            animSet.setFillAfter(true);

            if (rootLayout != null)
                rootLayout.setAnimation(animSet);
        }
        // Stored even when 0. The frame is redrawn with the configured frameColor, replacing any
        // tint that updateInfo set in colorMode 1.
        rotation = rot;
        setFrameColor(frameColor);
    }

    /**
     * Returns the width after clamping to minSize. For a rotated panel, the margin moves by the
     * growth since configure. Example: lastSize 240, newSize 300, scale 1.3 and rot > 0 give
     * leftMargin (300 - 240) * 1.3 = 78. The margin uses the requested newSize before clamping,
     * and lastSize is never updated here.
     */
    int setSize(int newSize) {
        size = newSize;
        if (size <= minSize) size = minSize;
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(size, (int) (size * scale));
        if (rotation > 0) {
            params.leftMargin = (int) ((newSize - lastSize) * scale);
        }
        if (rotation < 0) {
            params.topMargin = newSize - lastSize;
        }
        if (rootLayout != null) {
            rootLayout.setLayoutParams(params);
        }
        return size;
    }

    /**
     * Redraws the main alert from cam. It shows the main sections, then sets the icon, distance
     * text, speed colours, reference speed, title, progress bar, bearing bar and description. Each
     * part checks its own views, so layouts without some views still work.
     */
    void updateInfo(GpsData cam, int curSpeed, int avgSpeed) {
        if (mainInfo != null)
            mainInfo.setVisibility(View.VISIBLE);
        if (angleLayout != null)
            angleLayout.setVisibility(View.VISIBLE);
        if (rootLayout != null) {
            LinearLayout lls = (LinearLayout) rootLayout.findViewById(R.id.separator1);
            if (lls != null)
                lls.setVisibility(View.VISIBLE);
            lls = (LinearLayout) rootLayout.findViewById(R.id.separator2);
            if (lls != null)
                lls.setVisibility(View.VISIBLE);

        }
        try {
            // Same name lookup as the secondary icons: drawable "r" + type, left unchanged when
            // not found.
            String sPic = "r" + cam.type;
            int drawableResource = context.getResources().getIdentifier(
                    sPic, "drawable", context.getPackageName());
            if (radarIcon != null && drawableResource > 0)
                radarIcon.setImageResource(drawableResource);
            if (backImage != null)
                backImage.setVisibility(
                        cam.kind == 1 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // The text is built as a small sign, the number, then a smaller unit, and set as HTML at
        // the end.
        if (distText != null) {
            String sign = "";
            String measure = "";
            String d = "";
            // With an average speed, mode 1 shows "~" and the average in place of the distance,
            // with no unit. Other modes need the average view. If distance is 1 and a last
            // distance exists, they show "-" and that last distance. Example: 2345 m gives "2,3"
            // km and 12345 m gives "12" km; the decimal point becomes a comma. Otherwise a
            // distance above 10 shows in metres.
            if (avgSpeed > 0) {
                if (mode == 1) {
                    sign = "~";
                    d = String.valueOf(avgSpeed);
                }
                if (mode == 2 || mode == 3 || mode == 4 || mode == 5 || mode == 6) {
                    if (this.avgSpeed != null) {
                        if (cam.distance == 1 && cam.lastDistance > 0) {
                            d = cam.lastDistance + "";
                            measure = context.getString(R.string.st_M);
                            if (cam.lastDistance > 1000) {
                                d = String.format(Locale.US, "%.1f", cam.lastDistance / 1000.0F);
                                measure = context.getString(R.string.st_km);
                            }
                            if (cam.lastDistance > 10000) {
                                d = String.format(Locale.US, "%.0f", cam.lastDistance / 1000.0F);
                                measure = context.getString(R.string.st_km);
                            }
                            d = d.replace(".", ",");
                            sign = "-";
                        } else {
                            if (cam.distance > 10) {
                                measure = context.getString(R.string.st_M);
                                d = cam.distance + "";
                                sign = "";
                            }
                        }
                        this.avgSpeed.setVisibility(View.VISIBLE);
                        this.avgSpeed.setText("~" + String.valueOf(avgSpeed));
                    }
                }
            } else {
                // Without an average: a distance above 10 shows in metres, and a distance below 10
                // with a last distance shows "-" and that last distance. A distance of exactly 10
                // with a last distance matches neither, so the number and unit stay empty.
                if (cam.distance > 10 || cam.lastDistance > 0) {
                    if (cam.distance > 10)
                        d = String.valueOf(cam.distance);
                    if (cam.distance < 10 && cam.lastDistance > 0) {
                        d = String.valueOf(cam.lastDistance);
                        sign = "-";
                    }

                    measure = d.length() > 0 ? context.getString(R.string.st_M) : "";
                    distText.setBackgroundColor(0);
                    distText.setTextColor(distColor);
                    distText.setShadowLayer(1.1F, 0.3F, 0.7F, Color.BLACK);
                    if (this.avgSpeed != null)
                        this.avgSpeed.setVisibility(View.GONE);
                } else {
                    // A camera of type 777 shows the st_Speed string; any other type shows
                    // nothing.
                    d = cam.type == 777
                            ? context.getString(R.string.st_Speed) : "";
                    if (d == null || d.length() <= 0) {
                        d = "";
                    }
                    distText.setBackgroundColor(0);
                    distText.setTextColor(distColor);
                    distText.setShadowLayer(1.1F, 0.3F, 0.7F, Color.BLACK);
                    if (this.avgSpeed != null)
                        this.avgSpeed.setVisibility(View.GONE);
                }
            }
            distText.setText(Html.fromHtml("<small>" + sign + "</small>" + d + "<small><small>" + measure + "</small></small>"));
        }
        // Speed colour against the reference: green up to it, yellow above it, red above it by
        // more than 20. Example with reference 60: 60 is green, 61 to 80 yellow and 81 red.
        int cSpeedColor = Color.GREEN;
        int colorSecond = Color.YELLOW;
        int colorAlert = Color.RED;
        if (cam.refSpeed > 0) {
            if (cam.refSpeed < curSpeed) cSpeedColor = Color.YELLOW;
            else cSpeedColor = Color.GREEN;
            if (cam.refSpeed + 20 < curSpeed) cSpeedColor = Color.RED;
            // colorMode 1 puts the same green, yellow or red into the frame, keeping the frame
            // colour's alpha, and makes the speed text white.
            if (colorMode == 1) {
                int alpha = Color.alpha(frameColor);
                int alertColor = Color.argb(alpha, 0, 255, 0);
                if (cam.refSpeed < curSpeed)
                    alertColor = Color.argb(alpha, 255, 255, 0);
                if (cam.refSpeed + 20 < curSpeed)
                    alertColor = Color.argb(alpha, 255, 0, 0);
                setFrameColor(alertColor);
                cSpeedColor = Color.WHITE;
            }
        } else {
            // Without a reference speed the frame returns to its configured colour.
            setFrameColor(frameColor);
        }
        if (this.curSpeed != null) {
            this.curSpeed.setTextColor(cSpeedColor);
            if (speedKmh != null) speedKmh.setTextColor(cSpeedColor);
            this.curSpeed.setText(String.valueOf(curSpeed));
        }
        // Average speed colour uses the same bands: green at or below the reference, yellow above,
        // red above by more than 20, white in colorMode 1. It is set only when both a reference
        // and an average exist.
        if (avgSpeed > 0) {
            if (this.avgSpeed != null) {
                if (cam.refSpeed > 0) {
                    int aSpeedColor = colorSecond;
                    if (cam.refSpeed >= avgSpeed) aSpeedColor = Color.GREEN;
                    if (cam.refSpeed + 20 < avgSpeed) aSpeedColor = colorAlert;
                    if (colorMode == 1) aSpeedColor = Color.WHITE;
                    this.avgSpeed.setTextColor(aSpeedColor);
                }
            }
        }
        // The reference speed shows over the spbkg badge; with no reference, both the text and the
        // badge are cleared.
        if (speedText != null) {
            if (cam.refSpeed > 0) {
                speedText.setText(String.valueOf(cam.refSpeed));
                speedBackground.setImageResource(R.drawable.spbkg);
            } else {
                speedText.setText("");
                speedBackground.setImageDrawable(null);
            }
        }
        try {
            // The title comes from the string resource named "rs" + type. Vehicle classes 6 and 7
            // append a suffix. If no such string exists, getIdentifier returns 0 and getString
            // throws; the error is logged and the title keeps its old text.
            String sPic = "rs" + cam.type;
            int stringResource = context.getResources().getIdentifier(
                    sPic, "string", context.getPackageName());
            String picText = context.getString(stringResource);
            if (titleText != null && picText != null && picText.length() > 0) {
                if (cam.vehicleClass == 6)
                    picText = picText + "-" + context.getString(R.string.st_Sh);
                if (cam.vehicleClass == 7)
                    picText = picText + "-" + context.getString(R.string.st_Db);
                titleText.setText(picText);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        if (distDone != null && distRest != null) {
            try {
                // Progress is the share of the starting distance already covered. Example: start
                // 1000 and last 250 give weights 0.75 done and 0.25 rest. When the distances are
                // too small or have not shrunk, the done part takes the full weight.
                if (cam.startDistance > 10 && cam.lastDistance > 10 && cam.startDistance > cam.lastDistance) {
                    LinearLayout.LayoutParams paramsD = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    paramsD.weight = (float) (cam.startDistance - cam.lastDistance) / (float) cam.startDistance;
                    distDone.setLayoutParams(paramsD);
                    LinearLayout.LayoutParams paramsR = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    paramsR.weight = 1.0F - paramsD.weight;
                    distRest.setLayoutParams(paramsR);
                } else {
                    LinearLayout.LayoutParams paramsD = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    paramsD.weight = 1.0F;
                    distDone.setLayoutParams(paramsD);
                    LinearLayout.LayoutParams paramsR = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    paramsR.weight = 0.0F;
                    distRest.setLayoutParams(paramsR);

                }
                // The backgrounds are cast to GradientDrawable; a different background type throws
                // and is logged by the catch below.
                GradientDrawable bgShape = (GradientDrawable) distRest.getBackground();
                bgShape.setStroke(1, distIndicatorColor);
                bgShape.setColor(distIndicatorColor);
                if (distIndicator != null) {
                    GradientDrawable bgShape2 = (GradientDrawable) distIndicator.getBackground();
                    bgShape2.setStroke(1, distIndicatorColor);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        // Maps the ratio of relative bearing to angle limit onto cells 0 to 10, with cell 5 for
        // straight ahead. Squaring with the sign kept makes small ratios move the mark less. A
        // ratio of 1 gives 11, capped to 10, and -1 gives -1, raised to 0.
        double ang = cam.relativeBearing / cam.angleLimit;
        int angColor = (int) (6.0 * Math.signum(ang) * ang * ang) + 5;
        if (angColor < 0) angColor = 0;
        int numberToFill = 10;
        if (angColor <= 10) numberToFill = angColor;
        if (angleLayout != null) {
            angleLayout.setBackgroundColor(Color.argb(100, 0, 240, 255));
            // Cells are looked up by the names "ang0" to "ang10". The selected cell is bright, its
            // two neighbours are dim teal and the rest are dark; missing cells are skipped.
            for (int col = 0; col < 11; col++) {
                int curId = context.getResources().getIdentifier("ang" + String.valueOf(col), "id", context.getPackageName());
                if (curId > 0) {
                    try {
                        TextView curTV = (TextView) rootLayout.findViewById(curId);
                        if (curTV != null) {
                            if (numberToFill == col) {
                                curTV.setBackgroundColor(Color.argb(250, 0, 240, 255));
                            } else {
                                if (numberToFill != col - 1 && numberToFill != col + 1)
                                    curTV.setBackgroundColor(Color.argb(80, 0, 0, 0));
                                else
                                    curTV.setBackgroundColor(Color.argb(80, 0, 70, 85));
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        }
        if (descrText != null) {
            // The description appears only for non-empty text. When empty it is cleared, and
            // hidden only on API 16 and later, as in configure.
            if (cam.text != null && cam.text.length() > 0) {
                descrText.setVisibility(View.VISIBLE);
                descrText.setText(cam.text);
            } else {
                descrText.setText("");
                if (Build.VERSION.SDK_INT >= 16) {
                    descrText.setVisibility(View.GONE);
                }
            }
        }
    }
}
