/*
 * SeekBar used as a slide-to-act control: a drag must begin on the thumb, and letting go past
 * progress 70 runs the ActionCallback, after which the bar returns to 0. setThumb keeps the
 * drawable so onTouchEvent can hit-test against its bounds.
 */
package com.velterel.mizucall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import app.ui.ActionCallback;
import app.ui.AppCore;

public class SlideButton extends SeekBar {
    public Drawable thumb;
    public ActionCallback slideListener;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideButtonListener(ActionCallback l) {
        slideListener = l;
    }

    @Override
    public void setThumb(Drawable thumb) {
        try {
            super.setThumb(thumb);
            this.thumb = thumb;
        } catch (Throwable inner_e) {
            AppCore.getInstance().logException(2, "slidebutton setThumb", inner_e);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // only start a slide when the touch begins on the thumb
                if (thumb.getBounds().contains((int) event.getX(), (int) event.getY())) {
                } else {
                    // Returning false on the down event means this view gets no further events of
                    // that gesture, so the bar can't be dragged from elsewhere.
                    return false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The test is strictly greater: 71 fires the callback and 70 doesn't. A null
                // listener throws here, and that is only logged.
                if (this.getProgress() > 70) {
                    try {
                        slideListener.invoke();
                    } catch (Throwable inner_e) {
                        AppCore.getInstance().logException(2, "slidebutton handleSlide", inner_e);
                    }
                }
                // The reset happens whether or not the callback fired, and the up event is not
                // passed to super.
                this.setProgress(0);
                return true;
            }
            super.onTouchEvent(event);
        } catch (Throwable inner_e) {
            AppCore.getInstance().logException(2, "slidebutton onTouchEvent", inner_e);
        }
        return true;
    }
}
