/*
 * Shows a fixed array of menu items, where each item is either a header with only text or a
 * regular entry with text and an icon, each using its own layout. A recycled view is returned
 * as-is only when its SxViewHolder was built for the same position. Otherwise createView inflates
 * the layout that fits the item, and getView fills in its text and icon.
 */
package com.galvemex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvemex.R;
import com.galvemex.dataobjects.SxMenuItem;
import com.galvemex.dataobjects.SxViewHolder;

public class SxMenuAdapter extends BaseAdapter {
	
	// collections
	private SxMenuItem[] mMenuItems;
	
	// objects
	private Context mContext;
	
	public SxMenuAdapter(Context context, SxMenuItem[] menuItems){
		mMenuItems = menuItems;
		mContext = context;
		
	}

	@Override
	public int getCount() {
		return mMenuItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mMenuItems[position];
	}

	@Override
	public long getItemId(int position) {
		// The array index doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item;
		boolean isheader = mMenuItems[position].getIsHeader();
		if (convertView == null){
			item = createView(position, parent, isheader);
		} else {
			SxViewHolder holder = (SxViewHolder) convertView.getTag();
			// A matching position returns the view unchanged, with text and icon already set; any
			// other position gets a new view, so a header view is never bound to a regular item.
			if(holder.getPosition() != position)
				item = createView(position, parent, isheader);
			else 
				return convertView;
		}

		SxViewHolder holder = (SxViewHolder) item.getTag();
		holder.getItemTextView().setText(mMenuItems[position].getItemText());
		// Header views get no image view in their holder, so the icon is set only for regular
		// items.
		if(!isheader)
			holder.getItemImageView().setImageResource(mMenuItems[position].getItemIcon());

		return item;
	}
	
	/**
	 * Stores the position in the holder, and getView compares it later to decide whether a
	 * recycled view can be returned unchanged.
	 */
	public View createView(int position, ViewGroup parent, boolean isHeader){
		SxViewHolder holder = new SxViewHolder();
		View item;
		if(isHeader){
			holder = new SxViewHolder();
			item = LayoutInflater.from(mContext).inflate(R.layout.menu_header_item, parent, false);
			holder.setItemTextView((TextView) item.findViewById(R.id.lblMenu_HeaderText));
			holder.setPosition(position);			
			item.setTag(holder);
		}else{
			holder = new SxViewHolder();
			item = LayoutInflater.from(mContext).inflate(R.layout.menu_item, parent, false);
			holder.setItemTextView((TextView) item.findViewById(R.id.lblMenu_ItemText));
			holder.setItemImageView((ImageView) item.findViewById(R.id.imgMenu_ItemIcon));
			holder.setItemLayout((RelativeLayout) item.findViewById(R.id.rlyMenu_Layout));
			holder.setPosition(position);
			item.setTag(holder);
		}

		return item;

	}
}
