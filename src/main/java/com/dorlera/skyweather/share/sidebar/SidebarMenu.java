/*
 * Root of the sidebar menu tree, holding an optional identity header, an optional search item, a
 * list of sections and a footer. The sections are re-sorted by the getRowCount comparator on every
 * addSection. getChildren flattens these parts in display order: identity, search, sections, then
 * footer. indexOfSection, getSearchItemIndex and getItemCount count from that same order. Apps and
 * tools sections are created on demand with positions 9998 and 9999.
 */
package com.dorlera.skyweather.share.sidebar;

import android.content.Context;
import android.os.Bundle;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.share.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SidebarMenu extends SidebarNode {
    private SidebarIdentity identity;
    private SidebarFooter footer;

    private final List<SidebarMenuSection> sections;
    private SidebarMenuItem searchItem;

    /**
     * Sorts ascending by getRowCount, so a section reporting 3 comes before one reporting 9999
     * because 3 - 9999 is negative.
     */
    private static final Comparator<SidebarMenuSection> sectionComparator = new Comparator<SidebarMenuSection>() {
        @Override
        public int compare(SidebarMenuSection first, SidebarMenuSection second) {
            return first.getRowCount() - second.getRowCount();
        }
    };

    public SidebarMenu() {
        sections = new ArrayList<>();

        identity = new SidebarIdentity(this);
        identity.setIdentityResId(R.id.sidebar_identity);

        // The search item has no title, points at the "search" url, and starts unchecked.
        searchItem = new SidebarMenuItem(this);
        searchItem.setIcon(R.id.sidebar_search);
        searchItem.setChecked(false);
        searchItem.setMenu(this);
        searchItem.setUrl("search");

        footer = new SidebarFooter(this);
    }

    @Override
    public int measureChild(int width, int height) {
        return -3;
    }

    /**
     * Builds a fresh list on each call. Sections go in first, then search and identity are each
     * inserted at index 0, which leaves identity first and search second, and the footer is added
     * last. With two sections the result is [identity, search, s1, s2, footer].
     */
    @Override
    public List<SidebarNode> getChildren() {
        ArrayList children = new ArrayList(getSections());
        if (this.searchItem != null) {
            children.add(0, this.searchItem);
        }

        if (this.identity != null) {
            children.add(0, this.identity);
        }

        if (this.footer != null) {
            children.add(this.footer);
        }

        return children;
    }

    /**
     * The search item maps to 0. Otherwise each section's insertItem(item, false) is tried in
     * sorted order, and the first non-negative result is returned as given, not offset by earlier
     * sections. The result is -1 when no section yields one.
     */
    int indexOfItem(SidebarMenuItem item) {
        if (item == this.searchItem) {
            return 0;
        }
        else {
            Iterator<SidebarMenuSection> iterator = this.sections.iterator();
            int i;
            do {
                if (!iterator.hasNext()) {
                    return -1;
                }
                i = iterator.next().insertItem(item, false);
            } while (i < 0);
            return i;
        }
    }

    /**
     * Linear scan returning the first section whose getCount equals id, or null.
     */
    public SidebarMenuSection findSectionById(int id) {
        Iterator<SidebarMenuSection> iterator = this.sections.iterator();
        while (iterator.hasNext()) {
            SidebarMenuSection section = iterator.next();
            if (section.getCount() == id) {
                return section;
            }
        }

        return null;
    }

    /**
     * Reuses an existing apps section. Otherwise it creates one with a resource title at position
     * 9998, and addSection sorts it in.
     */
    public SidebarMenuSection getOrCreateAppsSection(Context context) {
        SidebarMenuSection section = getAppsSection();
        if (section == null) {
            section = new SidebarMenuSection(this);
            section.setTitle(context.getString(R.string.sidebar_apps));
            section.setType(R.id.sidebar_section_apps);
            section.setPosition(9998);
            addSection(section);
        }

        return section;
    }

    public SidebarMenuSection getOrCreateToolsSection(Context context, boolean[] enabledItems) {
        // Expects at least five flags, in the order settings, help, feedback, share, rate, and
        // each true flag adds that item. An existing tools section is returned as is and the flags
        // are ignored.
        if (enabledItems.length < 5) {
            throw new IllegalArgumentException("enabledItems must have at least 5 booleans");
        }
        else {
            SidebarMenuSection section = getToolsSection();

            if (section != null) {
                return section;
            }
            
            {
                section = new SidebarMenuSection(this);
                section.setTitle(context.getString(R.string.sidebar_tools));
                section.setType(R.id.sidebar_section_tools);
                section.setPosition(9999);

                if (enabledItems[0]) {
                    //Settings.
                    SidebarMenuItem item = new SidebarMenuItem(section);
                    item.setInterval(23);
                    item.setTitle(context.getString(R.string.sidebar_settings));
                    item.setUrl("settings");
                    item.setIcon(R.id.sidebar_item_settings);
                    item.setChecked(false);
                    section.addItem(item);
                }

                if (enabledItems[1]) {
                    //Help.
                    SidebarMenuItem item = new SidebarMenuItem(section);
                    item.setInterval(24);
                    item.setTitle(context.getString(R.string.sidebar_help));
                    item.setUrl("help");
                    item.setIcon(R.id.sidebar_item_help);
                    item.setChecked(false);
                    section.addItem(item);
                }

                if (enabledItems[2]) {
                    //Feedback.
                    SidebarMenuItem item = new SidebarMenuItem(section);
                    item.setInterval(25);
                    item.setTitle(context.getString(R.string.sidebar_send_feedback));
                    item.setUrl("send_feedback");
                    item.setIcon(R.id.sidebar_item_send_feedback);
                    item.setChecked(false);
                    section.addItem(item);
                }

                if (enabledItems[3]) {
                    //Share.
                    SidebarMenuItem item = new SidebarMenuItem(section);
                    item.setInterval(26);
                    item.setTitle(context.getString(R.string.sidebar_share_this_app));
                    item.setUrl("share_this_app");
                    item.setIcon(R.id.sidebar_item_share_this_app);
                    item.setChecked(false);
                    section.addItem(item);
                }

                if (enabledItems[4]) {
                    //Rate.
                    SidebarMenuItem item = new SidebarMenuItem(section);
                    item.setInterval(27);
                    item.setTitle(context.getString(R.string.sidebar_rate_this_app));
                    item.setUrl("rate_this_app");
                    item.setIcon(R.id.sidebar_item_rate_this_app);
                    item.setChecked(false);
                    section.addItem(item);
                }
            }
            addSection(section);

            return section;
        }
    }

    void saveState(Bundle bundle) {
        if (identity != null) {
            bundle.putBoolean("hasIdentity", true);
            identity.saveState(bundle);
        }

        // Each section gets the bundle with a 1-based index in sorted order, so three sections
        // receive 1, 2 and 3.
        if (!Util.hasSubsections(sections)) {
            int i = 1;
            Iterator<SidebarMenuSection> iterator = sections.iterator();
            while (iterator.hasNext()) {
                SidebarMenuSection section = iterator.next();
                section.restoreState(bundle, i++);
            }

            bundle.putBoolean("hasIdentity", false);
        }
    }

    /**
     * Rejects null with a NullPointerException, then lets the new footer attach to this menu.
     */
    public void setFooter(SidebarFooter footer) {
        if (footer == null) {
            throw new NullPointerException("Footer is null");
        }

        this.footer = footer;
        this.footer.attachToMenu(this);
    }

    public void addSection(SidebarMenuSection section) {
        if (section == null) {
            throw new NullPointerException("Null section");
        }
        else {
            // Appends the section and links it to this menu. A section reporting 0 from
            // getRowCount gets the new list size as its position, so adding it to an empty list
            // gives position 1.
            sections.add(section);
            section.setMenu(this);
            section.setMenu(this);
            if (section.getRowCount() == 0) {
                section.setPosition(sections.size());
            }

            // Because && binds tighter than ||, this reads as the tools id, or valid data that
            // ends with "tools"; either forces position 9999.
            if (section.getCount() == R.id.sidebar_section_tools || Util.isValidData(section.getData()) && ((String)section.getData()).endsWith("tools")) {
                section.setPosition(9999);
            }

            section.setMenu(this);
            // The whole list is re-sorted after each insert, so getSections always reflects the
            // comparator order.
            Collections.sort(sections, sectionComparator);
        }
    }

    /**
     * Returns the index in getChildren order: 1 is added for an identity and 1 for a search item,
     * then the section's place in the sorted list is counted. With both present, the second
     * section gives 3. The result is -1 for null or for a section not held here.
     */
    public int indexOfSection(SidebarMenuSection section) {
        if (section != null) {
            int i = 0;
            if (identity != null) {
                i = 1;
            }

            if (searchItem != null) {
                i += 1;
            }

            Iterator<SidebarMenuSection> iterator = sections.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == section) {
                    return i;
                }
                else {
                    i = i + 1;
                }
            }
        }

        return -1;
    }

    /**
     * After removal getSearchItemIndex returns -1, and section indices from indexOfSection drop by
     * one.
     */
    public void removeSearchItem() {
        if (this.searchItem != null) {
            this.searchItem = null;
        }
    }

    public SidebarMenuItem getSearchItem() {
        return this.searchItem;
    }

    /**
     * After removal, getChildren, indexOfSection, getSearchItemIndex and getItemCount no longer
     * count an identity.
     */
    public void removeIdentity() {
        if (identity != null) {
            identity.saveState(null);
            identity = null;
        }
    }

    public SidebarIdentity getIdentity() {
        return this.identity;
    }

    /**
     * Read-only view over the live list, so it reflects later addSection calls; changes must go
     * through addSection.
     */
    public List<SidebarMenuSection> getSections() {
        return Collections.unmodifiableList(sections);
    }

    public SidebarMenuSection getAppsSection() {
        return findSectionById(R.id.sidebar_section_apps);
    }

    public SidebarMenuSection getToolsSection() {
        return findSectionById(R.id.sidebar_section_tools);
    }

    /**
     * Counts identity and search as one each and adds each section's getType value. For example,
     * both present plus sections reporting 3 and 5 gives 10.
     */
    public int getItemCount() {
        int itemCount = 0;

        if (identity != null) {
            itemCount = 1;
        }

        if (searchItem != null) {
            itemCount = itemCount + 1;
        }

        Iterator<SidebarMenuSection> iterator = sections.iterator();
        while (iterator.hasNext()) {
            SidebarMenuSection section = iterator.next();
            itemCount = itemCount + section.getType();
        }

        return itemCount;
    }

    /**
     * Search follows identity, so the index is 1 with an identity and 0 without.
     */
    public int getSearchItemIndex() {
        if (this.searchItem != null) {
            int i = 0;
            if (identity != null) {
                i = 1;
            }

            return i;
        }

        return -1;
    }

    public SidebarFooter getFooter() {
        return this.footer;
    }
}
