/*
 * Builds an ARGB color picker in code: a row with an alpha strip, a saturation/value square and a
 * hue strip, above a row with an old-color swatch, a new-color swatch and an AARRGGBB hex field.
 * The three strip views are inner classes that read and write the outer hue, saturation, value and
 * alpha fields directly. A touch that changes one of those fields calls updateColor, which
 * recomposes the color, rewrites the hex text, redraws the strips and repaints the new swatch.
 * Typed hex flows the other way through setColorInternal without rewriting the text. setColor
 * seeds both swatches, and getColor and getColorString read the current result.
 */
package com.solvalix.estrelka;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColorPickerView extends LinearLayout {


    LinearLayout alphaLayout;
    LinearLayout satValLayout;
    LinearLayout hueLayout;

    SatValView satValView;
    HueView hueView;
    AlphaView alphaView;

    LinearLayout inputRow;
    /**
     * oldColorSwatch shows the color last passed to setColor, and newColorSwatch shows the live
     * color set in updateColor; onMeasure sets the size of both.
     */
    LinearLayout oldColorSwatch;
    LinearLayout newColorSwatch;
    TextView arrowLabel;
    TextView hashLabel;
    EditText hexInput;

    /**
     * Pixels per dp, read in initViews before the inner views are created, so their constructors
     * can already scale strokes and text by it.
     */
    float density = 1f;
    /**
     * 85% of the smaller screen side in pixels, recomputed in every onMeasure; e.g. a 1080x1920
     * screen gives 918.
     */
    int pickerSize = 0;

    /**
     * Border fill for the hue and alpha strips; SatValView declares its own field of the same name
     * that shadows this one.
     */
    int backgroundColor = Color.GRAY;
    /**
     * Last composed ARGB value, refreshed by updateColor and getColorString; getColor ignores it
     * and recomputes from the HSV fields.
     */
    int color;
    /**
     * Gap in raw pixels, not dp, between each view's outerRect and innerRect, through which the
     * fill paint shows as a border.
     */
    float inset = 2;
    /**
     * Shared by all three inner views to fill their outerRect; each view sets its color right
     * before drawing, so one view's color does not carry over to another.
     */
    Paint fillPaint;
    /**
     * White outline, 2 dp wide, used for the rounded markers on the hue and alpha strips.
     */
    Paint strokePaint;

    /**
     * The only constructor, and it builds the whole view tree immediately, so every child field is
     * non-null once construction returns.
     */
    public ColorPickerView(Context ctx) {
        super(ctx);
        initViews(ctx);
    }


    /**
     * setLayerType exists from API 11 on; the annotation and the SDK check in initViews keep this
     * call off older devices. The software layer renders the whole picker, including SatValView's
     * ComposeShader, without hardware acceleration.
     */
    @TargetApi(11)
    private void useSoftwareLayer() {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Splits the color into alpha and HSV and stores them as the picker state; e.g. 0x80FF0000
     * becomes alpha 128, hue 0, saturation 1, value 1. A gray carries no hue, so the previous hue
     * is lost. setHex is false when the change comes from the hex field, so its text and cursor
     * are left alone.
     */
    private void setColorInternal(int color, boolean setHex) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        float[] hsv = new float[3];
        Color.RGBToHSV(red, green, blue, hsv);
        this.alpha = alpha;
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];

        updateColor(setHex);
    }

    /**
     * Central refresh after any state change. It recomposes color from the four fields and can
     * write it as eight uppercase hex digits without '#', e.g. FFFF0000 for opaque red. hexInput
     * and newColorSwatch are used without null checks, so this may only run after initViews.
     */
    void updateColor(boolean setHex) {
        color = Color.HSVToColor(alpha, new float[] {hue, saturation, value});
        if (setHex) {
            hexInput.setText(String.format("%02X%02X%02X%02X", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
        }
        if (hueView != null) hueView.invalidate();
        if (satValView != null) satValView.invalidate();
        if (alphaView != null) alphaView.invalidate();
        newColorSwatch.setBackgroundColor(color);
    }

    /**
     * Unlike the other paths, this also paints the old swatch, which nothing else repaints, so the
     * old swatch keeps the starting color to compare edits against.
     */
    public void setColor(int color) {
        setColorInternal(color, true);
        oldColorSwatch.setBackgroundColor(color);
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[] {hue, saturation, value});
    }

    /**
     * Same AARRGGBB digits as the hex field but with a leading '#', e.g. #80FF0000; it also
     * overwrites the cached color field.
     */
    public String getColorString() {
        color = Color.HSVToColor(alpha, new float[] {hue, saturation, value});
        return String.format("#%02X%02X%02X%02X", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Vertical weights split the height 0.8 for the picker row and 0.2 for the swatch row. Inside
     * the picker row, the weights 0.2, 0.6 and 0.2 make the sat/val square three times as wide as
     * each strip.
     */
    void initViews(Context ctx) {

            density = getContext().getResources().getDisplayMetrics().density;
            int sizeX = getContext().getResources().getDisplayMetrics().widthPixels;
            int sizeY = getContext().getResources().getDisplayMetrics().heightPixels;

            // During construction pickerSize is still its initial 0, so this always sets it here.
            if (pickerSize == 0) pickerSize = (int) ((sizeX < sizeY ? sizeX : sizeY) * 0.85f);

            // Padding multiplier truncated to whole pixels: a density of 2.625 pads in multiples
            // of 2 px, and a density below 1 gives no padding at all.
            int den = (int) density;

            // Being focusable in touch mode lets requestFocus and takeFocus pull focus off the hex
            // field, whose watcher only applies text while that field has focus.
            setFocusable(true);
            setFocusableInTouchMode(true);
            setWeightSum(1f);
            setOrientation(LinearLayout.VERTICAL);

            LinearLayout pickerRow = new LinearLayout(ctx);
            pickerRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.8f));
            pickerRow.setPadding(2 * den, 2 * den, 2 * den, 2 * den);

            this.addView(pickerRow);

            ///////////// Alpha
            LinearLayout alphaBox = new LinearLayout(ctx);
            alphaBox.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.2f));
            alphaBox.setPadding(5 * den, 5 * den, 5 * den, 5 * den);
            pickerRow.addView(alphaBox);

            alphaLayout = new LinearLayout(ctx);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.2f);
            alphaLayout.setLayoutParams(lp1);
            alphaBox.addView(alphaLayout);
            alphaView = new AlphaView(ctx);
            alphaLayout.addView(alphaView);


            ///////////////////// SaturationValue
            LinearLayout satValBox = new LinearLayout(ctx);
            satValBox.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.6f));
            satValBox.setPadding(5 * den, 5 * den, 5 * den, 5 * den);
            pickerRow.addView(satValBox);
            satValLayout = new LinearLayout(ctx);
            satValLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            satValBox.addView(satValLayout);
            satValView = new SatValView(ctx);
            satValLayout.addView(satValView);



            /////////////////// Hue
            LinearLayout hueBox = new LinearLayout(ctx);
            hueBox.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.2f));
            hueBox.setPadding(5 * den, 5 * den, 5 * den, 5 * den);
            pickerRow.addView(hueBox);
            hueLayout = new LinearLayout(ctx);
            hueLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            hueBox.addView(hueLayout);
            hueView = new HueView(ctx);
            hueLayout.addView(hueView);



            /////////////////// Old/new color swatches and hex input
            LinearLayout swatchRow = new LinearLayout(ctx);
            swatchRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.2f));
            swatchRow.setPadding(3 * den, 3 * den, 3 * den, 3 * den);

            this.addView(swatchRow);
            inputRow = new LinearLayout(ctx);
            inputRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            inputRow.setPadding(3 * den, 3 * den, 3 * den, 3 * den);
            inputRow.setGravity(Gravity.CENTER_VERTICAL);
            swatchRow.addView(inputRow);

            oldColorSwatch = new LinearLayout(ctx);
            inputRow.addView(oldColorSwatch);
            arrowLabel = new TextView(ctx);
            arrowLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            arrowLabel.setTextColor(Color.WHITE);
            arrowLabel.setText("->");
            arrowLabel.setGravity(Gravity.CENTER);
            inputRow.addView(arrowLabel);
            newColorSwatch = new LinearLayout(ctx);
            inputRow.addView(newColorSwatch);
            hashLabel = new TextView(ctx);
            hashLabel.setText("#");
            hashLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            hashLabel.setGravity(Gravity.RIGHT);

            inputRow.addView(hashLabel);
            hexInput = new EditText(ctx);
            hexInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            inputRow.addView(hexInput);

            // Parses text typed into the hex field back into the picker state.
            hexInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {}

                @Override
                public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void	onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only apply complete AARRGGBB values typed by the user
                    boolean validHex = false;
                    int newColor = 0;
                    // The focus check ignores text that updateColor writes after a drag, because
                    // the touch handlers call takeFocus before updateColor. The length check skips
                    // partial input, e.g. the first seven digits.
                    if (hexInput.hasFocus() && s.length() == 8) {
                        try {
                            // parseColor reads #AARRGGBB. Eight characters that are not valid hex
                            // make it throw IllegalArgumentException, which is swallowed, so the
                            // state stays unchanged.
                            String input = "#" + s;
                            newColor = Color.parseColor(input);
                            validHex = true;
                        } catch (Exception e) {
                        }
                    }
                    if (validHex) {
                        // false because rewriting the text here would replace what the user is
                        // typing and fire this watcher again.
                        setColorInternal(newColor, false);
                    }
                }
            });

            fillPaint = new Paint();
            fillPaint.setColor(backgroundColor);
            fillPaint.setStrokeWidth(density);
            // Anti-aliasing smooths the rounded corners of the hue and alpha markers drawn with
            // this paint.
            strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2 * density);
            strokePaint.setAntiAlias(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                useSoftwareLayer();
            }
        }

    /**
     * The inner views call this before updateColor so that the hex field is no longer focused when
     * its text is replaced.
     */
    void takeFocus() {
        this.requestFocus();
    }

    /**
     * Fixes the picker at pickerSize wide and pickerSize/1.3 tall, and sizes the swatch row's
     * children from pickerSize before the superclass measures them. E.g. pickerSize 918 gives
     * 918x706, swatches of 183x91, an arrow label of 102x91 and a hash label of 76x83.
     */
    @Override
    protected void onMeasure	(int widthMeasureSpec, int heightMeasureSpec)
    {

        int sizeX = getContext().getResources().getDisplayMetrics().widthPixels;
        int sizeY = getContext().getResources().getDisplayMetrics().heightPixels;
        pickerSize = (int) ((sizeX < sizeY ? sizeX : sizeY) * 0.85f);
        setMeasuredDimension(pickerSize, (int)(pickerSize/1.3f));
        // Replaces this view's own layout params with FrameLayout params of the same size.
        this.setLayoutParams(new FrameLayout.LayoutParams(pickerSize, (int)(pickerSize/1.3f)));
        oldColorSwatch.setLayoutParams(new LinearLayout.LayoutParams((int)(pickerSize/5.0f), (int)(pickerSize/10.0f)));
        newColorSwatch.setLayoutParams(new LinearLayout.LayoutParams((int)(pickerSize/5.0f), (int)(pickerSize/10.0f)));
        arrowLabel.setLayoutParams(new LinearLayout.LayoutParams((int)(pickerSize/9.0f), (int)(pickerSize/10.0f)));
        hashLabel.setLayoutParams(new LinearLayout.LayoutParams((int)(pickerSize/12.0f), (int)(pickerSize/11.0f)));
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Any touch that reaches the picker itself takes focus, which pulls it off the hex field.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        requestFocus();
        return super.onTouchEvent(event);
    }

    /**
     * State shared with the inner views: hue in degrees 0..360, saturation and value 0..1, alpha
     * 0..255. The starting values give opaque black until setColor runs.
     */
    private float hue = 360f;
    private float saturation = 0f;
    private float value = 0f;
    private int alpha = 255;

    /**
     * Square where x picks saturation from left to right and y picks value, with value 1 at the
     * top.
     */
    private class SatValView extends View {

        RectF outerRect;
        RectF innerRect;
        Paint gradientPaint;
        Paint markerPaint;
        float padding = 0f;
        int backgroundColor = Color.GRAY;
        /**
         * Point where the current gesture went down, or null between gestures; it decides whether
         * moves are applied.
         */
        private Point touchPoint = null;


        public SatValView(Context context) {
            this(context, null);
        }

        public SatValView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SatValView(Context context, AttributeSet attrs,
                          int definedStyle) {
            super(context, attrs, definedStyle);
            initPaints();
        }

        /**
         * Only the down point is tested against innerRect. A drag that starts inside keeps
         * updating after leaving the square, with the current position clamped by touchToSatVal,
         * while a drag that starts on the border never updates.
         */
        private boolean handleTouch(MotionEvent event) {
            if (touchPoint == null) {
                return false;
            }

            boolean rv = false;
            int x = touchPoint.x;
            int y = touchPoint.y;

            if (innerRect.contains(x, y)) {
                float[] sv = touchToSatVal(event.getX(), event.getY());
                saturation = sv[0];
                value = sv[1];
                rv = true;
            }
            return rv;
        }

        /**
         * Clamps the point into innerRect and scales it. E.g. with left 10, top 10 and a 200x200
         * rect, x 60 and y 160 give deltas of 50 and 150, so saturation 0.25 and value 1 - 0.75 =
         * 0.25.
         */
        private float[] touchToSatVal(float x, float y) {
            RectF r = innerRect;
            float[] result = new float[2];
            float width = r.width();
            float height = r.height();
            float deltaX = 0;
            float deltaY = 0;


            if (x < r.left) {
                deltaX = 0;
            } else if (x > r.right) {
                deltaX = width;
            } else {
                deltaX = x - r.left;
            }

            if (y < r.top) {
                deltaY = 0;
            } else if (y > r.bottom) {
                deltaY = height;
            } else {
                deltaY = y - r.top;
            }

            result[0] = (1.f / width * deltaX);
            result[1] = 1.f - (1.f / height * deltaY);


            return result;
        }

        /**
         * Inverse of touchToSatVal, truncated to whole pixels for drawing the marker; saturation 1
         * and value 0 land on the bottom-right corner.
         */
        private Point satValToPoint(float sat, float val) {
            RectF r = innerRect;

            float height = r.height();
            float width = r.width();

            Point p = new Point();
            p.x = (int) (sat * width + r.left);
            p.y = (int) ((1 - val) * height + r.top);

            return p;
        }



        void initPaints() {
            gradientPaint = new Paint();
            markerPaint = new Paint();
            markerPaint.setStyle(Paint.Style.STROKE);
            markerPaint.setStrokeWidth(2f * density);
            markerPaint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RectF rect = innerRect;
            fillPaint.setColor(backgroundColor);
            canvas.drawRect(outerRect, fillPaint);
            // Vertical white-to-black multiplied by horizontal white-to-pure-hue makes the
            // top-left white, the top-right the pure hue and the bottom edge black, matching
            // touchToSatVal. Both gradients are rebuilt on every draw because the horizontal one
            // depends on the hue.
            LinearGradient vGrad = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, Color.WHITE, 0xFF000000, Shader.TileMode.CLAMP);
            int rgb = Color.HSVToColor(new float[]{hue, 1f, 1f});
            LinearGradient hGrad = new LinearGradient(rect.left, rect.top, rect.right, rect.top, Color.WHITE, rgb, Shader.TileMode.CLAMP);
            ComposeShader shader = new ComposeShader(vGrad, hGrad, PorterDuff.Mode.MULTIPLY);
            gradientPaint.setShader(shader);
            canvas.drawRect(rect, gradientPaint);

            Point p = satValToPoint(saturation, value);
            // Rings of 10, 9 and 8 dp in black, white and black keep the marker visible on both
            // light and dark parts of the square.
            markerPaint.setColor(0xff000000);
            canvas.drawCircle(p.x, p.y, density * 10, markerPaint);
            markerPaint.setColor(0xffffffff);
            canvas.drawCircle(p.x, p.y, density * 9, markerPaint);
            markerPaint.setColor(0xff000000);
            canvas.drawCircle(p.x, p.y, density * 8, markerPaint);

        }

        /**
         * outerRect is the view minus its padding, and innerRect is that shrunk by inset on each
         * side; onDraw and handleTouch rely on both having been set here.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w,h,oldw,oldh);
            outerRect = new RectF();
            outerRect.left = padding + getPaddingLeft();
            outerRect.right = w - padding - getPaddingRight();
            outerRect.top = padding + getPaddingTop();
            outerRect.bottom = h - padding - getPaddingBottom();
            innerRect = new RectF(outerRect.left + inset, outerRect.top + inset, outerRect.right - inset, outerRect.bottom - inset);
        }

        /**
         * On up, touchPoint is cleared before handleTouch runs, so the release never changes the
         * color and goes to the superclass instead.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean update = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint = new Point((int) event.getX(), (int) event.getY());
                    update = handleTouch(event);
                    break;

                case MotionEvent.ACTION_UP:
                    touchPoint = null;
                    update = handleTouch(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    update = handleTouch(event);
                    break;
            }

            if (update) {
                takeFocus();
                updateColor(true);
                return true;
            }

            return super.onTouchEvent(event);
        }
    }




    /**
     * Vertical hue strip with hue 360 at the top and 0 at the bottom, so both ends are red.
     */
    private class HueView extends View {

        RectF outerRect;
        RectF innerRect;
        /**
         * Cached gradient, set to null on each size change so that the next draw rebuilds it for
         * the new rect.
         */
        Shader hueShader;
        Paint huePaint;
        float padding = 0f;
        private Point touchPoint = null;


        public HueView(Context context) {
            this(context, null);
        }

        public HueView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public HueView(Context context, AttributeSet attrs,
                       int defStyle) {
            super(context, attrs, defStyle);
            initPaint();
        }

        // Hue colors from 360 down to 0, top to bottom
        private int[] buildHueColorArray() {

            // 361 stops, with index 0 holding hue 360 and index 360 holding hue 0; null positions
            // make LinearGradient space them evenly, one degree per stop.
            int[] hue = new int[360 + 1];
            int count = 0;
            for (int i = hue.length -1; i >= 0; i--, count++) {
                hue[count] = Color.HSVToColor(new float[] {i, 1f, 1f});
            }
            return hue;


        }

        /**
         * Maps a hue to a y inside innerRect: 360 at the top, 180 halfway and 0 at the bottom.
         * onDraw uses only the y.
         */
        private Point hueToPoint(float h) {
            RectF r = innerRect;
            float height = r.height();
            Point p = new Point();
            p.y = (int) (height - (h * height / 360f) + r.top);
            p.x = (int) r.left;
            return p;
        }

        /**
         * As in SatValView, only the down point decides whether the gesture edits the hue, and
         * later positions are clamped by yToHue.
         */
        private boolean handleTouch(MotionEvent event) {
            if (touchPoint == null)
                return false;

            boolean rv = false;

            int x = touchPoint.x;
            int y = touchPoint.y;

            if (innerRect.contains(x, y)) {
                hue =  yToHue(event.getY());
                rv = true;
            }
            return rv;
        }

        /**
         * Clamps y into innerRect and maps distance from the top linearly onto 360..0; e.g. a
         * height of 300 and y 75 px below the top give 360 - 90 = 270.
         */
        private float yToHue(float y) {
            RectF r = innerRect;

            float height = r.height();
            float hue = 0;

            if (y < r.top) {
                hue = 0f;
            } else if (y > r.bottom) {
                hue = height;
            } else {
                hue = y - r.top;
            }
            hue = 360f - (hue * 360f / height);
            return hue;
        }

        void initPaint() {
            huePaint = new Paint();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RectF rect = innerRect;
            fillPaint.setColor(backgroundColor);
            canvas.drawRect(outerRect, fillPaint);
            // The hue gradient depends only on the rect, so it is built on the first draw after
            // each size change and reused after that.
            if (hueShader == null) {
                hueShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, buildHueColorArray(), null, Shader.TileMode.CLAMP);
                huePaint.setShader(hueShader);
            }
            canvas.drawRect(rect, huePaint);
            // The marker is a rounded outline 8 dp tall that reaches 4 dp past each side of the
            // strip; onSizeChanged narrows outerRect by 4 dp per side so this overhang stays
            // inside the view.
            float markerHalfHeight = density * 4f;
            Point p = hueToPoint(hue);
            RectF r = new RectF();
            r.left = rect.left - 4f * density;
            r.right = rect.right + 4f * density;
            r.top = p.y - markerHalfHeight;
            r.bottom = p.y + markerHalfHeight;
            canvas.drawRoundRect(r, 2f*density, 2f*density, strokePaint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w,h,oldw,oldh);
            outerRect = new RectF();
            outerRect.left = padding + getPaddingLeft() + 4f * density;
            outerRect.right = w - padding - getPaddingRight() - 4f * density;
            outerRect.top = padding + getPaddingTop();
            outerRect.bottom = h - padding - getPaddingBottom();
            innerRect = new RectF(outerRect.left + inset, outerRect.top + inset, outerRect.right - inset, outerRect.bottom - inset);
            hueShader = null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean update = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint = new Point((int) event.getX(), (int) event.getY());
                    update = handleTouch(event);
                    break;

                case MotionEvent.ACTION_UP:
                    touchPoint = null;
                    update = handleTouch(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    update = handleTouch(event);
                    break;
            }

            if (update) {
                takeFocus();
                updateColor(true);
                return true;
            }

            return super.onTouchEvent(event);
        }
    }


    /**
     * Vertical alpha strip where the current color fades from opaque at the top to transparent at
     * the bottom, drawn over a checkerboard.
     */
    private class AlphaView extends View {

        Paint labelPaint;

        RectF outerRect;
        RectF innerRect;
        Shader alphaShader;
        Paint gradientPaint;
        float padding = 0f;
        private Paint lightCheckerPaint;
        private Paint darkCheckerPaint;
        private Point touchPoint = null;

        public AlphaView(Context context) {
            this(context, null);
        }

        public AlphaView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AlphaView(Context context, AttributeSet attrs,
                         int defStyle) {
            super(context, attrs, defStyle);
            initPaints();
        }

        /**
         * 255 maps to the top and 0 to the bottom; e.g. alpha 128 on a 200 px rect sits about 100
         * px below the top.
         */
        private Point alphaToPoint(int a) {
            RectF r = innerRect;
            float height = r.height();
            Point p = new Point();
            p.y = (int) (height - (a * height / 255f) + r.top);
            p.x = (int) r.left;
            return p;
        }

        private boolean handleTouch(MotionEvent event) {
            if (touchPoint == null)
                return false;

            boolean rv = false;

            int x = touchPoint.x;
            int y = touchPoint.y;

            if (innerRect.contains(x, y)) {
                alpha =  yToAlpha(event.getY());
                rv = true;
            }
            return rv;
        }

        /**
         * Clamped like yToHue but truncated to an int after scaling; e.g. a height of 200 and 100
         * px below the top give 255 - 127 = 128.
         */
        private int yToAlpha(float y) {
            RectF r = innerRect;

            float height = r.height();
            float a = 0;

            if (y < r.top) {
                a = 0;
            } else if (y > r.bottom) {
                a = height;
            } else {
                a = y - r.top;
            }
            return 255 - (int) (a * 255f / height);
        }

        void initPaints() {
            gradientPaint = new Paint();
            labelPaint = new Paint();
            labelPaint.setColor(0xff1c1c1c);
            labelPaint.setTextSize(14f * density);
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setFakeBoldText(true);
            darkCheckerPaint = new Paint();
            lightCheckerPaint = new Paint();
            lightCheckerPaint.setColor(0xffffffff);
            darkCheckerPaint.setColor(0xffc0c0c0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Checker cells are 10 dp squares; the bitmap, its canvas and the gradient are all
            // rebuilt on every draw.
            int rectOffset =(int)(density * 10f);
            RectF rect = innerRect;
            fillPaint.setColor(backgroundColor);
            canvas.drawRect(outerRect, fillPaint);
            Rect r = new Rect();
            float width = innerRect.width();
            // Cell counts are rounded up and the loops run one past them; the bitmap clips any
            // cell that falls outside it.
            int rowWidth = (int) Math.ceil(width / rectOffset) ;
            float height = innerRect.height();
            int rowHeight = (int) Math.ceil(height / rectOffset);
            Bitmap bmp = Bitmap.createBitmap((int) innerRect.width(), (int) innerRect.height(), Bitmap.Config.ARGB_8888);
            Canvas bmpC = new Canvas(bmp);
            boolean lightRow = true;

            // Checkerboard background to show transparency
            for (int i = 0; i <= rowHeight; i++) {
                // Each row starts with the opposite shade from the row above, which staggers the
                // cells into a checkerboard.
                boolean light = lightRow;
                for (int ii = 0; ii <= rowWidth; ii++) {
                    r.top = i * rectOffset;
                    r.left = ii * rectOffset;
                    r.bottom = r.top + rectOffset;
                    r.right = r.left + rectOffset;
                    bmpC.drawRect(r, light ? lightCheckerPaint : darkCheckerPaint);
                    light = !light;
                }
                lightRow = !lightRow;
            }
            // A null source rect draws the whole bitmap into innerRect; it was created at that
            // size, truncated to whole pixels.
            canvas.drawBitmap(bmp, null, innerRect, new Paint());
            float[] opaqueList = new float[] {hue, saturation, value};
            int opaqueColor = Color.HSVToColor(opaqueList);
            // Same hue, saturation and value with alpha 0, so the gradient varies only in opacity.
            int transColor = Color.HSVToColor(0, opaqueList);
            alphaShader =  new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, opaqueColor, transColor, Shader.TileMode.CLAMP);
            gradientPaint.setShader(alphaShader);
            canvas.drawRect(rect, gradientPaint);


            float markerHalfHeight = density * 4f;
            Point p = alphaToPoint(alpha);
            RectF r2 = new RectF();
            r2.left = rect.left - 4f * density;
            r2.right = rect.right + 4f * density;
            r2.top = p.y - markerHalfHeight;
            r2.bottom = p.y + markerHalfHeight;
            canvas.drawRoundRect(r2, 2f*density, 2f*density, strokePaint);
        }


        /**
         * Narrowed by 4 dp per side, as in HueView, so the marker overhang fits inside the view.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w,h,oldw,oldh);
            outerRect = new RectF();
            outerRect.left = padding + getPaddingLeft() + 4f * density;
            outerRect.right = w - padding - getPaddingRight() - 4f * density;
            outerRect.top = padding + getPaddingTop();
            outerRect.bottom = h - padding - getPaddingBottom();
            innerRect = new RectF(outerRect.left + inset, outerRect.top + inset, outerRect.right - inset, outerRect.bottom - inset);
        }

        /**
         * Same gesture rules as the other two views: only down and move events from a gesture that
         * started inside innerRect change alpha.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean update = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint = new Point((int) event.getX(), (int) event.getY());
                    update = handleTouch(event);
                    break;

                case MotionEvent.ACTION_UP:
                    touchPoint = null;
                    update = handleTouch(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    update = handleTouch(event);
                    break;
            }

            if (update) {
                takeFocus();
                updateColor(true);
                return true;
            }

            return super.onTouchEvent(event);
        }
    }

}
