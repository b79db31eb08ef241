/*
 * A TextView that reads a typeface name from the first entry of its styleable and applies the
 * typeface UIUtil returns for it; with only this constructor, it is built from XML attributes.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.util.UIUtil;

public class WeatherTypefacedTextView extends TextView {

    public WeatherTypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WeatherTypefacedTextView);
        String typefaceName = ta.getString(0);
        ta.recycle();
        setTypeface(UIUtil.getTypeface(context, typefaceName));
    }
}
