/*
 * Supplies a ViewPager with one fragment page per SxTabItem, building each fragment by reflection
 * from the item's class name and passing it the item's argument bundle. The page count and titles
 * follow the list order, while getItem matches on each item's own position value, so the two
 * orders must agree. getItemPosition decides whether pages survive notifyDataSetChanged, and
 * forceRefresh makes every page rebuild.
 */
package com.galvemex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.galvemex.dataobjects.SxTabItem;

import java.util.ArrayList;

public class SxTabPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<SxTabItem> tabItems;
	private boolean forceRefresh;

	/**
	 * forceRefresh keeps Java's default of false here, so pages are kept across refreshes.
	 */
	public SxTabPagerAdapter(FragmentManager fm) {
		super(fm);		
		this.tabItems = new ArrayList<SxTabItem>();
	}

	public SxTabPagerAdapter(FragmentManager fm, ArrayList<SxTabItem> tabItems) {
		super(fm);
		// The caller's list is stored by reference, so later edits to it change the page count and
		// titles.
		this.tabItems = tabItems;
		this.forceRefresh = false;
	}

	public SxTabPagerAdapter(FragmentManager fm, ArrayList<SxTabItem> tabItems, boolean forceRefresh) {
		super(fm);
		this.tabItems = tabItems;
		this.forceRefresh = forceRefresh;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabItems.get(position).getTabTitle();
	}

	@Override
	public int getCount(){
		return tabItems.size();
	}

	@Override
	/**
	 * This method allows the adapter to respond to notifyDataSetChanged().
	 */
	public int getItemPosition(Object object) {

		// If we are using the adapter to force refresh things (set by using the overloaded
		// constructor) then always return POSITION_NONE
		if (forceRefresh) {
			return POSITION_NONE;
		}

		if (object instanceof android.support.v4.app.Fragment) {
			// Fragments are matched against tabItems using equals, and indexOf gives -1 when there
			// is no match, which the pager reads as POSITION_UNCHANGED.
			return tabItems.indexOf(object);
		} else {
			return POSITION_NONE;
		}
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position){

		for (SxTabItem tabItem : tabItems) {
			if (tabItem.getPosition() == position) {
				try {
					// The named class needs a public no-argument constructor; when reflection
					// fails, the stack trace is printed, the loop goes on, and null is returned if
					// nothing succeeds.
					android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment)Class.forName(tabItem.getFragmentName()).newInstance();
					fragment.setArguments(tabItem.getArgs());
					return fragment;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}

		return null;
	}

	/**
	 * Returns the list index of the first tab with this internal id, or null when none matches, so
	 * unboxing the result without a check can throw.
	 */
	public Integer getPageIndexOfTab(int internalTabId) {

		for (int i = 0; i < tabItems.size(); i++) {
			if (tabItems.get(i).getInternalTabId() == internalTabId) {
				return i;
			}
		}

		return null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		try {
			// Only IllegalStateException is caught, so other exceptions from the state adapter
			// still propagate.
			super.destroyItem(container, position, object);
			// It's fine if super.destroyItem throws an exception, don't need to crash if it happens
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}

	}
}
