package com.dorlera.skyweather;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
