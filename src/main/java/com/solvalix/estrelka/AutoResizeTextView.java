/*
 * Shrinks a one-line text view's font so the current text fits both the inner width and the inner
 * height. Sizes given by callers are stored as a pixel maximum. Each text change, view size
 * change, line-count setter or size setter measures the text at that maximum and applies a scaled
 * pixel size through the superclass, and every line-count setter forces one line.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AutoResizeTextView extends androidx.appcompat.widget.AppCompatTextView {
	private float maxTextSize = 5.0f;
	private TextPaint paint;
	/**
	 * False until initPaint has built paint, so any fit requested before that returns at once.
	 */
	private boolean ready;
	public AutoResizeTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		initPaint();
		
	}
	// Scales the text so that a single line fits both the available width and height
	private void fitTextToSize(String text){
		
		if (!ready) return;
		
		final int textHeight = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
		final int textWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		paint.setTextSize(maxTextSize);
		
		final float CONST_CORRECTION = 0.997f;
		final float th = paint.getFontSpacing();
		final float tw = paint.measureText(text);
		// These are the ratios of available room to the size at maxTextSize, and the smaller one
		// wins. E.g. max 100 px with 120 px spacing in 60 px of height gives 0.5, and text 400 px
		// wide in 300 px gives 0.75, so 0.5 is used.
		final float sy = textHeight/th;
		final float sx = textWidth/tw;
		
		float hScale = ((sx>sy) ? sy : sx);
				
		hScale = hScale*CONST_CORRECTION;
		// Goes to super so that maxTextSize is not overwritten by the override below. In the
		// example, 100*0.4985-2 gives 47.85 px.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize*hScale-2);
	}
	private void initPaint () {
	paint = new TextPaint(getPaint());
	setIncludeFontPadding(false);
	ready = true;
	}
	private void autoResize(){
		fitTextToSize(getText().toString());
	}
	@Override
	public int getMaxLines() {
		return 1;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
		autoResize();
		}
	}
	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {

		super.onTextChanged(text, start, before, after);
		autoResize();
		}
	@Override
	public void setLineSpacing(float add, float mult) {

		super.setLineSpacing(add, mult);
		}
	@Override
	public void setLines(int lines) {

		super.setLines(1);
		autoResize();
		}
	@Override
	public void setMaxLines(int maxlines) {

		super.setMaxLines(1);
		autoResize();
		}
	@Override
	public void setSingleLine() {

		super.setSingleLine();
		autoResize();
		}
	@Override
	public void setSingleLine(boolean singleLine) {

		super.setSingleLine(true);
		autoResize();
		}
	@Override
	public void setText(CharSequence text, BufferType type) {

		super.setText(text, type);
		}
	@Override
	public void setTextSize(float size) {

		maxTextSize = size;
		fitTextToSize(getText().toString());
		}
	@Override
	public void setTextSize(int unit, float size) {

		Context c = getContext();
		Resources r;
		if (c == null)
		r = Resources.getSystem();
		else
		r = c.getResources();
		// Converts any unit to pixels with the current display metrics.
		maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		fitTextToSize(getText().toString());
		}
	}
