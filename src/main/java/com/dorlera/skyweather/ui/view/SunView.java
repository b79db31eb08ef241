/*
 * Draws a sun-path gauge: a dashed arc above a horizontal line, the part of the arc the sun has
 * passed filled in, a sun bitmap on the arc, a ball where each end of the arc meets the line, and
 * sunrise and sunset labels below the balls. init turns the styled attributes into the arc
 * rectangle and end inset, and onSizeChanged reruns it after shrinking the arc to fit.
 * invalidateSunPos starts an animation that onDraw advances one step per frame, and no new
 * position is accepted until the target is reached.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.util.UIUtil;

public class SunView extends View {

    /**
     * Horizontal distance from the arc rectangle's left edge to where the arc meets the line; with
     * a width of 360 and a start angle of 60 it is (1 - 0.5) * 180 = 90.
     */
    private float mArcInset;

    float fStartAngle;
    String strSunRise;
    String strSunSet;
    /**
     * Sun position as a fraction of the arc width, 0 at the left edge and 1 at the right; during
     * an animation it climbs towards fSunOrgPos.
     */
    float fSunPos = 0f;
    private boolean sunPosPending = false;//sunpos has not been draw
    private float fSunOrgPos = 1f;

    int mTimeTextSize;
    private int mSunBallRadius;
    private int mSunBallColor;
    int mFillColor;
    private int mLineDarkColor;
    private int mLineLightColor;
    private float mArcWidth;
    private int mLeftOffset;
    private int mTopOffset;
    // cached horizontal line position; the text widths are measured on each draw, as the labels
    // may change
    private float sunLineY = Float.MIN_VALUE;
    private float sunRiseTextWidth = Float.MIN_VALUE;
    private float sunSetTextWidth = Float.MIN_VALUE;

    private boolean bAnimateFlag;

    private Paint mPaint;
    private RectF mRectArc;
    private RectF mRectOther;
    private PathEffect mDashPathEffect;

    /**
     * Fraction added to fSunPos per frame, so a run from 0 to 1 at the default 0.01 takes 100
     * redraws.
     */
    private final float mAnimationSpeed;

    private Bitmap bmpSun;

    public SunView(final Context context) {
        super(context);
        mAnimationSpeed = 0.01f;
        init();
    }

    public SunView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index, so the SunView styleable must list its entries in this
        // order; this constructor leaves the paint, rectangles and bitmap to init, which runs from
        // onSizeChanged.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SunView);
        fStartAngle = ta.getFloat(0, 0f);
        fSunPos = ta.getFloat(1, 0f);
        strSunRise = ta.getString(2);
        strSunSet = ta.getString(3);
        mTimeTextSize = ta.getDimensionPixelSize(4, 16);
        mSunBallRadius = ta.getDimensionPixelSize(5, 9);
        mSunBallColor = ta.getColor(6, 0xFFFFFF00);
        mFillColor = ta.getColor(7, 0xBBB0B0B0);
        mLineDarkColor = ta.getColor(8, 0xBB404040);
        mLineLightColor = ta.getColor(9, 0xBBA0A0A0);
        mArcWidth = ta.getDimensionPixelSize(10, 360);
        mLeftOffset = ta.getDimensionPixelSize(11, 54);
        mTopOffset = ta.getDimensionPixelSize(12, 54);
        mAnimationSpeed = ta.getFloat(13, 0.01f);
        ta.recycle();
    }

    /**
     * Vertical offset from the arc's center to the point on the circle
     * at the given horizontal position.
     */
    private float calcArcY(float x) {
        // Maps x across the width to -1..1 and returns -(w/2)*cos(asin(v)), the negative height of
        // the circle above its center; with w = 360, x = 180 gives -180, the top. x must stay
        // within 0..w or asin yields NaN.
        final double value = (2.0 * (x - mArcWidth / 2) / mArcWidth);
        return (float) (-mArcWidth / 2 * Math.cos(Math.asin(value)));
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(UIUtil.getTypeface(getContext(), "fonts/Roboto-Light.ttf")); // roboto light
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setARGB(76, 0x32, 0x32, 0x32);
        mRectArc = new RectF();
        mRectOther = new RectF();

        mRectArc.set(mLeftOffset, mTopOffset, mLeftOffset + mArcWidth, mTopOffset + mArcWidth);
        mDashPathEffect = new DashPathEffect(new float[]{6, 6}, 0);

        bmpSun = BitmapFactory.decodeResource(getResources(), R.drawable.sun);
        mArcInset = (1 - (float) Math.cos(Math.PI * (fStartAngle) / 180)) * mArcWidth / 2;

        bAnimateFlag = getResources().getBoolean(R.bool.animate_controls);
    }

    public void invalidateAnimate() {
        bAnimateFlag = getResources().getBoolean(R.bool.animate_controls);
        invalidate();
    }

    /**
     * Ignored while an earlier animation is still running; otherwise pos becomes the start, posOrg
     * the target, and the redraw begins stepping between them.
     */
    public void invalidateSunPos(float pos, float posOrg) {
        if (!sunPosPending) {
            fSunPos = pos;
            fSunOrgPos = posOrg;
            sunPosPending = true;
            invalidate();
        }
    }

    public void invalidateNoAnimate() {
        bAnimateFlag = false;
    }

    public void freeBmp() {
        if (bmpSun != null) {
            bmpSun.recycle();
            bmpSun = null;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (!bAnimateFlag) { // no animate
            fSunPos = fSunOrgPos;
        }

        // Positions beyond either end of the arc are clamped to that end, and the sun then counts
        // as below the line: the bitmap is skipped and only the end balls mark it.
        float sunposTemp = fSunPos * mArcWidth;
        boolean bIsSunball = false;
        if (sunposTemp < mArcInset) { // show sun ball
            sunposTemp = mArcInset;
            bIsSunball = true;
        }
        if (sunposTemp > mArcWidth - mArcInset) { // show sun ball
            sunposTemp = mArcWidth - mArcInset;
            bIsSunball = true;
        }

        // Set on the first draw only: the circle's center raised by half the width times sin(start
        // angle), the height where the arc ends; an angle of 0 puts the line through the center.
        if (sunLineY == Float.MIN_VALUE) {
            sunLineY = mRectArc.top + (mRectArc.bottom - mRectArc.top) / 2;
            sunLineY = (float) (sunLineY - mArcWidth * Math.sin(Math.PI * (fStartAngle) / 180) / 2);
        }

        /** Draw the filled arcs */

        canvas.save(Canvas.CLIP_SAVE_FLAG); // save the clip state

        mPaint.setColor(mFillColor);
        canvas.clipRect(mRectArc.left, mRectArc.top,
                mRectArc.left + sunposTemp, mRectArc.bottom);
        mPaint.setStyle(Paint.Style.FILL);
        // Starts at -fStartAngle and sweeps fStartAngle*2 - 180 degrees, counter-clockwise over
        // the top; an angle of 0 gives the upper half circle.
        canvas.drawArc(mRectArc, -fStartAngle, fStartAngle*2 - 180, false, mPaint);

        canvas.restore(); // restore the clip state

        /** Draw the horizontal line */
        // Left half dark line
        mPaint.setColor(mLineDarkColor);
        canvas.drawLine(mRectArc.left + mArcInset, sunLineY, sunposTemp
                + mRectArc.left, sunLineY, mPaint);

        // Left half white line
        mPaint.setColor(mLineLightColor);
        canvas.drawLine(mRectArc.left - mArcWidth / 2, sunLineY, mRectArc.left
                + mArcInset, sunLineY, mPaint);

        // Right half white line
        canvas.drawLine(sunposTemp + mRectArc.left, sunLineY, mRectArc.right
                + mArcWidth / 2, sunLineY, mPaint);

        /** Draw the dotted arcs */
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        mPaint.setPathEffect(mDashPathEffect);
        canvas.drawArc(mRectArc, -fStartAngle, fStartAngle*2 - 180, false, mPaint);
        mPaint.setPathEffect(null);

        /** Draw the line to the right of the arc */
        canvas.drawLine(mRectArc.right + mArcWidth / 2, sunLineY,
                mRectArc.right + mArcWidth, sunLineY, mPaint);

        /** Draw the sun */
        float sunY = mRectArc.top + (mRectArc.bottom - mRectArc.top) / 2
                + calcArcY(sunposTemp);
        if (!bIsSunball)
            canvas.drawBitmap(bmpSun, mRectArc.left + sunposTemp - bmpSun.getWidth()
                            / 2, sunY - bmpSun.getHeight() / 2,
                    mPaint);

        // Each frame adds mAnimationSpeed and asks for another draw; once the position reaches the
        // target the pending flag clears and invalidateSunPos works again.
        if (fSunPos < fSunOrgPos) { // animation togo
            fSunPos += mAnimationSpeed;
            invalidate();
        } else { // sunPos invalidated
            sunPosPending = false;
        }

        /** Draw the two balls on each end of the lines */
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mSunBallColor);
        mRectOther.set(mRectArc.left + mArcInset - mSunBallRadius, sunLineY
                - mSunBallRadius, mRectArc.left + mArcInset + mSunBallRadius,
                sunLineY + mSunBallRadius);
        canvas.drawOval(mRectOther, mPaint);
        mRectOther.set(mRectArc.right - mArcInset - mSunBallRadius, sunLineY
                - mSunBallRadius, mRectArc.right - mArcInset + mSunBallRadius,
                sunLineY + mSunBallRadius);
        canvas.drawOval(mRectOther, mPaint);

        /** Draw the texts under the end-of-line balls */
        mPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        mPaint.setTextSize(mTimeTextSize);
        sunRiseTextWidth = mPaint.measureText(strSunRise);
        // Sunrise text starts a third of its width left of the left ball, while sunset text is
        // centered under the right ball; both sit 1.6 text sizes below the line.
        canvas.drawText(strSunRise, mRectArc.left + mArcInset - sunRiseTextWidth
                / 3, sunLineY + 1.6f * mTimeTextSize, mPaint);
        sunSetTextWidth = mPaint.measureText(strSunSet);
        canvas.drawText(strSunSet, mRectArc.right - mArcInset - sunSetTextWidth
                / 2, sunLineY + 1.6f * mTimeTextSize, mPaint);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The arc can only shrink here: 360 in a 400-pixel view with offset 54 becomes 400 - 162 =
        // 238, and init then rebuilds the rectangle and inset from it.
        mArcWidth = Math.min(mArcWidth, w - mLeftOffset * 3);
        init();
    }
}
