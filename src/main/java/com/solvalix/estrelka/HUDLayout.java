/*
 * Mirrors its children left to right while hudMode is true. The canvas is flipped only for the
 * duration of the children's drawing.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of the tracking screen's alert layout. With hudMode on, its content is drawn mirrored
 * left to right, so that it reads right in a windscreen reflection (head-up display).
 */
public class HUDLayout extends LinearLayout {

    boolean hudMode = false;

    public HUDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!hudMode) {
            super.dispatchDraw(canvas);
            return;
        }
        canvas.save();
        // Translating, then scaling x by -1, maps x to width - x. With width 400, a child drawn at
        // x 100 appears at 300.
        canvas.translate(getWidth(), 0f);
        canvas.scale(-1f, 1f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
