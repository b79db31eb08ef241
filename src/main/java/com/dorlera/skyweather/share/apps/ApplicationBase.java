/*
 * Keeps a static reference to the one Application instance, set in its constructor, so
 * getApplication returns null until the platform builds it.
 */
package com.dorlera.skyweather.share.apps;

import android.app.Application;

public class ApplicationBase extends Application {
    private static ApplicationBase weatherApplication = null;

    public ApplicationBase() {
        super();
        weatherApplication = this;
    }

    public static ApplicationBase getApplication() {
        return weatherApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
