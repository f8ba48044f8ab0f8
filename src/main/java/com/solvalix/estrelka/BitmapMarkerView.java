/*
 * Shows one bitmap, decoded from a resource in the constructor, drawn unscaled at the view's
 * top-left corner; the half-size getters report half its width and height, or 0 when decoding
 * failed.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class BitmapMarkerView extends View {

    Bitmap bitmap;

    Paint paint;

    /**
     * resId is decoded once here; a resource that fails to decode leaves bitmap null and the view
     * draws nothing.
     */
    public BitmapMarkerView(Context context, int resId) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.BLUE);

        bitmap = BitmapFactory.decodeResource(getResources(), resId);
    }

    /**
     * Integer division rounds odd sizes down, so a height of 25 gives 12.
     */
    public int getHalfHeight(){
        return bitmap != null ? bitmap.getHeight()/2 : 0;
    }

    public int getHalfWidth(){
        return bitmap != null ? bitmap.getWidth()/2 : 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, paint);
        super.onDraw(canvas);
    }

}
