/*
 * Adds one selected index to ArrayAdapter, starting at -1 for no selection; subclasses read it
 * when drawing rows.
 */
package com.galvemex.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public abstract class SxListPromptBaseAdapter<T> extends ArrayAdapter<T> {
	
    private int selectedIndex = -1;

    public SxListPromptBaseAdapter(Context context, int textViewResourceId, ArrayList<T> objects) {
    	super(context, textViewResourceId, objects);
    }

    /**
     * Only stores the value; rows show the new index when they are next drawn.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
