package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that, while interception is on, takes every touch and re-dispatches it to all children
 * itself, topmost first.
 */
public class TouchDispatchView extends FrameLayout {
	private boolean bInterceptTouches = true;
	
	public TouchDispatchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchDispatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchDispatchView(Context context) {
        super(context);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When true, children never see events directly and all events arrive in onTouchEvent.
        return bInterceptTouches;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bInterceptTouches) {
            // Dispatch touch events to our children.
            final int childCount = getChildCount();

            // Walk the children in reverse order
            for (int i = childCount; i > 0; i--) {
                // Every child gets the event, not just the one under the touch, and the return
                // value of each child is ignored.
                View child = getChildAt(i - 1);

                // Convert from this parent's coordinates to those of the
                // child by modifying x and y values in the touch event directly.
                float childX, childY, parentX, parentY;
                
                parentX = event.getX();
                parentY = event.getY();
                
                childX = event.getX() - child.getLeft();
                childY = event.getY() - child.getTop();
                
                // A down event above or left of the child keeps the parent's coordinates
                if ((childY >= 0 && childX >= 0)
                        || (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
                    // Coordinates are shifted into the child's space; after a down event, only
                    // those right of and below the child's origin are shifted.
                    event.setLocation(childX, childY);
                }
                
                try {
                    child.dispatchTouchEvent(event);
                    
                    // Restore old values
                    event.setLocation(parentX, parentY);
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                    // An ArrayIndexOutOfBoundsException from a child stops dispatch to the
                    // remaining children and reports the event as not handled.
                    return false;
                }
            }
        }
        return bInterceptTouches;
    }

    public void setInterceptTouches(boolean intercept) {
        bInterceptTouches = intercept;
    }
}
