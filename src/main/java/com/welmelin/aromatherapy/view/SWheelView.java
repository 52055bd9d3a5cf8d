package com.welmelin.aromatherapy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.contrarywind.view.WheelView;

public class SWheelView extends WheelView {
    public SWheelView(Context context) {
        this(context, null);
    }

    public SWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * On down, move, up and cancel, the parent is told not to intercept, so a scrolling container
     * does not take the wheel's drags, and a cancelled drag still reaches WheelView. Other actions
     * return false without reaching it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return super.onTouchEvent(event);
        }
        return false;
    }
}
