/*
 * Describes one menu entry: its text, an int icon value, and whether it is a header row. The
 * constructor sets only those three fields. The attached Fragment stays null until setItemFragment
 * is called, so getItemFragment can return null for entries that never had one set.
 */
package com.galvemex.dataobjects;

import android.support.v4.app.Fragment;

public class SxMenuItem {

    String itemText;
    int itemIcon;
    boolean isHeader;
    Fragment itemFragment;

    public SxMenuItem(String itemText, int itemIcon, boolean isHeader) {
        this.itemText = itemText;
        this.itemIcon = itemIcon;
        this.isHeader = isHeader;
    }

    public String getItemText() {
        return itemText;
    }

    public int getItemIcon() {
        return itemIcon;
    }

    public boolean getIsHeader() {
        return isHeader;
    }

    public void setItemFragment(Fragment itemFragment) { this.itemFragment = itemFragment;}

    public Fragment getItemFragment() { return itemFragment;}
}
