package com.dorlera.skyweather.share.sidebar;

/**
 * Implemented by layouts that can close a sidebar by id.
 */
public interface SidebarInterface {
    void sidebar(int id);
}
