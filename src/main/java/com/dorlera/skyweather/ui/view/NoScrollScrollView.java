/*
 * A ScrollView that does not scroll until setCanScroll(true); while scrolling is off it neither
 * takes touches from its children nor starts a gesture itself.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NoScrollScrollView extends ScrollView {

	/**
	 * Starts false, so a new view does not scroll.
	 */
	private boolean bCanScroll = false;
	
	public NoScrollScrollView(Context context) {
		super(context);
	}

	 public NoScrollScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
	 }
	
	public NoScrollScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
	
	public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning false leaves touches to the child views instead of claiming the drag.
        if (!bCanScroll)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }
	
	public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
        // Refusing ACTION_DOWN while scrolling is off means no later moves of the same gesture
        // reach this view.
        case MotionEvent.ACTION_DOWN: 
        if (bCanScroll)
            return super.onTouchEvent(ev);
        break;
          
        // Every action other than a down goes to ScrollView unchanged.
        default:
        return super.onTouchEvent(ev);       
        }
        return false;
    }

    public void setCanScroll(boolean flag)
    {
        bCanScroll = flag;
    }

}
