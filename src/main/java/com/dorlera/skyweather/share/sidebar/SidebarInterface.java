package com.dorlera.skyweather.share.sidebar;

/**
 * Implemented by layouts that can close a sidebar by gravity.
 */
public interface SidebarInterface {
    void closeSidebar(int gravity);
}
