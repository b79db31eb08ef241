/*
 * Declares the permission name string required to access the push agent component.
 */
package com.dorlera.skyweather;

public final class Manifest
{
    public static final class permission
    {
        public static final String ACCESS_PUSHAGENT="com.yahoo.snp.android.permission.ACCESS_PUSHAGENT";
    }
}
