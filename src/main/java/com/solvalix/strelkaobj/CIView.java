/*
 * Draws a circular gauge whose 270-degree arc opens at the bottom, in either a speed mode or a
 * sensor mode chosen once from the XML attributes in init. onMeasure fixes the centre and radius,
 * then updateGeometry reloads the flags and stroke percentages from the default shared
 * preferences, under keys carrying a per-view suffix, and derives every radius, stroke width and
 * text size from the radius; onDraw only reads these values. Callers push data through setSpeed
 * and setAlert in speed mode, or through setSlots, setSensors and reset in sensor mode, and each
 * of these ends with invalidate. showSettingsDialog edits the same preferences through saveStrokes
 * and setFlags, which write first and then rerun updateGeometry so the stored values take effect.
 */
package com.solvalix.strelkaobj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvalix.util.AppLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class CIView extends View{
    private Paint backgroundPaint;
    private Paint ringPaint;
    private Paint arcPaint;
    /**
     * Width of the base arc, recomputed in updateGeometry as 7.5% of the radius times
     * scaleStrokeScale; onDraw sets it back on arcPaint after the alert band and before the dash
     * overlay, because both reuse the same paint.
     */
    private float arcStrokeWidth;
    private int arcColor = Color.parseColor("#55A1CC");
    private Paint scaleTextPaint;
    private int scaleColor = Color.parseColor("#DDDDDD");
    /**
     * The starting value of 30 is replaced in updateGeometry by the radial gap between scaleRadius
     * and 79% of the radius; it becomes the scale text size and the base for the label text size.
     */
    private int scaleBandWidth = 30;
    private int scaleRadius;
    private Paint pointerPaint;
    private int pointerRadius;
    private int pointerHubRadius;
    private Path scalePath;
    private Paint valuePaint;
    private int valueTextSize;
    private int speedTextSize;
    private Paint alertPaint;
    private int alertRadius;
    private int alertInnerRadius;
    private int alertCountTextSize;
    private Paint labelPaint;
    private int labelTextSize;
    private int backgroundColor = Color.parseColor("#000000");
    private int textColor = Color.parseColor("#FFFFFF");
    private int arcRadius;
    private int greenColor = Color.parseColor("#33DD33");
    private int yellowColor = Color.parseColor("#DDDD33");
    private int redColor = Color.parseColor("#DD3333");
    private int darkRedColor = Color.parseColor("#DD1111");
    private int grayColor = Color.parseColor("#AAAAAA");
    private String titleSpeed;
    private String titleSensors;

    /**
     * Clamped to at least 1 in onMeasure, so the dash pattern of the tick overlay is never thinner
     * than 2 px on and 20 px off.
     */
    private float density = 1.0f;
    private int centerX;
    private int centerY;
    private int radius;
    private int speed;
    private int alertSpeed;
    private LinearLayout  sensorLayout;
    private int layoutX;
    private int layoutY;
    private AppCompatTextView timeText;
    private long timeMillis = 0;
    private AppCompatTextView doubleText;
    private double doubleReading = 0.0;
    private AppCompatTextView floatText;
    private float floatReading = 0.0f;
    private Bitmap dialBitmap;
    private Bitmap slot1Bitmap;
    private Bitmap slot2Bitmap;
    private Bitmap slot3Bitmap;
    private Bitmap slot4Bitmap;
    private int dialId;
    private AppCompatTextView labelTextA;
    private int slot2Id;
    private AppCompatTextView labelTextB;
    private int slot3Id;
    private AppCompatTextView labelTextC;
    private int slot4Id;
    private ImageView sensorIconA;
    private ImageView sensorIconB;
    private ImageView sensorIconC;
    private int dialSize;
    private int slotSize;
    private int slot1Value;
    private int slot2Value;
    private int slot3Value;
    private int slot4Value;
    /**
     * Largest of the four slot values passed to setSlots; in sensor mode the pointer and the
     * progress arc follow it instead of speed.
     */
    private int maxSensorValue;
    /**
     * Bold flag from setSlots; when set, onDraw adds two short arcs inside the hub beside the dial
     * image.
     */
    private boolean highlighted;

    /**
     * Has no initializer, so it is 0, which is also the default init passes when the ci_mode
     * attribute is absent.
     */
    public static int MODE_SPEED;
    public static int MODE_SENSORS = 1;

    /**
     * Read once in init; no method here changes it later, so the sensor layout exists only for
     * views created in sensor mode.
     */
    private int mode = MODE_SPEED;

    public static int MAX_SPEED   = 170;
    public static int SPEED_STEP  = 20;
    public static int MAX_SENSOR_VALUE  = 1100;
    public static int SENSOR_STEP = 200;
    /**
     * 270 degrees leaves a 90-degree gap centred at the bottom; the (360 - 270) / 2 = 45 degree
     * offset derived from it maps values to angles in drawSlot and onDraw.
     */
    public static int SWEEP_ANGLE = 270;

    public static String KEY_POINTER_STROKE = "ci_PointerStroke";
    public static String KEY_SCALE_STROKE = "ci_ScaleStroke";
    public static String KEY_RGB_STROKE = "ci_RGBStroke";
    public static String KEY_FLAGS = "ci_Flags";

    /**
     * Appended to every preference key, so two gauges with different ci_suffix attributes keep
     * separate settings, while gauges sharing a suffix share them.
     */
    private String prefsSuffix = "";


    /**
     * Inflation passes the XML attributes, which init reads for the mode and the preference suffix
     * before creating the paints.
     */
    public CIView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    /**
     * Set in init to the default shared preferences; saveStrokes, setFlags and updateGeometry skip
     * all persistence when it is null.
     */
    SharedPreferences    prefs;

    /**
     * Builds a settings dialog whose controls start from the view's current values: two seek bars
     * in percent up to 200, one up to 100 for the colour band, and two checkboxes for the flag
     * bits. With a null view no dialog is shown.
     */
    public static void showSettingsDialog(final Context cx, final CIView myView){
        if (myView == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(cx);
        builder.setTitle(R.string.settings_dialog_title);
        builder.setIcon(R.drawable.ic_settings_black_24dp);
        LayoutInflater inflater = LayoutInflater.from(cx);

        View view = inflater.inflate(R.layout.settings_layout, null);

        final SeekBar pointerStrokeSeekBar = (SeekBar) view.findViewById(R.id.pointer_stroke_seek_bar);
        pointerStrokeSeekBar.setMax(200);
        pointerStrokeSeekBar.setProgress(myView.getPointerStroke());

        final SeekBar scaleStrokeSeekBar = (SeekBar) view.findViewById(R.id.scale_stroke_seek_bar);
        scaleStrokeSeekBar.setMax(200);
        scaleStrokeSeekBar.setProgress(myView.getScaleStroke());

        final SeekBar rgbStrokeSeekBar = (SeekBar) view.findViewById(R.id.rgb_stroke_seek_bar);
        rgbStrokeSeekBar.setMax(100);
        rgbStrokeSeekBar.setProgress(myView.getRGBStroke());

        final CheckBox  chk_highlight = (CheckBox) view.findViewById(R.id.chkbox_highlight);
        chk_highlight.setChecked(myView.isHighlightValue());

        final CheckBox  chk_aux = (CheckBox) view.findViewById(R.id.chkbox_aux);
        chk_aux.setChecked(myView.isShowAux());

        builder.setView(view);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Strokes are saved before the flags; both calls rerun updateGeometry, so the view
                // redraws with the new settings on Save.
                myView.saveStrokes(pointerStrokeSeekBar.getProgress(),scaleStrokeSeekBar.getProgress(),rgbStrokeSeekBar.getProgress());
                // The flag word is rebuilt from zero, so the saved value holds just the two bits
                // these boxes represent.
                int flags = 0;
                if (chk_highlight.isChecked()) flags |= FLAG_HIGHLIGHT_VALUE;
                if (chk_aux.isChecked()) flags |= FLAG_SHOW_AUX;
                myView.setFlags(flags);
            }
        });

        // Nothing is written until Save, so cancelling discards any seek bar or checkbox changes.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Recomputes every derived size from radius and needs the centre and radius from onMeasure.
     * Stored values are read first with the current ones as defaults, so a missing key keeps the
     * in-memory setting; an exception while reading is logged and leaves the scales as they were.
     */
    private void updateGeometry(){
        if (prefs != null) {
            // The getters turn the scales into the percent unit stored in preferences, e.g. a
            // scale of 1.35 becomes 135.
            int pointerStroke = getPointerStroke();
            int scaleStroke = getScaleStroke();
            int rgbStroke = getRGBStroke();
            try {
                flags = prefs.getInt(KEY_FLAGS + prefsSuffix, flags);
                pointerStroke = prefs.getInt(KEY_POINTER_STROKE + prefsSuffix, pointerStroke);
                scaleStroke = prefs.getInt(KEY_SCALE_STROKE + prefsSuffix, scaleStroke);
                rgbStroke = prefs.getInt(KEY_RGB_STROKE + prefsSuffix, rgbStroke);

                // Percent back to factor: 135 becomes 1.35, 55 becomes 0.55.
                pointerStrokeScale = (float)pointerStroke / 100.0f;
                scaleStrokeScale = (float)scaleStroke / 100.0f;
                rgbStrokeScale = (float)rgbStroke / 100.0f;
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }

        // Worked example with radius 200 and default scales: arcRadius 178 and arcStrokeWidth 200
        // * 0.075 * 1.35 = 20.25.
        arcRadius = (int) ((radius) *  0.89f);

        arcStrokeWidth = (radius) * 0.075f * scaleStrokeScale;
        arcPaint.setStrokeWidth(arcStrokeWidth);

        // With radius 200, scaleRadius is 136 and the band is 158 - 136 = 22, which becomes the
        // scale text size.
        scaleRadius = (int) ((radius) *  0.68f);
        scaleBandWidth  = (int) ((radius) *  0.79f) - scaleRadius;

        scaleTextPaint.setTextSize(scaleBandWidth);

        // Keeps the outer edge of the pointer stroke one pixel inside the rim: radius - 1 minus
        // half the stroke, e.g. 199 - 2.5 gives 196 for radius 200 and stroke scale 1.
        pointerRadius = (int) ((radius - 1) - (1.0f * radius * 0.025f * pointerStrokeScale) / 2.0f);
        pointerHubRadius = (int) ((radius) *  0.57f);

        pointerPaint.setStrokeWidth(radius * 0.025f * pointerStrokeScale);

        // For radius 200 the alert disc is 80, its red border 13 (80 * 0.17 = 13.6 truncated) and
        // the alert number size 64.
        alertRadius = (int) ((radius) *  0.4f);
        alertInnerRadius = (int) ((alertRadius) *  0.17f);
        alertCountTextSize = (int) ((alertRadius) *  0.8f);
        alertPaint.setTextSize(alertCountTextSize);

        // The value text fills 75% of the gap between hub and rim, (200 - 114) * 0.75 = 64, while
        // the lone speed text fills the hub, 114 * 0.75 = 85.
        valueTextSize = (int) ((radius - pointerHubRadius) *  0.75f);
        speedTextSize = (int) (pointerHubRadius *  0.75f);
        labelTextSize = (int)(scaleBandWidth * 0.70f);

        // A square inscribed in a circle has side diameter / √2, so the dial image fits inside the
        // alert disc at 99%: 80 * 2 * 0.99 / 1.414 = 112; slotSize for radius 200 is 44 / 1.414 =
        // 31.
        double a = alertRadius;
        dialSize = (int)(a * 2.0 * 0.99 / Math.sqrt(2.0));
        a = radius;
        slotSize = (int)(a * 2.0 * 0.11 / Math.sqrt(2.0));

        // The sensor layout is inflated without a parent, so it is measured and laid out by hand
        // at the origin; onDraw translates the canvas to layoutX and layoutY. For radius 200 the
        // square is 226 px, with its top-left corner 113 px up and left of the centre.
        if (sensorLayout != null){
            double lit = radius;
            int layoutSize = (int)(lit * 2.0 * 0.80 / Math.sqrt(2.0));
            layoutX = centerX - layoutSize / 2;
            layoutY = centerY - layoutSize / 2;

            int myLayoutWidthSpec = MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY);
            int myLayoutHeightSpec = MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY);

            sensorLayout.measure(myLayoutWidthSpec, myLayoutHeightSpec);
            sensorLayout.layout(0,0,layoutSize,layoutSize);
        }
    }

    /**
     * Shows slot1Value in the bottom gap of the arc, in arcColor when the highlight flag is set
     * and in textColor otherwise.
     */
    private void drawValue(Canvas canvas){
        valuePaint.setColor(textColor);
        if (isHighlightValue()) valuePaint.setColor(arcColor);

        String text = String.valueOf(slot1Value);
        Rect rect = new Rect();
        valuePaint.setTextSize(valueTextSize);
        valuePaint.getTextBounds(text, 0, text.length(), rect);

        // The baseline sits above the bottom of the circle by the text height / 2.57, e.g. a 46 px
        // high number gets its baseline at centerY + 182 for radius 200.
        int y = (int)((centerY + radius) - (float)rect.height() / 2.57f );

        canvas.drawText(text, centerX - rect.width() / 2, y, valuePaint);
    }

    /**
     * Places a slot bitmap on the scale circle at the angle its value represents; a non-positive
     * maximum draws nothing and the value is clamped to 0..maxValue.
     */
    private void drawSlot(Canvas canvas, Bitmap sBitmap, int value, int maxValue){
        if (maxValue <= 0) return;
        if (value > maxValue) value = maxValue;
        if (value < 0) value = 0;

        int offset_angle  = (360 - SWEEP_ANGLE) / 2;
        // The integer division happens before the float conversion. Trace with max 1100: value 550
        // gives 550 * 270 / 1100 = 135, angle 90, so the point is (centerX, centerY - scaleRadius)
        // at the top; value 0 gives -45, the lower-left start of the arc.
        float angle = -offset_angle + value*SWEEP_ANGLE/maxValue;

        float xp = (float) (centerX - scaleRadius* Math.cos(Math.toRadians(angle)));
        float yp = (float) (centerY - scaleRadius* Math.sin(Math.toRadians(angle)));

        // The stroked circle and the same-size filled circle together leave only the outer half of
        // the stroke visible as a ring around a background-coloured disc behind the bitmap.
        Paint currPaint = pointerPaint;
        canvas.drawCircle(xp,yp, slotSize, currPaint);

        canvas.drawCircle(xp,yp, slotSize, backgroundPaint);
        // The bitmap is slotSize wide and centred on the point, so it fits inside the ring of
        // radius slotSize.
        canvas.drawBitmap(sBitmap, xp - slotSize/2 , yp - slotSize/2 , alertPaint);
    }

    private void drawSpeed(Canvas canvas){
        valuePaint.setColor(textColor);
        if (isHighlightValue()) valuePaint.setColor(arcColor);

        String text  = String.valueOf(speed);
        Rect rect = new Rect();
        int y;
        // With an alert active the alert disc takes the centre, so the speed moves into the bottom
        // gap at the smaller value size.
        if (alertSpeed > 0) {
            valuePaint.setTextSize(valueTextSize);
            valuePaint.getTextBounds(text, 0, text.length(), rect);
            y = (int)((centerY + radius) - (float)rect.height() / 2.57f );
            // With aux colouring and an alert of 60: speeds up to 60 are green, 61 to 80 yellow
            // and 81 or more red.
            if (isShowAux()) {
                int color = greenColor;
                if (speed > alertSpeed) {
                    color = yellowColor;
                }
                if (speed > (alertSpeed+20)) {
                    color = redColor;
                }
                valuePaint.setColor(color);
            }
        }
        else {
            // Without an alert the speed is drawn large inside the hub; a baseline at centerY plus
            // half the text height centres it vertically.
            valuePaint.setTextSize(speedTextSize);
            valuePaint.getTextBounds(text, 0, text.length(), rect);
            y = (centerY + rect.height() / 2);
        }
        canvas.drawText(text, centerX - rect.width() / 2, y, valuePaint);
    }

    // Copies the raw font resource into a temporary file so that it can be loaded as a Typeface.
    private Typeface loadFont(Context cx, int font_id){
        InputStream is;
        is = null;
        try {
            is = getResources().openRawResource(font_id);
        } catch(Exception e) {

        }
        // Typeface.createFromFile needs a path, so the resource is copied to a time-named file in
        // the cache dir. The file is deleted afterwards, whether or not the font loaded.
        String fileName = cx.getCacheDir() + "/tmp" + (System.currentTimeMillis() ) + ".raw";
        Typeface tf = null;
        BufferedOutputStream bos = null;
        // If the raw resource cannot be opened the stream stays null, this block throws, the empty
        // catch swallows it and null is returned, so init keeps the default bold typefaces.
        try {
            byte[] buffer = new byte[is.available()];
            bos = new BufferedOutputStream(new FileOutputStream(fileName));
            int l = 0;
            while((l = is.read(buffer)) > 0)
                bos.write(buffer, 0, l);
            // Closing flushes the buffered bytes to disk before the file is read back; any error
            // from the second close in the finally block is ignored.
            bos.close();
            tf = Typeface.createFromFile(fileName);

        } catch (Exception ex){

        } finally {
            try { if (bos != null) bos.close(); } catch (Exception ignored) { }
            try { if (is != null) is.close(); } catch (Exception ignored) { }
            (new File(fileName)).delete();
        }
        return tf;
    }

    /**
     * Runs once from the constructor and must finish before any setter or draw, since those use
     * the paints created here; the order is attributes, preferences, sensor layout, paints, then
     * the font.
     */
    private void init(Context context, AttributeSet attributeSet){
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ci_view);
            mode = a.getInt(R.styleable.ci_view_ci_mode,MODE_SPEED);
            // getString returns null when the ci_suffix attribute is absent; the next check turns
            // that into an empty suffix.
            prefsSuffix = a.getString(R.styleable.ci_view_ci_suffix);
            a.recycle();
        }

        if (prefsSuffix == null) prefsSuffix = "";

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Each child of the sensor layout may be missing, so every one is null-checked here and
        // again in setColors and setSensors; the initial texts come from zero readings, "00:00"
        // and "0.0".
        if (mode == MODE_SENSORS) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sensorLayout = (LinearLayout) inflater.inflate(R.layout.text_block_layout, null);
            if (sensorLayout != null) {
                timeText = sensorLayout.findViewById(R.id.time_layout_text);
                doubleText = sensorLayout.findViewById(R.id.time_layout_text1);
                floatText = sensorLayout.findViewById(R.id.time_layout_text2);

                sensorIconA = sensorLayout.findViewById(R.id.time_layout_icon_a);
                sensorIconB = sensorLayout.findViewById(R.id.time_layout_icon_b);
                sensorIconC = sensorLayout.findViewById(R.id.time_layout_icon_c);

                labelTextA = sensorLayout.findViewById(R.id.time_layout_label_a);
                labelTextB = sensorLayout.findViewById(R.id.time_layout_label_b);
                labelTextC = sensorLayout.findViewById(R.id.time_layout_label_c);

                if (timeText != null) timeText.setTextColor(textColor);
                if (doubleText != null) doubleText.setTextColor(textColor);
                if (floatText != null) floatText.setTextColor(textColor);

                if (sensorIconA != null) sensorIconA.setColorFilter(scaleColor);
                if (sensorIconB != null) sensorIconB.setColorFilter(scaleColor);
                if (sensorIconC != null) sensorIconC.setColorFilter(scaleColor);

                if (labelTextA != null) labelTextA.setTextColor(scaleColor);
                if (labelTextB != null) labelTextB.setTextColor(scaleColor);
                if (labelTextC != null) labelTextC.setTextColor(scaleColor);

                if (timeText != null) timeText.setText(formatTime(timeMillis));
                if (doubleText != null) doubleText.setText(String.format(Locale.US, "%.1f", doubleReading));
                if (floatText != null) floatText.setText(String.format(Locale.US, "%.1f", floatReading));
            }
        }

        // Stroke widths and text sizes on these paints are placeholders until updateGeometry sets
        // them from the radius.
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.0f);
        ringPaint.setColor(grayColor);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(arcColor);

        scaleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scaleTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        scaleTextPaint.setColor(scaleColor);
        scaleTextPaint.setTextSize(20f);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setColor(textColor);

        scalePath = new Path();

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(textColor);
        Typeface tfd = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        valuePaint.setTypeface(tfd);

        alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alertPaint.setStyle(Paint.Style.FILL);
        alertPaint.setColor(0xFFFFFFFF);
        Typeface tfa = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        alertPaint.setTypeface(tfa);

        titleSpeed = context.getString(R.string.speed_title);
        titleSensors = context.getString(R.string.sensors_title);
        context.getString(R.string.medium_title);

        // Label text is drawn in the background colour on a box filled with textColor, giving an
        // inverted tag; setBackgroundColor keeps this paint in step.
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(backgroundColor);

        // A loaded font replaces the typeface on the scale, label, value and alert paints; on
        // failure the value and alert paints keep the bold default set above.
        Typeface tf = loadFont(context,R.raw.lato_bold);

        if (tf != null) {
            scaleTextPaint.setTypeface(tf);
            labelPaint.setTypeface(tf);
            Typeface tfbold = Typeface.create(tf, Typeface.BOLD);
            valuePaint.setTypeface(tfbold);
            alertPaint.setTypeface(tfbold);
        }

    }

    /**
     * Returns hours and minutes only, e.g. 3,725,000 ms is 3725 s, 62 min, so "01:02".
     */
    private String formatTime(long time){
        int secs = (int)time / 1000;
        int rem = secs % 60;
        int mins = secs / 60;
        int remMis = mins % 60;
        int remHours = mins / 60;
        return  String.format(Locale.US,"%02d:%02d",remHours,remMis);
    }

    private float pointerStrokeScale = 1.0f;
    private float scaleStrokeScale = 1.35f;
    private float rgbStrokeScale = 0.55f;

    /**
     * Reports the pointer scale in percent, the unit the dialog seek bars and stored preferences
     * use.
     */
    public int getPointerStroke(){
        return (int)(pointerStrokeScale * 100);
    }

    public int getRGBStroke(){
        return (int)(rgbStrokeScale *  100);
    }

    public int getScaleStroke(){
        return (int)(scaleStrokeScale * 100);
    }


    public static int FLAG_HIGHLIGHT_VALUE = 0x1;
    public static int FLAG_SHOW_AUX = 0x2;

    /**
     * Bit set loaded from preferences in updateGeometry; setFlags changes it only through that
     * reload.
     */
    private int flags = 0;

    public boolean isHighlightValue(){
        return (flags & FLAG_HIGHLIGHT_VALUE) > 0;
    }

    public boolean isShowAux(){
        return (flags & FLAG_SHOW_AUX) > 0;
    }

    /**
     * Clears sensor state: ids go to -1, so the next setSlots treats any id as new and reloads its
     * image. The bitmaps are recycled, and with dialBitmap null onDraw falls back to the sensor
     * layout, which is made visible again.
     */
    public void reset(){
        alertSpeed = 0;
        maxSensorValue = 0;
        dialId = -1;
        slot1Value = 0;
        if (dialBitmap != null){
            dialBitmap.recycle();
        }
        dialBitmap = null;
        if (slot1Bitmap != null){
            slot1Bitmap.recycle();
        }
        slot1Bitmap = null;
        slot2Id = -1;
        slot2Value = 0;
        if (slot2Bitmap != null){
            slot2Bitmap.recycle();
        }
        slot2Bitmap = null;
        slot3Id = -1;
        slot3Value = 0;
        if (slot3Bitmap != null){
            slot3Bitmap.recycle();
        }
        slot3Bitmap = null;
        slot4Id = -1;
        slot4Value = 0;
        if (slot4Bitmap != null){
            slot4Bitmap.recycle();
        }
        slot4Bitmap = null;

        if (sensorLayout != null)  {
            sensorLayout.setVisibility(View.VISIBLE);
        }

        invalidate();
    }

    /**
     * Takes the dial id and three slot ids with their values; images are decoded only when an id
     * changes, and the sensor layout is hidden so the dial drawing takes its place.
     */
    public void setSlots(int dId, boolean bold,
                         int value1,
                         int sId2, int value2,
                         int sId3, int value3,
                         int sId4, int value4
    ){
        slot1Value = value1;
        highlighted = bold;
        slot2Value = value2;
        slot3Value = value3;
        slot4Value = value4;

        // The largest of the four values drives the sensor-mode pointer, e.g. 300, 850, 120 and 0
        // give 850.
        int maxVal = value1;
        if (value2 > maxVal) maxVal = value2;
        if (value3 > maxVal) maxVal = value3;
        if (value4 > maxVal) maxVal = value4;
        maxSensorValue = maxVal;
        // The dial image is looked up as a drawable named "r" plus the id, decoded once, scaled to
        // both the dial and slot sizes, and the decoded original recycled.
        if (dId != dialId){
            dialId = dId;
            if (dialBitmap != null){
                dialBitmap.recycle();
            }
            dialBitmap = null;
            String dialName = "r" + dialId;
            int resDialId = getResources().getIdentifier(dialName, "drawable", getContext().getPackageName());
            Bitmap abm = BitmapFactory.decodeResource(getResources(), resDialId);
            if (abm != null) {
                // dialSize and slotSize are zero until the view is measured; the id is recorded
                // either way, so a repeat call with the same id does not decode again.
                if (dialSize > 0) {
                    dialBitmap = Bitmap.createScaledBitmap(abm, dialSize, dialSize, true);
                }
                if (slotSize > 0){
                    slot1Bitmap = Bitmap.createScaledBitmap(abm, slotSize, slotSize, true);
                }
                abm.recycle();
            }
        }

        // Slots 2 to 4 load an image only for positive ids; any other id clears the slot, and
        // drawSlot is skipped for a null bitmap.
        if (sId2 != slot2Id){
            slot2Id = sId2;
            if (slot2Bitmap != null){
                slot2Bitmap.recycle();
            }
            slot2Bitmap = null;
            if (slot2Id > 0) {
                String dialName = "r" + slot2Id;
                int resDialId = getResources().getIdentifier(dialName, "drawable", getContext().getPackageName());
                Bitmap abm = BitmapFactory.decodeResource(getResources(), resDialId);
                if (abm != null) {
                    if (slotSize > 0) {
                        slot2Bitmap = Bitmap.createScaledBitmap(abm, slotSize, slotSize, true);
                    }
                    abm.recycle();
                }
            }
        }

        if (sId3 != slot3Id){
            slot3Id = sId3;
            if (slot3Bitmap != null){
                slot3Bitmap.recycle();
            }
            slot3Bitmap = null;
            if (slot3Id > 0) {
                String dialName = "r" + slot3Id;
                int resDialId = getResources().getIdentifier(dialName, "drawable", getContext().getPackageName());
                Bitmap abm = BitmapFactory.decodeResource(getResources(), resDialId);
                if (abm != null) {
                    if (slotSize > 0) {
                        slot3Bitmap = Bitmap.createScaledBitmap(abm, slotSize, slotSize, true);
                    }
                    abm.recycle();
                }
            }
        }

        if (sId4 != slot4Id){
            slot4Id = sId4;
            if (slot4Bitmap != null){
                slot4Bitmap.recycle();
            }
            slot4Bitmap = null;
            if (slot4Id > 0) {
                String dialName = "r" + slot4Id;
                int resDialId = getResources().getIdentifier(dialName, "drawable", getContext().getPackageName());
                Bitmap abm = BitmapFactory.decodeResource(getResources(), resDialId);
                if (abm != null) {
                    if (slotSize > 0) {
                        slot4Bitmap = Bitmap.createScaledBitmap(abm, slotSize, slotSize, true);
                    }
                    abm.recycle();
                }
            }
        }

        if (sensorLayout != null)  {
            sensorLayout.setVisibility(View.GONE);
        }
        invalidate();
    }

    /**
     * Updates the colours and the paints that do not pick their colour at draw time, plus the
     * sensor layout texts and icons; valuePaint and alertPaint take their colours in onDraw.
     */
    public void setColors(int text, int scale, int gray, int arc){
        textColor = text;
        scaleColor = scale;
        grayColor = gray;
        arcColor = arc;

        ringPaint.setColor(grayColor);
        arcPaint.setColor(arcColor);
        pointerPaint.setColor(textColor);
        scaleTextPaint.setColor(scaleColor);
        if (timeText != null) timeText.setTextColor(textColor);
        if (doubleText != null) doubleText.setTextColor(textColor);
        if (floatText != null) floatText.setTextColor(textColor);
        if (sensorIconA != null) sensorIconA.setColorFilter(scaleColor);
        if (sensorIconB != null) sensorIconB.setColorFilter(scaleColor);
        if (sensorIconC != null) sensorIconC.setColorFilter(scaleColor);
        if (labelTextA != null) labelTextA.setTextColor(scaleColor);
        if (labelTextB != null) labelTextB.setTextColor(scaleColor);
        if (labelTextC != null) labelTextC.setTextColor(scaleColor);

        invalidate();
    }

    /**
     * The double reading is divided by 1000 before display, e.g. 12345 shows as "12.3"; the float
     * is shown as given with one decimal.
     */
    public void setSensors(long time, float f, double d){
        timeMillis = time;
        doubleReading = d / 1000.0d;
        floatReading = f;
        if (timeText != null) timeText.setText(formatTime(time));
        if (doubleText != null) doubleText.setText(String.format(Locale.US, "%.1f", doubleReading));
        if (floatText != null) floatText.setText(String.format(Locale.US, "%.1f", floatReading));
        // updateGeometry measures and lays out the sensor layout again, so changed text widths are
        // placed correctly before the redraw.
        updateGeometry();
        invalidate();
    }

    /**
     * Stores the three percentages; the scales change only when updateGeometry reads them back.
     * With null preferences nothing is stored or redrawn.
     */
    public void saveStrokes(int pointerStroke, int scaleStroke, int rgbStroke){
        if (prefs != null) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(KEY_POINTER_STROKE + prefsSuffix, pointerStroke);
                editor.putInt(KEY_SCALE_STROKE + prefsSuffix, scaleStroke);
                editor.putInt(KEY_RGB_STROKE + prefsSuffix, rgbStroke);
                editor.apply();
            } catch (Exception ex){

            }

            updateGeometry();
            invalidate();
        }
    }

    /**
     * Writes the flag word and reloads it through updateGeometry; apply updates the in-memory
     * preferences at once, so the reload sees the new value.
     */
    public void setFlags(int flagsNew){
        if (prefs != null) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(KEY_FLAGS + prefsSuffix, flagsNew);
                editor.apply();
            } catch (Exception ex){

            }

            updateGeometry();
            invalidate();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In sensor mode the pointer follows maxSensorValue on a 0 to 1100 scale with labels every
        // 200; in speed mode it follows speed on 0 to 170 in steps of 20.
        int currSpeed = speed;
        int maxLimit = MAX_SPEED;
        int step = SPEED_STEP;
        String currTitle = titleSpeed;
        if (mode == MODE_SENSORS) {
            currSpeed = maxSensorValue;
            maxLimit = MAX_SENSOR_VALUE;
            step = SENSOR_STEP;
            currTitle = titleSensors;
        }
        if (currSpeed >  maxLimit) currSpeed = maxLimit;
        if (currSpeed < 0) currSpeed = 0;

        canvas.drawRect(0.0f,0.0f,getWidth(), getHeight(), backgroundPaint);

        canvas.drawCircle(centerX, centerY, radius, ringPaint);

        RectF rectf = new RectF(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
        arcPaint.setStrokeWidth(arcStrokeWidth);
        arcPaint.setColor(arcColor);
        // Android angles run clockwise from three o'clock, so the arc starts at 135 degrees, lower
        // left, and sweeps 270 degrees to 45, lower right.
        canvas.drawArc(rectf, SWEEP_ANGLE/2, SWEEP_ANGLE ,false, arcPaint);

        // Alert band and disc are drawn only in speed mode with an alert above zero.
        if (mode == MODE_SPEED && alertSpeed > 0) {
            //RGB Arc
            if (rgbStrokeScale > 0.01) {
                // The thinner band's radius puts its inner edge on the base arc's inner edge:
                // arcRadius - (W - a) / 2. With W 20.25 and scale 0.55, a is 11.14 and the band
                // radius 173.4.
                float arc_add = arcStrokeWidth * rgbStrokeScale;
                float rgbRadius = arcRadius - (arcStrokeWidth - arc_add) / 2.0f;
                RectF rrectf = new RectF(centerX - rgbRadius, centerY - rgbRadius, centerX + rgbRadius, centerY + rgbRadius);
                // With alert 60: w1 = 16200 / 170 = 95 and w2 = 21600 / 170 = 127, giving green
                // 95, yellow 32 and red 143 degrees. setAlert caps the alert at 150, so w2 is at
                // most 270 and the red sweep stays non-negative.
                int w1 = SWEEP_ANGLE * alertSpeed / MAX_SPEED;
                int w2 = SWEEP_ANGLE * (alertSpeed + 20) / MAX_SPEED;
                arcPaint.setStrokeWidth(arc_add);
                arcPaint.setColor(greenColor);
                canvas.drawArc(rrectf, SWEEP_ANGLE / 2, w1, false, arcPaint);
                arcPaint.setColor(yellowColor);
                canvas.drawArc(rrectf, SWEEP_ANGLE / 2 + w1, w2 - w1, false, arcPaint);
                arcPaint.setColor(redColor);
                canvas.drawArc(rrectf, SWEEP_ANGLE / 2 + w2, SWEEP_ANGLE - w2, false, arcPaint);

                // A 2 px background-coloured arc just outside the colour band separates it from
                // the rest of the base arc; it is skipped when the band is full width.
                if (rgbStrokeScale < 0.99) {
                    float add_one = arc_add / 2.0f;
                    int addRadius = 1;
                    rgbRadius += add_one + addRadius;
                    RectF rC = new RectF(centerX - rgbRadius, centerY - rgbRadius, centerX + rgbRadius, centerY + rgbRadius);
                    arcPaint.setColor(backgroundColor);
                    arcPaint.setStrokeWidth(2.0f);
                    canvas.drawArc(rC, SWEEP_ANGLE / 2, SWEEP_ANGLE, false, arcPaint);
                }
            }

            // Dark red disc, then a white disc inset by alertInnerRadius, then the alert number in
            // black, centred by its bounds.
            alertPaint.setColor(darkRedColor);
            canvas.drawCircle(centerX,centerY,alertRadius,alertPaint);
            alertPaint.setColor(0xFFFFFFFF);
            canvas.drawCircle(centerX,centerY,alertRadius - alertInnerRadius,alertPaint);

            String text  = String.valueOf(alertSpeed);
            Rect rect = new Rect();
            alertPaint.setColor(0xFF000000);
            alertPaint.getTextBounds(text, 0, text.length(), rect);

            canvas.drawText(text, centerX - rect.width() / 2, centerY + rect.height() / 2, alertPaint);
        }

        // Dashes in the background colour cut thin gaps into the base arc: 2 units drawn every 22
        // units, scaled by density. The path effect is cleared afterwards because arcPaint is
        // reused.
        arcPaint.setStrokeWidth(arcStrokeWidth);
        arcPaint.setColor(backgroundColor);
        arcPaint.setPathEffect(new DashPathEffect(new float[] {2.0f * density, 20.0f * density}, 0.0f));
        canvas.drawArc(rectf,SWEEP_ANGLE/2, SWEEP_ANGLE ,false, arcPaint);
        arcPaint.setPathEffect(null);

        // && binds tighter than ||, so speed mode always draws the scale, while sensor mode draws
        // it only when a dial image exists.
        if (mode == MODE_SPEED || mode == MODE_SENSORS && dialBitmap != null) {

            // 2πr minus a quarter of 2πr is three quarters of the circumference, the length of the
            // 270-degree arc, e.g. about 641 px for scaleRadius 136.
            double step_arc = 2.0 * Math.PI * scaleRadius - 2.0 * Math.PI * scaleRadius / 8.0 * 2.0;

            int offset_angle = (360 - SWEEP_ANGLE) / 2;

            canvas.save();
            // Rotating by 45 - 270 = -225 moves the start of the circle path from three o'clock to
            // 135 degrees, so label 0 sits where the arc begins.
            canvas.rotate(offset_angle - SWEEP_ANGLE, centerX, centerY);
            scalePath.reset();
            scalePath.addCircle(centerX, centerY, scaleRadius, Path.Direction.CW);
            // Labels stop below the maximum: speed mode shows 0 to 160 (nine labels), sensor mode
            // 0 to 1000 (six labels).
            for (int i = 0; i < maxLimit; i += step) {
                String text = String.format("%d", i);
                canvas.drawTextOnPath(text, scalePath, (float) (i * step_arc / maxLimit), 0, scaleTextPaint);
            }
            canvas.restore();

            // Speed 85 of 170 gives 270 * 85 / 170 = 135, angle 90; the pointer drawn pointing
            // left is rotated to point straight up.
            int angle = -offset_angle + SWEEP_ANGLE * currSpeed / maxLimit;

            canvas.save();
            canvas.rotate(angle, centerX, centerY);

            // The line runs from the hub edge out to the outer edge of the pointer arc before the
            // canvas is rotated.
            canvas.drawLine(centerX - pointerHubRadius, centerY, centerX - pointerRadius - pointerPaint.getStrokeWidth() / 2.0f, centerY, pointerPaint);
            canvas.restore();

            rectf = new RectF(centerX - pointerRadius, centerY - pointerRadius, centerX + pointerRadius, centerY + pointerRadius);
            // The progress arc on the pointer radius starts where the scale starts and sweeps the
            // same fraction of 270 degrees as the pointer.
            canvas.drawArc(rectf, SWEEP_ANGLE / 2, SWEEP_ANGLE * currSpeed / maxLimit, false, pointerPaint);

            //inner_circle
            canvas.drawCircle(centerX, centerY, pointerHubRadius, pointerPaint);

            Rect labelRect = new Rect();

            labelPaint.setTextSize(labelTextSize);
            labelPaint.getTextBounds(currTitle, 0, currTitle.length(), labelRect);


            int hw = labelRect.width() / 2;
            int startGap = 16;
            int padding  = 8;

            // label sits where its half-width meets the inner circle
            int lx = centerX - hw;
            // The label is centred horizontally with its baseline where a chord of its half-width
            // meets the hub, e.g. hub 114 and half-width 40 give sqrt(12996 - 1600) = 106 below
            // centre; a label wider than the hub gives NaN, which casts to 0.
            int ly = centerY + (int) Math.sqrt(pointerHubRadius * pointerHubRadius - hw * hw);

            int ly1 = labelRect.height()/2;
            valuePaint.setColor(textColor);
            // The box uses valuePaint in textColor, extending 8 px left of the text and 16 px
            // right of it.
            canvas.drawRect(lx - padding , ly - ly1 - padding/2, lx + labelRect.width() + startGap, ly + ly1 + padding, valuePaint);

            canvas.drawText(currTitle, lx, ly + ly1, labelPaint);
        }

        if (mode == MODE_SENSORS){
            // The dial image is centred in the hub; without it the sensor layout is drawn instead.
            if (dialBitmap != null && dialSize > 0){
                canvas.drawBitmap(dialBitmap,centerX - dialSize/2 , centerY - dialSize /2, alertPaint);

                // Two short concentric arcs at 90% and 80% of the hub radius, between 20 and 65
                // degrees, in the lower right.
                if (highlighted) {
                    float r = (float) pointerHubRadius * 0.9f;
                    rectf = new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
                    canvas.drawArc(rectf, 20.0f, 45.0f, false, pointerPaint);

                    r = (float) pointerHubRadius * 0.8f;
                    rectf = new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
                    canvas.drawArc(rectf, 25.0f, 35.0f, false, pointerPaint);
                }

                if (slotSize > 0) {
                    // Slots share the 0 to 1100 scale with the pointer, so each marker sits at the
                    // angle of its own value.
                    if (slot1Bitmap != null) drawSlot(canvas, slot1Bitmap, slot1Value, maxLimit);
                    if (slot2Bitmap != null) drawSlot(canvas, slot2Bitmap, slot2Value, maxLimit);
                    if (slot3Bitmap != null) drawSlot(canvas, slot3Bitmap, slot3Value, maxLimit);
                    if (slot4Bitmap != null) drawSlot(canvas, slot4Bitmap, slot4Value, maxLimit);
                }
            } else {
                if (sensorLayout != null) {
                    canvas.save();
                    // offset the canvas
                    canvas.translate(layoutX, layoutY);
                    // render the layout on the canvas
                    sensorLayout.draw(canvas);
                    canvas.restore();
                }
            }
        }

        // Speed mode always draws the number; sensor mode draws slot1Value only alongside the dial
        // image.
        if (mode == MODE_SPEED) drawSpeed(canvas);
        if (mode == MODE_SENSORS &&  dialBitmap != null) drawValue(canvas);

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // radius is half the smaller side, e.g. 400 by 600 gives centre (200, 300) and radius 200.
        int d = resolveSizeAndState(getSuggestedMinimumWidth(),widthMeasureSpec, 1);
        int h = resolveSizeAndState(getSuggestedMinimumHeight(),heightMeasureSpec, 0);
        centerX = d / 2;
        centerY = h / 2;

        if (d > h) {
            radius = centerY;
        } else {
            radius = centerX;
        }
        setMeasuredDimension(d,h);

        // Geometry is skipped for a zero size, so the derived sizes keep their previous values.
        if (radius < 1) return;

        density = getResources().getDisplayMetrics().density;
        if (density < 1.0f) density = 1.0f;

        updateGeometry();
    }

    /**
     * Alerts outside 20 to 150 become 0, which hides the colour band and alert disc and moves the
     * speed back into the hub; e.g. 10 or 160 turn the alert off.
     */
    public void setAlert(int alert) {
        alertSpeed = alert;
        if (alertSpeed < 20 ||  alertSpeed > 150) {
            alertSpeed = 0;
        }
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // The null checks cover calls made before init has created the paints; the label paint
        // changes too because label text uses the background colour.
        if (backgroundPaint != null) backgroundPaint.setColor(backgroundColor);
        if (labelPaint != null) labelPaint.setColor(backgroundColor);
        super.setBackgroundColor(color);
    }



    /**
     * Clamps to 0..170 so the pointer angle never leaves the arc, e.g. 200 is stored as 170 and -5
     * as 0.
     */
    public void setSpeed(int newSpeed) {
        this.speed = newSpeed;
        if (newSpeed > MAX_SPEED) this.speed = MAX_SPEED;
        if (newSpeed < 0) this.speed = 0;
        invalidate();
    }
}
