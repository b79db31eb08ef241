/*
 * Footer entry placed last among a SidebarMenu's children; it stores nothing from the menu passed
 * in.
 */
package com.dorlera.skyweather.share.sidebar;

public class SidebarFooter {

    public SidebarFooter(SidebarMenu menu) {
    }

    public void attachToMenu(SidebarMenu menu) {
    }
}
