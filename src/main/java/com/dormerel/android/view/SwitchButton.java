/*
 * Shows one bitmap from the array given to setButtons, drawn at the view's top-left, and steps to
 * the next on every touch-down, wrapping to the first after the last; setCurSelectedIndex sets the
 * index directly and redraws.
 */
package com.dormerel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwitchButton extends View {

    private Bitmap[] mButtons;
    private int mCurSelectedIndex;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtons(Bitmap[] buttons) {
        mButtons = buttons;
    }

    public int getCurSelectedIndex() {
        return mCurSelectedIndex;
    }

    public void setCurSelectedIndex(int pCurSelected) {
        mCurSelectedIndex = pCurSelected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mButtons[mCurSelectedIndex], 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mButtons.length > 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // With three bitmaps the index runs 0, 1, 2, 0; the event is still passed on
                    // to View's own handling.
                    if (++mCurSelectedIndex >= mButtons.length) {
                        mCurSelectedIndex = 0;
                    }
                    invalidate();
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

}
