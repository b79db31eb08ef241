/*
 * Draws a weather panel: two turbine poles whose blades spin with the wind speed, the wind label
 * and speed text, a column of ten barometer ticks at the right edge, a dashed horizontal line, and
 * the pressure label, trend icon, unit and value. Callers push data through the setters, which
 * format the text fields and pick normal or blurred blade bitmaps, and onDraw reads those fields.
 * setupPressureLine turns the view height and the barometric trend into tick spacing and the
 * line's current and target heights; it runs from onSizeChanged, setupBarometric and
 * invalidateFlag. While animation is on, onDraw advances the blade angle each frame and moves the
 * line one pixel toward its target, requesting another frame until both are at rest. All drawing
 * helpers share one Paint and set its color, size and style before use.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.model.WeatherForecast.BarometricTrend;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.UIUtil;

/**
 * Draws the wind turbines, the wind speed text and the barometer line.
 */
public class WindView extends View {
	/**
	 * Wind speed in the caller's unit; a negative value means no reading, which hides the speed
	 * number and stops the blades.
	 */
	private float fWindSpeed;
	private String strWindSpeed;
	private String strWindSpeedUnit;
	/**
	 * Unit and direction suffix drawn after the speed, or the empty-field text when there is no
	 * speed or no unit; rebuilt by setWindSpeedUnitText.
	 */
	private String strWindSpeedDirection;

	private String strWind;
	private String strWindDirection;

	private String strPressure;
	private float fPressure;

	private String strPressureUnit;
	private String strBarometer;

	private Rect bounds = new Rect();
	private Matrix mMatrix;
	/**
	 * Blade rotation in degrees, shared by both blades.
	 */
	private float fCurAngle;

	private Paint mPaint;
	private Bitmap bmpSmallPole, bmpBigPole;
	private Bitmap bmpSmallBlade, bmpBigBlade;
	private Bitmap bmpBarometer, bmpTrend;
	private Path mPath;
	private PathEffect mPathEffect;

	private boolean bAnimateControls = getResources().getBoolean(
			R.bool.animate_controls);

	/**
	 * targetLineY is where the trend puts the dashed line; currentLineY is where it is drawn this
	 * frame.
	 */
	private float targetLineY, currentLineY;
	/**
	 * True while the line is animating from its start offset to its target; onDraw clears it once
	 * the line arrives.
	 */
	private boolean bInvalidateFlag = false;
	/**
	 * System.nanoTime of the previous blade update, so rotation depends on elapsed time rather
	 * than frame rate.
	 */
	private long mLastDrawTime = 0;

	private WeatherForecast.BarometricTrend mBarometricTrend;
	/**
	 * Barometer geometry in pixels: mInitPos is an offset added to every line position,
	 * mBarometerTickPos the step between ticks, mBarometerEndPos the height of the tick block.
	 */
	private double mInitPos;
	private double mBarometerTickPos;
	private double mBarometerEndPos;
	/**
	 * Top of the tick block; starts as the view's top padding and is replaced by a centered value
	 * in setupPressureLine.
	 */
	private float mPaddingTop;
	private float mBarometerTickSpacing;

	private int mLabelFontSize;
	private int mNumericFontSize;

	private int mWindTextX;
	private int mWindTextY;

	private int mPressureTextX;
	private int mPressureTextY;

	private int mPoleBottomY;
	private int mBigPoleX;
	private int mSmallPoleX;

	private int mPressureRightMargin;

	public WindView(Context context) {
		super(context);
		init();
	}

	/**
	 * Class Constructor
	 * 
	 * @param context
	 *            - current application context
	 * @param attrs
	 *            - attribute set
	 */
	public WindView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read by position in the WindView styleable, each with a pixel default
		// used when the layout omits it.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.WindView);
		fPressure = typedArray.getFloat(1, -1);
		mNumericFontSize = typedArray.getDimensionPixelSize(
				2, 18);
		mBarometerTickSpacing = typedArray.getDimensionPixelSize(
				3, 9);
		mLabelFontSize = typedArray.getDimensionPixelSize(
				4, 14);

		mWindTextX = typedArray.getDimensionPixelSize(
				5, 242);
		mWindTextY = typedArray.getDimensionPixelSize(
				6, 44);

		mPressureTextX = typedArray.getDimensionPixelSize(
				7, 23);
		mPressureTextY = typedArray.getDimensionPixelSize(
				8, 8);

		mPoleBottomY = typedArray.getDimensionPixelSize(
				12, 118);
		mBigPoleX = typedArray
				.getDimensionPixelSize(10, 48);
		mSmallPoleX = typedArray.getDimensionPixelSize(
				11, 98);

		// The right margin is not an attribute; 20 is passed to UIUtil for density scaling.
		mPressureRightMargin = UIUtil.getRealValueByDensity(context, 20);

		typedArray.recycle();

		// init runs after the attributes are read because it derives the tick step from
		// mBarometerTickSpacing.
		init();
	}

	/**
	 * Convert float to string
	 * 
	 * return str numeric string
	 */
	private String floatToNumericString(float value) {
		return UIUtil.floatToString(getContext(), value);
	}

	/**
	 *  Draw line of barometer
	 *  
	 *  @param canvas - current canvas
	 */
	private void drawLine(Canvas canvas) {
		// Alpha 0x3f over white gives a faint line; the dash effect draws 4 px on, 4 px off.
		mPaint.setColor(0x3fffffff);
		mPaint.setStrokeWidth(1);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(mPathEffect);

		float width = getWidth();

		if (mPath == null) {
			mPath = new Path();
		} else {
			mPath.reset();
		}
		
		mPath.moveTo(10, currentLineY);
		// The control point lies on the same Y as both ends, so the curve is a straight line from
		// x 10 to 20 px short of the right edge.
		mPath.quadTo(width / 2, currentLineY, width - 20, currentLineY);

		canvas.drawPath(mPath, mPaint);

		// Style and path effect are put back so text drawn later with the shared Paint is filled,
		// not dashed.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setPathEffect(null);
	}

	/**
	 * Draw wind speed
	 * 
	 * @param canvas - current canvas
	 */
	private void drawWindSpeed(Canvas canvas) {
		// draw wind text
		mPaint.setARGB(255, 255, 255, 255);
		mPaint.setTextSize(mNumericFontSize);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setPathEffect(null);
		// The text column starts right of the small blade's center, offset by mWindTextX.
		float x = mSmallPoleX + bmpSmallBlade.getWidth() / 2.0f + mWindTextX;
		canvas.drawText(strWind, x, mWindTextY, mPaint);
		if (fWindSpeed >= 0) {
			mPaint.setTextSize(mLabelFontSize);
			canvas.drawText(strWindSpeed, x, mWindTextY + mLabelFontSize,
					mPaint);
			mPaint.setTextSize(mNumericFontSize);
			// The suffix starts after the speed, estimating each character at half the label font
			// size; for "12.5" at size 14 that is 4 * 14 / 2 = 28 px.
			canvas.drawText(strWindSpeedDirection, x + strWindSpeed.length()
					* mLabelFontSize / 2.0f, mWindTextY + mLabelFontSize, mPaint);
		} else {
			// With no speed, the suffix holds the empty-field text and takes the speed's row, one
			// numeric font size below the label.
			mPaint.setTextSize(mNumericFontSize);
			canvas.drawText(strWindSpeedDirection, x, mWindTextY
					+ mNumericFontSize, mPaint);
		}
	}

	/**
	 * Draw pressure unit
	 * 
	 * @param canvas - current canvas
	 */
	private void drawPressureUnit(Canvas canvas) {
		float y = (float) currentLineY + mPressureTextY;
		// Text is right-aligned against this x, 14 px plus the density-scaled margin in from the
		// right edge.
		int left = getWidth() - 14 - mPressureRightMargin;
		mPaint.setARGB(0xff, 0xff, 0xff, 0xff);

		mPaint.setTextSize(mNumericFontSize);

		int textWidth = (int) mPaint.measureText(strBarometer);
		float x = left - textWidth;
		float textY = y + mNumericFontSize;
		canvas.drawText(strBarometer, x, textY, mPaint);
		if (bmpTrend != null) {
			// The trend icon sits 4 px left of the barometer label, its top half a font size above
			// the baseline.
			canvas.drawBitmap(bmpTrend, x - bmpTrend.getWidth()
					- 4, textY - mNumericFontSize / 2, mPaint);
		}
	
		if (strPressureUnit.length() > 0) {
			mPaint.setTextSize(mNumericFontSize);
			
			textWidth = (int) mPaint.measureText(strPressureUnit);
			x = left - textWidth;
			// The unit goes one label font size below the barometer label.
			textY += (float) mLabelFontSize;
			canvas.drawText(strPressureUnit, x, textY, mPaint);
		}

		if (strPressure.length() > 0) {
			mPaint.setTextSize(mLabelFontSize);
			
			textWidth = (int) mPaint.measureText(strPressure);

			int spaceWidth = (int) mPaint.measureText(" ");

			// The value sits left of the unit on the same baseline, one space width plus 4 px
			// away; with an empty unit, x and textY still belong to the barometer label, so the
			// value lands on that row.
			x = x - ((float) spaceWidth + (textWidth + 4));
			canvas.drawText(strPressure, x, textY, mPaint);
		}
	}

	/**
	 * Draw line of barometer
	 * 
	 * @param canvas - current canvas
	 */
	private void drawBarometerLine(Canvas canvas) {
		mPaint.setStrokeWidth(2);
		mPaint.setColor(0x3fffffff);
		mPaint.setStyle(Paint.Style.FILL);
		int width=getWidth();
		float preTickPos = mPaddingTop;
		
		for (int i=0; i<10; i++) {
			// Each tick runs from Util.getRealValue(5.0) px inside the right edge to the edge.
			float startX=(float) (width - Util.getRealValue(5.0));
			float stopX=width;
			
			canvas.drawLine(startX, preTickPos, stopX, preTickPos, mPaint);

			// Each tick is one tick step below the previous one; setupPressureLine may shrink it.
			preTickPos = (float) (preTickPos + mBarometerTickPos);
		}
		// The Paint goes back to opaque white for the draws that follow.
		mPaint.setARGB(0xff, 0xff, 0xff, 0xff);
	}

	/**
	 * First init
	 */
	private void init() {
		Resources resources = getContext().getResources();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		Typeface typeface = UIUtil.getTypeface(getContext(),
				"fonts/Roboto-Light.ttf");
		mPaint.setTypeface(typeface);
		mPaint.setStyle(Paint.Style.FILL);

		bmpSmallPole = BitmapFactory.decodeResource(resources,
				R.drawable.smallpole);
		bmpBigPole = BitmapFactory.decodeResource(resources, R.drawable.bigpole);

		bmpSmallBlade = BitmapFactory.decodeResource(resources, R.drawable.blade_s);
		bmpBigBlade = BitmapFactory.decodeResource(resources,
				R.drawable.blade_big);

		bmpBarometer = BitmapFactory.decodeResource(resources,
				R.drawable.barometer);

		mMatrix = new Matrix();

		strWindDirection = "";
		// The view may be drawn before the setters run, so these texts start empty.
		strWindSpeed = strWindSpeedDirection = strPressure = strPressureUnit = "";
		fCurAngle = 0;

		// If mInitPos were 2 with a spacing of 9, the step would be 11 and the block would end 2 +
		// 9 * 11 = 101 px down, at the tenth tick.
		mInitPos = Util.getRealValue(1.0);
		mBarometerTickPos = mInitPos + mBarometerTickSpacing;
		mBarometerEndPos = mInitPos + 9 * mBarometerTickPos;
		mPaddingTop = getPaddingTop();
		strBarometer = getResources().getString(R.string.barometer);
		mPathEffect = new DashPathEffect(new float[] { 4, 4 }, 0);

		strWind = getResources().getString(R.string.wind);
	}

	/**
	 * Each setter for speed, unit or direction calls this, so the suffix is right whichever of
	 * them runs last.
	 */
	private void setWindSpeedUnitText() {
		StringBuilder strBuilder = new StringBuilder();
		if (fWindSpeed >= 0 && strWindSpeedUnit != null) {
			strBuilder.append(" ").append(strWindSpeedUnit).append(" ")
					.append(strWindDirection);
		} else {
			// no valid speed or unit: use the empty field text
			strBuilder.append(getContext().getString(
					R.string.weather_empty_field));
		}
		strWindSpeedDirection = strBuilder.toString();
	}

	private void setDrawWindSpeed() {
		final long updateTime = System.nanoTime();
		float elapsedMillis = (updateTime - mLastDrawTime) / 1000000.0f;
		mLastDrawTime = updateTime;
		// Rotation grows with the square root of the wind speed times elapsed milliseconds divided
		// by 20; for speed 16 and a 16 ms frame this adds 4 * 16 / 20 = 3.2 degrees. A negative
		// speed (no value) turns the blades as 0 does.
		fCurAngle += (float) (Math.sqrt(Math.max(fWindSpeed, 0))
				* elapsedMillis / 20.0);
		// The increments are never negative, so the angle stays between 0 and 360.
		fCurAngle %= 360;
	}

	private void setupPressureLine(boolean ignoreTrend) {
		final int height = getHeight();

		if (height > 0) {
			// When the tick block plus padding does not fit, the block is squeezed to the free
			// height and split into ten steps; nothing here enlarges it again, so a later, taller
			// size keeps the reduced spacing.
			if (mBarometerEndPos + getPaddingTop() + getPaddingBottom() >= height) {
				mBarometerEndPos = (height - getPaddingTop() - getPaddingBottom());
				mBarometerTickPos = mBarometerEndPos / 10.0;
			}
			// Centers the block in the height below the top padding; the first term uses integer
			// division.
			mPaddingTop = (float) (((height - getPaddingTop()) / 2) - mBarometerEndPos / 2.0);
			float initY = (float) (mPaddingTop + mBarometerTickPos * 5 + mInitPos);
			if (ignoreTrend) {
				targetLineY = initY;
				currentLineY = targetLineY;
			} else if (mBarometricTrend == BarometricTrend.FALLING) {
				// Falling moves the target one step lower; with the animation flag set, the line
				// starts two steps above it, e.g. at 95.5 moving to 117.5, which takes 22
				// one-pixel frames in onDraw.
				targetLineY = (float) (mPaddingTop + mBarometerTickPos * 6 + mInitPos);
				if (bInvalidateFlag) {
					currentLineY = (float) (mPaddingTop + mBarometerTickPos * 4 + mInitPos);
				} else {
					currentLineY = targetLineY;
				}
				bmpTrend = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.trend_falling);
			} else if (mBarometricTrend == BarometricTrend.RISING) {
				// Rising keeps the target at the middle and starts the line two steps below it, so
				// it climbs.
				targetLineY = (float) (mPaddingTop + mBarometerTickPos * 5 + mInitPos);
				if (bInvalidateFlag) {
					currentLineY = (float) (mPaddingTop + mBarometerTickPos * 7 + mInitPos);
				} else {
					currentLineY = targetLineY;
				}
				bmpTrend = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.trend_rising);
			} else {
				// A trend that is neither falling nor rising, including null, puts the line in the
				// middle with no icon.
				targetLineY = initY;
				currentLineY = targetLineY;
				if (bmpTrend != null) {
					bmpTrend.recycle();
					bmpTrend = null;
				}
			}
		}
	}

	// invalidate animate
	public void invalidateAnimate() {
		// Animation follows the animate_controls resource again, undoing invalidateNoAnimate.
		bAnimateControls = getResources().getBoolean(R.bool.animate_controls);
		invalidate();
	}

	public void setupBarometric(BarometricTrend barometricTrend, boolean animate) {
		mBarometricTrend = barometricTrend;
		// Before layout the height is 0; onSizeChanged applies the trend once the view has a size.
		if (getHeight() > 0) {
			setupPressureLine(false);
		}
	}

	// invalidate no animate
	public void invalidateNoAnimate() {
		// No redraw is requested; at the next onDraw the line snaps to its target and the blades
		// stop advancing.
		bAnimateControls = false;
	}

	// start moving the barometer line towards its trend position
	public void invalidateFlag() {
		// Ignored while an animation runs, so the line is not sent back to its start partway
		// through.
		if (!bInvalidateFlag) {
			bInvalidateFlag = true;
			setupPressureLine(false);
			invalidate();
		}
	}

	/**
	 * Recycled bitmaps are nulled, so onDraw sees the null pole and blades and returns before
	 * drawing.
	 */
	public void freeBmp() {
		if (bmpSmallPole != null) {
			bmpSmallPole.recycle();
			bmpSmallPole = null;
		}

		if (bmpBigPole != null) {
			bmpBigPole.recycle();
			bmpBigPole = null;
		}

		if (bmpSmallBlade != null) {
			bmpSmallBlade.recycle();
			bmpSmallBlade = null;
		}
		if (bmpBigBlade != null) {
			bmpBigBlade.recycle();
			bmpBigBlade = null;
		}

		if (bmpTrend != null) {
			bmpTrend.recycle();
			bmpTrend = null;
		}

		if (bmpBarometer != null) {
			bmpBarometer.recycle();
			bmpBarometer = null;
		}

		UIUtil.removeAllViews(this);
	}

	/**
	 * The onDraw callback
	 * 
	 * @param canvas
	 *            - current canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (bmpBigPole == null || bmpSmallBlade == null || bmpBigBlade == null) {
			return;
		}

		mPaint.setARGB(255, 255, 255, 255);
		// Both poles stand on the same baseline, mPoleBottomY.
		canvas.drawBitmap(bmpBigPole, mBigPoleX,
				mPoleBottomY - bmpBigPole.getHeight(), mPaint);
		canvas.drawBitmap(bmpSmallPole, mSmallPoleX,
				(mPoleBottomY - bmpSmallPole.getHeight()), mPaint);

		// draw blade
		if (bAnimateControls) {
			setDrawWindSpeed();
		}

		final int x = mBigPoleX + bmpBigPole.getWidth() / 2;
		// The blade hub is centered on the pole and 4 px above its top.
		final int y = (mPoleBottomY - bmpBigPole.getHeight() - 4);
		bounds.left = x - bmpBigBlade.getWidth() / 2;
		bounds.top = y - bmpBigBlade.getHeight() / 2;
		bounds.bottom = y + bmpBigBlade.getHeight() / 2;

		// rotate by the current angle
		mMatrix.reset();
		// Rotates about the bitmap's own center, then translates so that center lands on the hub;
		// the matrix is reset first because both blades reuse it.
		mMatrix.setRotate(fCurAngle, bmpBigBlade.getWidth() / 2.0f,
				bmpBigBlade.getHeight() / 2.0f);

		mMatrix.postTranslate(x - bmpBigBlade.getWidth() / 2, y
				- bmpBigBlade.getHeight() / 2);

		// big blade
		mPaint.setARGB(255, 255, 255, 255);
		canvas.drawBitmap(bmpBigBlade, mMatrix, mPaint);

		// small blade
		final int sx = mSmallPoleX + bmpSmallPole.getWidth() / 2;
		final int sy = (mPoleBottomY - bmpSmallPole.getHeight() - 4);
		bounds.right = sx + bmpSmallBlade.getWidth() / 2;
		bounds.bottom = Math.max(bounds.bottom, y + bmpSmallBlade.getHeight() / 2);

		// rotate by the current angle
		mMatrix.reset();
		mMatrix.setRotate(fCurAngle, bmpSmallBlade.getWidth() / 2.0f,
				bmpSmallBlade.getHeight() / 2.0f);

		mMatrix.postTranslate(sx - bmpSmallBlade.getWidth() / 2,
				sy - bmpSmallBlade.getHeight() / 2);

		mPaint.setColor(0xffffffff);
		canvas.drawBitmap(bmpSmallBlade, mMatrix, mPaint);
		// draw wind speed
		drawWindSpeed(canvas);

		// draw barometer ticks
		drawBarometerLine(canvas);

		// draw Line
		if (!bAnimateControls) {
			// Without animation the line is drawn straight at its target, which also clears the
			// flag in the check below.
			currentLineY = targetLineY;
		}
		drawLine(canvas);

		// draw pressure text
		drawPressureUnit(canvas);
		boolean needToRepaint = false;
		// Moves the line one pixel per frame toward its target; once it arrives, or the trend is
		// neither falling nor rising, the flag clears.
		if (mBarometricTrend == BarometricTrend.FALLING
				&& (currentLineY < targetLineY)
				&& bInvalidateFlag) {
			currentLineY += 1;
			needToRepaint = true;
		} else if (mBarometricTrend == BarometricTrend.RISING
				&& (currentLineY > targetLineY)
				&& bInvalidateFlag) {
			currentLineY -= 1;
			needToRepaint = true;
		} else {
			bInvalidateFlag = false;
		}
		// Redraws continue while animated blades are turning or the line is still moving.
		if ((bAnimateControls && fWindSpeed > 0) || needToRepaint) {
			invalidate();
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recomputes tick spacing and line positions for the new height.
		setupPressureLine(false);
	}

	// Set pressure text
	public void setPressure(float pressure) {
		// A negative result counts as no reading and shows the empty-field text; nothing is
		// invalidated, so the text appears at the next redraw.
		fPressure = UIUtil.getScale(pressure, 2);
		if (fPressure < 0) {
			strPressure = getResources().getString(
					R.string.weather_empty_field);
		} else {
			strPressure = floatToNumericString(fPressure);
		}
	}

	// Set pressure unit
	public void setPressureUnit(String strUnit) {
		strPressureUnit = strUnit;
	}

	// Set wind direction
	public void setWindDirection(String strDirection) {
		strWindDirection = strDirection;
		setWindSpeedUnitText();
	}

	// Set wind speed
	public void setWindSpeed(float windSpeed) {
		fWindSpeed = windSpeed;
		// At 36 and above with animation on, blurred blades replace the current ones, which are
		// recycled first.
		if (fWindSpeed >= 36.0f && bAnimateControls) {
			if (bmpSmallBlade != null) {
				bmpSmallBlade.recycle();
			}
			if (bmpBigBlade != null) {
				bmpBigBlade.recycle();
			}
			bmpSmallBlade = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.blade_s_blur);
			bmpBigBlade = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.blade_big_blur);
		} else {
			// Below 36 the normal blades are shown, also after blurred ones.
			bmpSmallBlade = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.blade_s);
			bmpBigBlade = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.blade_big);
		}
		// The suffix is rebuilt because choosing between unit text and empty-field text depends on
		// the new speed.
		strWindSpeed = UIUtil.floatToString(getContext(), fWindSpeed);
		setWindSpeedUnitText();
		invalidate();
	}

	// Set wind speed unit
	public void setWindSpeedUnit(String strUnit) {
		strWindSpeedUnit = strUnit;
		setWindSpeedUnitText();
	}
}
