/*
 * Draws the mapcenter drawable unscaled at the view's top-left corner; it is decoded once in the
 * constructor, and if that fails nothing is drawn and both half-size getters return 0.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class MapCenterView extends View {

    /**
     * Static and non-final, so any code can read or replace it; it holds 135.0 until reassigned.
     */
    public static double defaultAngle = 135.0;

    Bitmap centerBitmap;

    Paint paint;

    public MapCenterView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.BLUE);

        centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mapcenter);
    }

    public int getHalfHeight(){
        return centerBitmap != null ? centerBitmap .getHeight()/2 : 0;
    }

    public int getHalfWidth(){
        return centerBitmap != null ? centerBitmap .getWidth()/2 : 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(centerBitmap != null)
            canvas.drawBitmap(centerBitmap, 0, 0, paint);
        super.onDraw(canvas);
    }

}
