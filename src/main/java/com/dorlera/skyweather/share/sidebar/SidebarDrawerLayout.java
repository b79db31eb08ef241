/*
 * Adds to the support DrawerLayout a left drawer (child 1) and an optional right drawer (child 2).
 * Their widths, shadows, swipe locks and push mode come from the SidebarLayout styled attributes.
 * The three-argument constructor reads these attributes and computes each side's pixel width, and
 * onFinishInflate applies those widths to the children. Drawer listeners form a chain: the
 * tracking decorator installed by every constructor is the head, and each later listener set
 * through setDrawerListener is appended at the tail, so drawer events pass from the head down
 * through each link.
 */
package com.dorlera.skyweather.share.sidebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.dorlera.skyweather.R;

public class SidebarDrawerLayout extends DrawerLayout implements SidebarInterface {
    /**
     * Head of the listener chain. The first listener stored here must be a DrawerListenerDecorator
     * because setDrawerListener casts it.
     */
    private DrawerListenerDecorator drawerListener;

    /*********************************************************************************************
     * sidebar : right.
     *********************************************************************************************/
    private int rightWidth = 0;
    private int rightWidthPercent = 0;
    private int rightWidthMode = 0;

    private SidebarMenuFragment sidebarMenu;

    /*********************************************************************************************
     * sidebar : left.
     *********************************************************************************************/
    private int sidebarWidth = 0;
    private int sidebarWidthPercent = 0;
    private int sidebarWidthMode = 0;

    private boolean rightMenuEnabled = false;

    public SidebarDrawerLayout(Context context) {
        super(context);
        // Installing the tracking decorator first makes it the chain head before any other
        // listener is set.
        setTrackingDrawerListener();
    }

    public SidebarDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rightMenuEnabled = false;
        setTrackingDrawerListener();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SidebarLayout, defStyle, 0);

        // Width modes are 0 for a width derived from the screen size, 1 for a fixed dimension, and
        // 2 for a percentage of the shorter screen side. Any other value leaves the width at 0,
        // and the drawer then keeps its layout width.
        sidebarWidthMode = typedArray.getInt(R.styleable.SidebarLayout_leftWidthMode, sidebarWidthMode);
        // When the right mode is not given, it falls back to the left mode just read.
        rightWidthMode = typedArray.getInt(R.styleable.SidebarLayout_rightWidthMode, sidebarWidthMode);

        if (0 == sidebarWidthMode) {
            sidebarWidth = getSidebarWidth(context);
        } else if (1 == sidebarWidthMode) {
            sidebarWidth = (int) typedArray.getDimension(R.styleable.SidebarLayout_leftWidth, 0);
        } else if (2 == sidebarWidthMode) {
            sidebarWidthPercent = typedArray.getInt(R.styleable.SidebarLayout_leftWidthPercent, 0);
            sidebarWidth = getSidebarPercent(sidebarWidthPercent);
        }

        if (0 == rightWidthMode) {
            rightWidth = getSidebarWidth(context);
        } else if (1 == rightWidthMode) {
            rightWidth = (int) typedArray.getDimension(R.styleable.SidebarLayout_rightWidth, 0);
        } else if (2 == rightWidthMode) {
            rightWidthPercent = typedArray.getInt(R.styleable.SidebarLayout_rightWidthPercent, 0);
            rightWidth = getSidebarPercent(rightWidthPercent);
        }

        // -1 stands for an absent attribute, so a shadow is applied only for a real resource id.
        int sidebarDrawerShadow = typedArray.getResourceId(R.styleable.SidebarLayout_leftShadow, -1);

        if (sidebarDrawerShadow != -1) {
            setDrawerShadow(context.getResources().getDrawable(sidebarDrawerShadow), Gravity.LEFT);
        }

        int rightDrawerShadow = typedArray.getResourceId(R.styleable.SidebarLayout_rightShadow, -1);
        if (rightDrawerShadow != -1) {
            setDrawerShadow(context.getResources().getDrawable(rightDrawerShadow), Gravity.RIGHT);
        }

        // Left swipe defaults to unlocked, and right swipe defaults to locked closed.
        setLockMode(GravityCompat.START, typedArray.getBoolean(R.styleable.SidebarLayout_leftSwipe, true));
        setLockMode(GravityCompat.END, typedArray.getBoolean(R.styleable.SidebarLayout_rightSwipe, false));

        rightMenuEnabled = typedArray.getBoolean(R.styleable.SidebarLayout_rightMenuEnabled, rightMenuEnabled);

        int pushMode = typedArray.getInt(R.styleable.SidebarLayout_pushMode, 0);

        // Push mode 1 appends a push decorator behind the tracking head. The decorator is built
        // with a null layout and a null next listener.
        if (pushMode == 1) {
            setDrawerListener(new PushContentDrawerListenerDecorator(null, null));
        }

        // Recycling must come after the last attribute read.
        typedArray.recycle();
    }

    public SidebarDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Computes a pixel width from the shorter screen side in dp: 312dp at 360dp and above, 272dp
     * at 320dp and above, otherwise that side minus 48dp. For example, 1080x1920 at density 3 is
     * 360dp and gives 936px, while a 300dp side at density 2 gives 504px.
     */
    private int getSidebarWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int minDps = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
        int width = 0;
        if (minDps >= 360) {
            width = (int) (312 * metrics.density);
        } else if (minDps >= 320) {
            width = (int) (272 * metrics.density);
        } else {
            width = (int) ((minDps - 48) * metrics.density);
        }

        return width;
    }

    /**
     * Converts a percent of the shorter screen side to pixels, truncated; 80 percent of a 1080px
     * side gives 864.
     */
    private int getSidebarPercent(int percent) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * (percent / 100.0));
    }

    private void setTrackingDrawerListener() {
        setDrawerListener(new TrackingDrawerListenerDecorator(null, null));
    }

    @Override
    public void closeSidebar(int gravity) {
        closeDrawer(gravity);
    }

    /**
     * True unlocks swiping for that gravity, and false locks the drawer closed.
     */
    public void setLockMode(int id, boolean isAllow) {
        if (isAllow) {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, id);
        } else {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, id);
        }
    }

    /**
     * One link in a singly linked listener chain. Each callback is forwarded to the next listener
     * when one is set.
     */
    abstract class DrawerListenerDecorator implements DrawerListener {
        private DrawerListener drawListener;

        protected DrawerListenerDecorator(DrawerListener drawListener)  {
            this.drawListener = drawListener;
        }

        /**
         * Walks down through the decorator links and stores the listener in the first slot holding
         * null or a plain listener. A plain listener already at the tail is therefore replaced,
         * not kept.
         */
        void chainListener(DrawerListener drawListener) {
            if (this.drawListener instanceof DrawerListenerDecorator) {
                DrawerListenerDecorator.class.cast(this.drawListener).chainListener(drawListener);
            } else {
                this.drawListener = drawListener;
            }
        }

        @Override
        public void onDrawerClosed(View view) {
            if (drawListener != null) {
                drawListener.onDrawerClosed(view);
            }
        }

        @Override
        public void onDrawerOpened(View view) {
            if (drawListener != null) {
                drawListener.onDrawerOpened(view);
            }
        }

        @Override
        public void onDrawerSlide(View view, float slideoffset) {
            if (drawListener != null) {
                drawListener.onDrawerSlide(view, slideoffset);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            if (drawListener != null) {
                drawListener.onDrawerStateChanged(newState);
            }
        }
    }

    public boolean getRightMenuEnable() { return rightMenuEnabled; }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child 1 takes the left width and child 2 the right width. A third child must exist
        // whenever the right menu is enabled.
        if (getChildCount() < 2) {
            throw new IllegalStateException("SidebarLayout should have at least 2 children");
        }

        setLeftDrawer(getChildAt(1));

        if (getRightMenuEnable()) {
            setRightDrawer(getChildAt(2));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setDrawerListener(DrawerListener listener) {
        // Later listeners are appended to the existing chain. The first one ever passed must be a
        // decorator, and every constructor ensures this by setting the tracking decorator first.
        if (drawerListener != null) {
            drawerListener.chainListener(listener);
        } else {
            drawerListener = (DrawerListenerDecorator) listener;
        }

        // A decorator hands the superclass the chain head, which passes events down the chain;
        // plain listeners reach events only through the chain.
        if (listener instanceof DrawerListenerDecorator) {
            super.setDrawerListener(drawerListener);
        }
    }

    /**
     * A width of 0 leaves the view's own layout width unchanged.
     */
    public void setLeftDrawer(View drawerView) {
        if (sidebarWidth != 0) {
            ViewGroup.LayoutParams params = drawerView.getLayoutParams();
            params.width = sidebarWidth;
            drawerView.setLayoutParams(params);
        }
    }

    /**
     * DrawerLayout closes a drawer when it is locked closed, and the unlock right after restores
     * swiping, so the drawer ends up closed but not locked.
     */
    public void setMenuClosed(int gravity) {
        setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, gravity);
        setDrawerLockMode(LOCK_MODE_UNLOCKED, gravity);
    }

    /**
     * Same pattern: locking open opens the drawer, and unlocking then frees it.
     */
    public void setMenuOpened(int gravity) {
        setDrawerLockMode(LOCK_MODE_LOCKED_OPEN, gravity);
        setDrawerLockMode(LOCK_MODE_UNLOCKED, gravity);
    }

    public void setRightDrawer(View drawerView) {
        if (!getRightMenuEnable()) {
        }

        if (rightWidth != 0) {
            ViewGroup.LayoutParams params = drawerView.getLayoutParams();
            params.width = rightWidth;
            drawerView.setLayoutParams(params);
        }
    }

    /**
     * Enabling applies the right width to child 2 at once; disabling only clears the flag.
     */
    public void setRightMenuEnabled(boolean enable) {
        rightMenuEnabled = enable;
        if (rightMenuEnabled) {
            setRightDrawer(getChildAt(2));
        }
    }

    /**
     * Each override forwards straight to the base decorator, so this link only passes events on as
     * the chain head.
     */
    class TrackingDrawerListenerDecorator extends DrawerListenerDecorator {
        private TrackingDrawerListenerDecorator(SidebarDrawerLayout sidebarLayout, DrawerLayout.DrawerListener drawerListener)
        {
            super(drawerListener);
        }

        public void onDrawerClosed(View view)
        {
            super.onDrawerClosed(view);
        }

        public void onDrawerOpened(View view)
        {
            super.onDrawerOpened(view);
        }

        public void onDrawerStateChanged(int newState)
        {
            super.onDrawerStateChanged(newState);
        }
    }

    public void setTrackingEnabled(boolean enable) {

    }

    /**
     * Scales the drawer width by the slide offset, mirrors the result for right-to-left layouts,
     * and then forwards the slide event.
     */
    class PushContentDrawerListenerDecorator extends DrawerListenerDecorator {
        final SidebarDrawerLayout sidebarLayout;

        PushContentDrawerListenerDecorator(SidebarDrawerLayout sidebarLayout, DrawerListener drawerListener) {
            super(drawerListener);
            this.sidebarLayout = sidebarLayout;
        }

        @SuppressLint("NewApi")
        @Override
        public void onDrawerSlide(View view, float offset) {
            boolean isRtl = false;
            int coefficient;
            // Layout direction is only read on API 17 and above, so older devices count as
            // left-to-right.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isRtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            }

            // For example, a 300px drawer at offset 0.5 gives 150 in left-to-right and -150 in
            // right-to-left.
            coefficient = isRtl ? -1 : 1;

            // The push offset is computed but not applied to any view.
            float translationX = view.getWidth() * offset * coefficient;

            super.onDrawerSlide(view, offset);
        }

    }

    public SidebarMenuFragment getSidebarMenu() {
        return sidebarMenu;
    }

    /**
     * Plain holder; getSidebarMenu returns null until this is called.
     */
    public void setSidebarMenu(SidebarMenuFragment sidebarMenuFragment) {
        sidebarMenu = sidebarMenuFragment;
    }
}
