/*
 * Draws a direction dial centred in the parent view group and turns touches on it into angles for
 * the AngleListener. setDial stores the angle, the number of highlighted arcs and the centre
 * bitmap; until a bitmap is set, onDraw draws nothing. onDraw also recomputes the geometry fields
 * from the parent's size, and onTouchEvent depends on them: before the first draw centerX and
 * centerY are still 1, so every touch is rejected.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class RotaryDialView extends View {
    Paint ringPaint, arcPaint;
    int angle;
    boolean dragging = false;
    AngleListener listener;
    int arcCount;
    int centerX = 1;
    int centerY = 1;
    int leftX, topY, rightX, bottomY;

    Bitmap dialBitmap;

    /**
     * Interface definition for a callback to be invoked when the angle changes
     */
    interface AngleListener{
        /**
         * Called when the user touches or drags the dial.
         */
        void onAngleChanged(int angle);
    }


    /**
     * Creates a new RotaryDialView
     *
     * @param context Context: the current context of the application
     * @param listener RotaryDialView.AngleListener: the listener to be notified when the angle changes
     */
    public RotaryDialView(Context context, AngleListener listener) {
        super(context);

        ringPaint = new Paint();
        ringPaint.setColor(Color.BLUE);
        ringPaint.setStrokeWidth(1.75f);
        ringPaint.setStyle(Paint.Style.STROKE);

        float[] dashPattern = {7, 7, 7, 7};
        ringPaint.setPathEffect(new DashPathEffect(dashPattern, 0));
        arcPaint = new Paint();
        arcPaint.setColor(Color.parseColor("#A07777FF"));
        arcPaint.setStyle(Paint.Style.STROKE);

        angle = 0;
        arcCount = 1;
        this.listener = listener;
    }
    /**
     * Stores the angle turned by 180 and wrapped into 0..359 when direction is in 0..359, e.g. direction
     * 200 gives 20.
     */
    public void setDial(int resId, int direction, int arcs){
        angle = direction + 180;
        if(angle >= 360)
            angle = angle - 360;
        arcCount = arcs;
        dialBitmap = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        ViewParent pa = getParent();
        if(pa != null && pa instanceof ViewGroup)
        {
            ViewGroup map = (ViewGroup) pa;
            int width0 = map.getWidth();
            int height0 = map.getHeight();
            // The geometry box is the middle half of the parent: for an 800 by 1200 parent the
            // centre is 400,600 and the box spans x 200..600 and y 300..900.
            centerX = width0 / 2;
            centerY = height0 / 2;
            leftX = centerX / 2;
            topY = centerY / 2;
            rightX = leftX + centerX;
            bottomY = topY + centerY;
            if(dialBitmap != null) {
                //  Draws  the rings on the background of our dial

                int outerRadius = (int) (Math.max(dialBitmap.getWidth(), dialBitmap.getHeight()) * 1.001);
                // The bitmap circle uses its larger side times 1.001, e.g. 100 for a 100x80
                // bitmap; the second circle is 0.915 of the smaller box half-size, e.g. 0.915
                // times 200 gives 183.
                int innerRadius = (int) (Math.min(leftX, topY) * 0.915);

                // The arcs run on the midline between both circles with a stroke as wide as the
                // gap, e.g. radius 141 and width 83, so they fill the band.
                int twoRingsRadius = (outerRadius + innerRadius) / 2;
                RectF rectf = new RectF();
                rectf.set(centerX - twoRingsRadius, centerY - twoRingsRadius, centerX + twoRingsRadius, centerY + twoRingsRadius);

                canvas.drawLine(leftX, centerY, rightX, centerY, ringPaint);
                canvas.drawLine(centerX, topY, centerX, bottomY, ringPaint);

                canvas.drawCircle(centerX, centerY, outerRadius, ringPaint);
                canvas.drawCircle(centerX, centerY, innerRadius, ringPaint);

                arcPaint.setStrokeWidth(innerRadius - outerRadius);

                // Canvas angles start at 3 o'clock and grow clockwise, so subtracting 90 measures
                // from 12 o'clock and each arc spans 20 degrees centred there; with direction 0,
                // angle 180 puts the first arc at the bottom and the second, when arcCount is 2,
                // opposite it at the top.
                if(arcCount >= 1)
                    canvas.drawArc(rectf, angle - 90 - 10, 20, false, arcPaint);
                if(arcCount == 2)
                    canvas.drawArc(rectf, angle - 270 - 10, 20, false, arcPaint);
                canvas.drawBitmap(dialBitmap, centerX - dialBitmap.getWidth() / 2, centerY - dialBitmap.getHeight() / 2, ringPaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float eventX = event.getX();
        float eventY = event.getY();

        boolean retValue = false;
        // A gesture must start inside the box; once dragging, moves outside it are still tracked.
        if(!dragging && (eventX <= leftX || eventX >= rightX || eventY <= topY || eventY >= bottomY)) return retValue;

        // atan2 with x first measures from the downward axis; 360 minus it, wrapped into 0..359,
        // grows clockwise from the bottom, so a touch below the centre gives 0, left 90, above 180
        // and right 270.
        double new_angle = Math.atan2(eventX - centerX, eventY - centerY);
        new_angle = 180/Math.PI * new_angle;
        int start_angle = 360 - (int)new_angle;
        if(start_angle < 0){
            start_angle = start_angle + 360;
        }
        if(start_angle >= 360){
            start_angle = start_angle - 360;
        }

        if(centerX > 1 && centerY > 1){

            switch(event.getAction()){
                // DOWN starts a drag and falls through into the MOVE case, so the listener hears
                // the angle from both cases and the event is consumed.
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    if(listener!=null) listener.onAngleChanged(start_angle);
                case MotionEvent.ACTION_MOVE:
                    if(listener!=null) listener.onAngleChanged(start_angle);
                    retValue = true;
                    break;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    retValue = true;
                    break;
                default:
                    break;
            }

        }

        return retValue;
    }

}
