/*
 * Collects stateless view helpers for the weather screens: decimal rounding and locale formatting
 * with a placeholder string for bad input, memory and density arithmetic, touch-area and padding
 * tweaks, and recursive release of drawables from a view tree. Typefaces loaded from assets are
 * cached in a static map, so a font path is read once per process after a successful load. The
 * icon and video lookups map the same lowercase condition codes to drawables or clip names,
 * falling back to a not-available icon or the clear-day clip for unknown or null codes.
 */
package com.dorlera.skyweather.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.share.util.AndroidUtil;
import com.dorlera.skyweather.share.util.Util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;

public class UIUtil {

    /**
     * Keyed by asset font path; only fonts that loaded are stored, so a failed name is tried again
     * on every call.
     */
    private static HashMap<String, Typeface> typefaceList = new HashMap<String, Typeface> ();

    /**
     * Rounds half up to digit decimal places on the printed decimal form from Float.toString; for
     * example getScale(2.345f, 2) reads "2.345" and returns 2.35.
     */
    public static float getScale (float value, int digit){   
        BigDecimal decimal = new BigDecimal (Float.toString(value));   
        return decimal.setScale(digit, BigDecimal.ROUND_HALF_UP).floatValue(); 
    }

    // number of full-screen buffers that fit into the large heap
    @SuppressLint("NewApi")
    public static int getRate(Context context) {
        int rate;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // >= 3.0
            int availableMemory;
            ActivityManager activeMgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // getLargeMemoryClass reports megabytes, so multiplying by 1048576 gives bytes.
            availableMemory = 1048576 * activeMgr.getLargeMemoryClass();

            DisplayMetrics metrics = new DisplayMetrics ();
            AndroidUtil.getDisplayMetrics(context, metrics); 
            int scrPxl = metrics.widthPixels * metrics.heightPixels; 
            // Four bytes per pixel, so screensize is one full-screen buffer; overSize adds a fixed
            // amount plus one more byte per pixel, since screensize / 4 is the pixel count.
            int screensize = scrPxl * 4;
            int overSize = (int) (6.815744E06F + (2097152 + screensize / 4));

            // Example: a 1080x1920 screen gives 2073600 pixels, screensize 8294400 and overSize
            // 6815744 + 2097152 + 2073600 = 10986496; with a 256 MB large class, (268435456 -
            // 1048576) / (16588800 + 10986496) = 267386880 / 27575296, which truncates to 9.
            rate = (availableMemory - 1048576) / (2 * screensize + overSize);
        } else {
            // Older releases get a fixed rate without querying memory.
            rate = 2;
        }
        return rate;
    }

    /**
     * Converts a dp value to pixels; adding 0.5 before the int cast rounds non-negative results to
     * the nearest pixel, so 5 at density 1.5 gives 7.5 + 0.5 = 8.
     */
    public static int getRealValueByDensity (Context context, int value) {
        float density = context.getResources ().getDisplayMetrics ().density;
        return (int)(value * density + 0.5f);
    }

    /**
     * Formats with the default locale's NumberFormat, which adds grouping separators and keeps at
     * most three fraction digits, and returns the weather_empty_field string if formatting throws.
     */
    public static String floatToString (
            final Context  context, 
            final float    value) {
        NumberFormat format = java.text.NumberFormat.getInstance ();
        
        String stringValue;
        
        try{
            stringValue = format.format (value);
        }catch (Exception e){      
            stringValue = context.getString (R.string.weather_empty_field);
        }
        
        return stringValue;
    }
    
    /**
     * Parses the text as a float and formats it like floatToString, so "3.14159" becomes "3.142"
     * under an English locale; empty input per Util.isEmptyString, or text that does not parse,
     * yields the weather_empty_field string.
     */
    public static String stringToNumberFormat (
            final Context  context,
            final String   string) {
        NumberFormat format = java.text.NumberFormat.getInstance ();
        
        String stringValue;
            
        if(Util.isEmptyString (string)){
            stringValue = context.getString (R.string.weather_empty_field);
        }else{   
            try{
                stringValue = format.format (Float.parseFloat (string));
            }catch (NumberFormatException e){     
                stringValue = context.getString (R.string.weather_empty_field);
            }         
        }
        
        return stringValue;
    }

    /**
     * Enlarges the view's touchable area by extent pixels on every side by installing a
     * TouchDelegate on its parent; nothing happens if the view is null or its parent is not a
     * View.
     */
    public static void expandTouchArea (
            final View view, 
            final int  extent){        
        if(view != null && view.getParent () != null && view.getParent () instanceof View){
            View parent = (View) view.getParent ();
            // Posted to the parent so the hit rect is read on a later pass of the UI thread's
            // queue, after layout has normally given the view its bounds.
            parent.post (new Runnable () {
                public void run () {
                    Rect rect = new Rect ();

                    view.getHitRect (rect);

                    // Example: a hit rect of (10,10)-(50,50) with extent 8 becomes (2,2)-(58,58)
                    // in the parent's coordinates.
                    rect.top -= extent;
                    rect.left -= extent;
                    rect.right += extent;
                    rect.bottom += extent;

                    // Checked again because the view may have been detached before the Runnable
                    // ran; setTouchDelegate replaces any earlier delegate, so a parent serves only
                    // one expanded child at a time.
                    if (view.getParent () instanceof View) {
                        ((View) view.getParent ()).setTouchDelegate (new TouchDelegate (rect, view));
                    }
                }
            });
        }
    }

    /**
     * Adds extra to each of the four current paddings, so repeated calls on the same view keep
     * growing them.
     */
    public static void applyExtraPadding(ImageView view, int extra) {
        view.setPadding(view.getPaddingLeft() + extra, view.getPaddingTop() + extra,
                view.getPaddingRight() + extra, view.getPaddingBottom() + extra);
    }

    /**
     * Walks the view tree depth-first, detaching drawable callbacks from backgrounds and ImageView
     * contents so those drawables no longer point back at the views, and clearing each ImageView's
     * drawable; a null view is ignored.
     */
    public static void removeAllViews(View view) {
        if (view != null && view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view != null && view instanceof ImageView
                && ((ImageView) view).getDrawable() != null) {
            ((ImageView) view).getDrawable().setCallback(null);
            ((ImageView) view).setImageDrawable(null);
        }
        if (view != null && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                removeAllViews(((ViewGroup) view).getChildAt(i));
            }
        }
        try {
            if (view instanceof AdapterView<?>) {
                ((ViewGroup) view).removeAllViews();
            }
        } catch (UnsupportedOperationException e) {
        }
    }

    /**
     * Returns the cached Typeface for an asset font path, loading it on first use; a null load is
     * logged and Typeface.DEFAULT is returned without caching.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        Typeface type = typefaceList.get(fontName);

        if (type == null) {
            type = Typeface.createFromAsset(context.getAssets(), fontName);
            if (type == null) {
                Log.w("UIUtil", "font not available " + fontName);
                type = Typeface.DEFAULT;
            } else {
                typefaceList.put(fontName, type);
            }
        }

        return type;
    }

    /**
     * Maps a condition code to the large ds_ icon set; night variants are chosen by an "nt_"
     * prefix rather than a flag, "tstorms" and "nt_tstorms" share one drawable, and null or
     * unknown codes give ds_na.
     */
    public static int getCurrentIconRes2(String iconCode) {
        if (iconCode == null)
            iconCode = "";

        switch (iconCode) {
            case "chancerain":
            case "rain":
                return R.drawable.ds_rain_day_night;
            case "partlycloudy":
                return R.drawable.ds_partly_cloudy_day;
            case "nt_partlycloudy":
                return R.drawable.ds_partly_cloudy_night;
            case "clear":
                return R.drawable.ds_clear_day;
            case "nt_clear":
                return R.drawable.ds_clear_night;
            case "cloudy":
                return R.drawable.ds_cloudy_day_night;
            case "mostlycloudy":
                return R.drawable.ds_mostly_cloudy_day_night;
            case "hazy":
                return R.drawable.ds_haze_day_night;
            case "chancetstorms":
                return R.drawable.ds_scatttered_thundershowers_day;
            case "nt_chancetstorms":
                return R.drawable.ds_scattered_thundershowers_night;
            case "tstorms":
                return R.drawable.ds_thunderstorm_day_night;
            case "nt_tstorms":
                return R.drawable.ds_thunderstorm_day_night;
            default:
                return R.drawable.ds_na;
        }
    }

    /**
     * Maps a condition code plus isDay to the condN icon set; codes without a night variant return
     * the same drawable either way, so "partlycloudy" gives cond026 by day and cond070 by night
     * while "rain" always gives cond005, and null or unknown codes give cond037.
     */
    public static int getCurrentIconRes(String code, boolean isDay) {
        if (code == null)
            code = "";

        switch (code) {
            case "chancerain":
            case "rain":
                return R.drawable.cond005;
            case "snow":
                return R.drawable.cond011;
            case "sleet":
                return R.drawable.cond025;
            case "partlycloudy":
                if (isDay)
                    return R.drawable.cond026;
                else
                    return R.drawable.cond070;
            case "clear":
                if (isDay)
                    return R.drawable.cond000;
                else
                    return R.drawable.cond017;
            case "cloudy":
                return R.drawable.cond001;
            case "mostlycloudy":
                if (isDay)
                    return R.drawable.cond068;
                else
                    return R.drawable.cond073;
            case "fog":
            case "hazy":
                return R.drawable.cond051;
            case "chancetstorms":
                if (isDay)
                    return R.drawable.cond006;
                else
                    return R.drawable.cond030;
            case "tstorms":
                return R.drawable.cond018;
            default:
                return R.drawable.cond037;
        }
    }

    // get name of video file depending of weather information
    public static String getCurrentVideoName(String iconCode, boolean isDay) {
        if (iconCode == null)
            iconCode = "";

        String name;

        // Each name chosen here, once ".mp4" is appended, is an entry of ThemeManager.files, so it
        // can be joined with a theme directory; the hot and windy clips are never chosen.
        switch (iconCode) {
            case "chancerain":
            case "rain":
                if (isDay)
                    name = "rain_day";
                else
                    name = "rain_night";
                break;
            case "snow":
            case "sleet":
                if (isDay)
                    name = "snow_day";
                else
                    name = "snow_night";
                break;
            case "partlycloudy":
                if (isDay)
                    name = "partly_cloud_day";
                else
                    name = "partly_cloud_night";
                break;
            case "partlysunny":
                name = "partly_sunny";
                break;
            case "clear":
                if (isDay)
                    name = "clear_day";
                else
                    name = "clear_night";
                break;
            case "cloudy":
                if (isDay)
                    name = "cloudy_day";
                else
                    name = "cloudy_night";
                break;
            case "mostlycloudy":
                if (isDay)
                    name = "cloudy_day";
                else
                    name = "cloudy_night";
                break;
            case "fog":
            case "hazy":
                if (isDay)
                    name = "fog_day";
                else
                    name = "fog_night";
                break;
            // Example: ("chancetstorms", false) yields "rain_night.mp4", since chance of storms
            // shares the rain clips.
            case "chancetstorms":
                if (isDay)
                    name = "rain_day";
                else
                    name = "rain_night";
                break;
            case "tstorms":
                if (isDay)
                    name = "thunderstorm_day";
                else
                    name = "thunderstorm_night";
                break;
            // Unknown or null codes ignore isDay and always give the day clip.
            default:
                name = "clear_day";
        }
        name += ".mp4";
        return name;
    }

    /**
     * Hourly icons use exactly the same condN mapping as the current-conditions icon.
     */
    public static int getHourlyIconRes(String code, boolean isDay) {
        return getCurrentIconRes(code, isDay);
    }

    /**
     * Same codes and "nt_" night prefixes as getCurrentIconRes2, but mapped to the smaller hourly_
     * drawables, with hourly_na as the fallback.
     */
    public static int getHourlyIconRes2(String condition) {
        if (condition == null)
            condition = "";

        switch (condition) {
            case "chancerain":
            case "rain":
                return R.drawable.hourly_rain_day_night;
            case "partlycloudy":
                return R.drawable.hourly_partly_cloudy_day;
            case "nt_partlycloudy":
                return R.drawable.hourly_partly_cloudy_night;
            case "clear":
                return R.drawable.hourly_clear_day;
            case "nt_clear":
                return R.drawable.hourly_clear_night;
            case "cloudy":
                return R.drawable.hourly_cloudy_day_night;
            case "mostlycloudy":
                return R.drawable.hourly_mostly_cloudy_day_night;
            case "hazy":
                return R.drawable.hourly_haze_day_night;
            case "chancetstorms":
                return R.drawable.hourly_scatttered_thundershowers_day;
            case "nt_chancetstorms":
                return R.drawable.hourly_scattered_thundershowers_night;
            case "tstorms":
                return R.drawable.hourly_thunderstorm_day_night;
            case "nt_tstorms":
                return R.drawable.hourly_thunderstorm_day_night;
            default:
                return R.drawable.hourly_na;

        }
    }

}
