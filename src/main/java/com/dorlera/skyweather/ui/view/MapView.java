/*
 * A weather panel with type code 4 that hosts a map image and a placeholder image taken from its
 * inflated layout. On construction it works out the target map size and resolution from resources
 * and the default display. setData only keeps the forecast, and the redraw, free and container
 * hooks do nothing.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;

public class MapView extends RelativeLayout implements IWeatherView {

    private int mMapImageWidth = 0;

    private int mMapImageHeight = 0;

    private int mResolution = 1;

    private String mMapResolution = "";

    private int mShortAnimTime;

    private WeatherForecast mWeatherForecast;

    private ImageView imgMapView;

    private ImageView imgPlaceHolder;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Resources res = getResources();
        mShortAnimTime = res.getInteger(android.R.integer.config_shortAnimTime);
        mMapImageHeight = (int) res.getDimension(R.dimen.map_image_height);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // The map width is the screen width minus twice the small margin and twice the small
        // padding. For example, 1080 - (2 × 16 + 2 × 8) gives 1032.
        mMapImageWidth = displayMetrics.widthPixels
                - (int) (res.getDimension(R.dimen.margin_sm) * 2 + res.getDimension(R.dimen.padding_sm) * 2);

        DisplayMetrics dm = res.getDisplayMetrics();
        // Screens with a density of 1.5 or more use resolution 2; all others keep 1.
        if (dm.density >= 1.5) {
            mResolution = 2;
        }

        mMapResolution = res.getString(R.string.map_resolution);
    }

    @Override
    public int getType() {
        return 4;
    }

    public void onRedrawNoAnimation() {
    }

    @Override
    public void onRedrawAnimation() {
    }

    /**
     * The child views are looked up only after inflation; findViewById returns null when the
     * layout has no view with that id.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imgMapView = (ImageView) findViewById(R.id.mapImageView);
        imgPlaceHolder = (ImageView) findViewById(R.id.placeholderImageView);
    }

    @Override
    public void setData(WeatherForecast weatherForecast) {
        mWeatherForecast = weatherForecast;
    }

    @Override
    public void onFreeView() {
    }

    public void setContainer(IWeatherViewContainer weatherView) {
    }
}
