/*
 * A horizontally scrolling adapter view that builds children only for the visible area and
 * recycles those that leave it. Touches go through mGestureDetector: drags and flings change
 * mNextX, and each change requests a layout. Each onLayout pass first clamps mNextX to [0, mMaxX]
 * and computes the shift dx. It then removes children that would fall off either side, fills gaps
 * from the adapter using mLeftViewIndex and mRightViewIndex, and lays everything out from
 * mFirstChildX. While a fling is running, onLayout posts another layout request, so the animation
 * advances one layout pass at a time.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Horizontally scrolling adapter view that recycles children leaving the visible area. mNextX is
 * the requested scroll offset and mCurrentX the offset applied at the last layout; each layout
 * shifts children by their difference.
 */
public class HorizontalListView extends AdapterView {
    /**
     * Supplies children by position and is observed through mDataSetObserver, so data changes lead
     * to a relayout.
     */
    protected BaseAdapter mBaseAdapter;

    /**
     * 可见区域左侧最后一个被移除元素的位置，-1表示没有
     */
    private int mLeftViewIndex = -1;

    /**
     * 添加到ListView上的第几个元素，从1算起。
     */
    private int mRightViewIndex = 0;

    /**
     * Largest allowed scroll offset. It stays open-ended until the last adapter item has been
     * added, then becomes the content width minus the view width, never below 0.
     */
    private int mMaxX = Integer.MAX_VALUE;

    /**
     * Receives every touch event from dispatchTouchEvent and reports to mOnGestureListener.
     */
    private GestureDetector mGestureDetector;

    /**
     * Animates flings; onLayout reads its current position on each pass.
     */
    protected Scroller mScroller;

    /**
     * 上次layout完时View里面的X本应该在的位置
     */
    protected int mCurrentX;

    /**
     * Requested offset, moved by drags and by the fling scroller. onLayout clamps it to [0, mMaxX]
     * before applying it.
     */
    protected int mNextX;

    /**
     * 添加View的起始坐标X
     */
    private int mFirstChildX = 0;

    /**
     * Children removed in layout wait here and are handed back to the adapter as the convertView
     * for the next item added.
     */
    private Queue<View> mRemovedViewQueue = new LinkedList<View>();

    /**
     * 如果为真，则在下次OnLayout时重绘所有View
     */
    private boolean mNeedReset = false;

    /**
     * Colour returned by getSolidColor for the fading edges.
     */
    private static int SOLIDCOLOR = 0xcc000000;

    /**
     * 监听Adapter中的数据是否已经改变
     */
    private DataSetObserver mDataSetObserver = new HorizontalDataSetObserver();

    /**
     * 收集所有的手势监听器
     *
     */
    private class HorizontalSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops a running fling at once; returning true lets the detector go on to
            // report scrolls and flings.
            return forceFinish(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return onScrollerFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            //判断是ListView中的哪个TAB被点击
            int childCount = getChildCount();
            // Each child whose screen bounds contain the press gets a callback.
            for (int i = 0; i < childCount; i++) {
                View v = getChildAt(i);

                if (isEventWithinView(e, v)) { // 找到被点击的TAB
                    if (mItemLongClickListener != null) {
                        // The adapter position is mLeftViewIndex + 1 + i because mLeftViewIndex is
                        // the position of the last item dropped off the left, so child 0 sits at
                        // mLeftViewIndex + 1.
                        mItemLongClickListener.onItemLongClick(HorizontalListView.this, v, mLeftViewIndex + 1 + i, mBaseAdapter.getItemId(mLeftViewIndex + 1 + i));
                    }
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Keeps ancestors from taking the gesture over once a drag has started here.
            requestDisallowInterceptTouchEvent(true);
            synchronized (HorizontalListView.this) {
                // distanceX is the previous x minus the current x, so a finger moving left by 15px
                // adds 15 and the content moves left. Range limits are applied only in onLayout.
                mNextX += (int) distanceX;
            }

            // The new offset takes effect on the next layout pass.
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            //判断是ListView中的哪个TAB被点击
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);

                if (isEventWithinView(e, v)) { // 找到被点击的TAB
                    if (mItemClickListener != null) {
                        // Uses the same child-to-position mapping as a long press; the selected
                        // listener fires for the same child after the click listener.
                        mItemClickListener.onItemClick(HorizontalListView.this, v, mLeftViewIndex + 1 + i, mBaseAdapter.getItemId(mLeftViewIndex + 1 + i));
                    }
                    if (mItemSelectedListener != null) {
                        mItemSelectedListener.onItemSelected(HorizontalListView.this, v, mLeftViewIndex + 1 + i, mBaseAdapter.getItemId(mLeftViewIndex + 1 + i));
                    }
                }
            }
            return true;
        }

        /**
         * Compares raw screen coordinates with the child's on-screen location, so scroll offsets
         * and parent positions need no adjusting.
         */
        private boolean isEventWithinView(MotionEvent e, View v) {
            Rect boundRect = new Rect();
            int[] location = new int[2];
            //获取新位置在屏幕中的绝对位置
            v.getLocationOnScreen(location);
            boundRect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
            // 判断Tab位置是否被点击
            if (boundRect.contains((int) e.getRawX(), (int) e.getRawY())) {
                return true;
            }
            return false;
        }
    }

    private class HorizontalDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // A change keeps the current scroll position: onLayout rebuilds the children but
            // restores the offset.
            synchronized(HorizontalListView.this){
                mNeedReset = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidation drops every child and returns to offset 0 at once.
            redrawView();
            invalidate();
            requestLayout();
        }
    }

    /**
     * Posted by onLayout while a fling is running, so that each frame of the animation triggers
     * another layout.
     */
    private class RequestLayoutRunnable implements Runnable {
        @Override
        public void run() {
            requestLayout();
        }
    }

    /**
     * 监听手势
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new HorizontalSimpleOnGestureListener();

    /**
     * The fading edges are 20px wide and are drawn only horizontally.
     */
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //边界渐变模糊
        setFadingEdgeLength(20);
        setHorizontalFadingEdgeEnabled(true);
        init();
    }

    /**
     * Resets all positions and offsets and drops every child without requesting a per-view layout,
     * then schedules one full rebuild.
     */
    private void redrawView(){
        init();
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Creates a new scroller and a new gesture detector on every call. The mOnGestureListener
     * field initializer has already run before the constructor body, so the detector receives a
     * non-null listener.
     */
    private void init() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mFirstChildX = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;
        mScroller = new Scroller(getContext());
        mGestureDetector = new GestureDetector(getContext(), mOnGestureListener);
    }

    protected boolean forceFinish(MotionEvent e){
        mScroller.forceFinished(true);
        return true;
    }

    protected boolean onScrollerFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        // The velocity is negated because a leftward fling has negative velocityX but must
        // increase the offset. The range is clamped to [0, mMaxX].
        mScroller.fling(mNextX, 0, (int) (-velocityX), 0, 0,mMaxX, 0, 0);
        requestLayout();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The non-short-circuit | makes the gesture detector see every event, even when the
        // children already consumed it.
        return super.dispatchTouchEvent(ev) | mGestureDetector.onTouchEvent(ev);
    }

    @Override
    public BaseAdapter getAdapter() {
        return mBaseAdapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * A non-zero solid colour lets View draw the fading edges as a fade to this colour.
     */
    public int getSolidColor() {
        return SOLIDCOLOR;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Without an adapter there is nothing to lay out.
        if (mBaseAdapter == null) {
            return;
        }

        if (mNeedReset) {
            // init() zeroes the offsets, so the last applied offset is saved and restored as the
            // requested one. With mCurrentX = 0 after init, the rebuild scrolls back to it.
            int lastX = mCurrentX;
            init();
            removeAllViewsInLayout();
            mNextX = lastX;
            mNeedReset = false;
        }

        // Returns true while a fling is animating; the offset then follows the scroller.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }

        // Hitting either end also stops the fling, so the scroller cannot overshoot.
        if (mNextX <= 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }

        if (mNextX >= mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
        }

        //移动子view
        int dx = mCurrentX - mNextX;

        // Removal runs before filling so that removed views are already queued for reuse when
        // fillList asks the adapter for new ones.
        removeNonVisibleItems(dx);

        fillList(dx);

        positionItems(dx);

        // The shift has now been applied, so the next pass measures dx from this offset.
        mCurrentX = mNextX;

        if (!mScroller.isFinished()) {
            post(new RequestLayoutRunnable());
        }
    }

    /**
     * 删除移出可见区域的view
     *
     * @param dx 移动偏移
     */
    private void removeNonVisibleItems(int dx) {
        View tmpView = getChildAt(0);
        // Tests where the child's right edge will be after the shift. For example, with getRight()
        // at 25 and dx at -30 the edge lands at -5, so the child is removed.
        while (tmpView != null && tmpView.getRight() + dx <= 0) {
            // mFirstChildX tracks the left x of the first child, so it moves right by each removed
            // width and the right padding that spaces it from the next.
            mFirstChildX += tmpView.getMeasuredWidth() + tmpView.getPaddingRight();
            mRemovedViewQueue.offer(tmpView);
            removeViewInLayout(tmpView);
            mLeftViewIndex++;

            tmpView = getChildAt(0);
        }

        // Children pushed past the right edge are removed the same way, without touching
        // mFirstChildX because the first child stays.
        tmpView = getChildAt(getChildCount() - 1);

        while (tmpView != null && tmpView.getLeft() + dx >= getWidth()) {
            mRemovedViewQueue.offer(tmpView);
            removeViewInLayout(tmpView);
            // mRightViewIndex is the next adapter position to add on the right, so removing a right
            // child steps it back.
            mRightViewIndex--;
            tmpView = getChildAt(getChildCount() - 1);
        }
    }

    /**
     * 填充view
     * @param dx
     */
    private void fillList(int dx) {
        View tmpView = getChildAt(getChildCount() - 1);
        // With no children, both edges start at 0, so filling begins at the left edge.
        int edge = (tmpView != null) ? tmpView.getRight() : 0;
        fillListRight(edge, dx);

        tmpView = getChildAt(0);
        edge = (tmpView != null) ? tmpView.getLeft() : 0;
        fillListLeft(edge, dx);
    }

    private void fillListRight(int right, int dx) {
        // Adds items until the shifted right edge reaches the view width or the adapter runs out.
        while (right + dx < getWidth() && mRightViewIndex < mBaseAdapter.getCount()) {
            View view = mBaseAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(view, -1);
            right += view.getMeasuredWidth() + view.getPaddingRight();

            if (mRightViewIndex == mBaseAdapter.getCount() - 1) { // 如果是最后一个
                // Converts the content end to an offset. For example, with mCurrentX at 0, right
                // at 1500 and a width of 1080, mMaxX is 420.
                mMaxX = mCurrentX + right - getWidth();
            }

            // Content narrower than the view allows no scrolling.
            if (mMaxX < 0) {
                mMaxX = 0;
            }

            mRightViewIndex++;
        }
    }

    /**
     * 左边页
     * @param dx
     */
    private void fillListLeft(int edge, int dx) {
        // Refills on the left from mLeftViewIndex downward, while that stays at 0 or above.
        while (edge + dx > 0 && mLeftViewIndex >= 0) {
            View view = mBaseAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
            // Index 0 prepends the child, keeping child order equal to adapter order.
            addAndMeasureChild(view,0);
            edge -= view.getMeasuredWidth() + view.getPaddingRight();
            mLeftViewIndex--;
            // Moves the layout start left by the prepended width, so the existing children keep
            // their places.
            mFirstChildX -= view.getMeasuredWidth() + view.getPaddingRight();
        }
    }

    private void addAndMeasureChild(View view, int index) {
        //添加到view list中
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Views without layout params get MATCH_PARENT in both directions.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The final true suppresses requestLayout, since this runs inside onLayout.
        addViewInLayout(view, index, lp, true);
        //测量子view
        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // All children are laid out again from mFirstChildX each pass. The spacing adds each
            // child's right padding to its width.
            mFirstChildX += dx;
            // For example, with mFirstChildX at -40 and dx at -30, layout starts at -70; a 200px
            // child with 10px right padding puts the next child at 140.
            int nextX = mFirstChildX;
            for (int index = 0; index < getChildCount(); index++) {
                View childView = getChildAt(index);
                int width = childView.getMeasuredWidth();
                childView.layout(nextX, 0, nextX + width, childView.getMeasuredHeight());
                nextX += childView.getPaddingRight() + width;
            }
        }
    }

    private OnItemClickListener mItemClickListener;
    private OnItemSelectedListener mItemSelectedListener;
    private OnItemLongClickListener mItemLongClickListener;

    @Override
    public void setAdapter(Adapter adapter) {
        // Any adapter other than a BaseAdapter fails this cast.
        setAdapter((BaseAdapter) adapter);
    }

    public void setAdapter(BaseAdapter adapter) {
        // The observer is moved from the old adapter to the new one, so only the current adapter
        // can trigger a reset.
        if (mBaseAdapter != null) {
            mBaseAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mBaseAdapter = adapter;
        mBaseAdapter.registerDataSetObserver(mDataSetObserver);
        // A new adapter always starts again from offset 0.
        redrawView();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
    }
}
