/*
 * Identity entry placed first among a SidebarMenu's children; neither its constructor nor its
 * methods keep any state.
 */
package com.dorlera.skyweather.share.sidebar;

import android.os.Bundle;

public class SidebarIdentity {

    public SidebarIdentity(SidebarMenu menu) {
    }

    public void setIdentityResId(int resId) {
    }

    public void saveState(Bundle bundle) {

    }
}
