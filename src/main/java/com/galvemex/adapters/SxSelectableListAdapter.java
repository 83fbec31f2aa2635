/*
 * Binds selectable items to rows showing two texts, an optional icon and a radio button. The
 * button is checked only at the index the base adapter reports from getSelectedIndex. Rows are
 * recycled through the Item holder stored in each view's tag.
 */
package com.galvemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galvemex.R;
import com.galvemex.dataobjects.SxSelectableObject;

import java.util.ArrayList;

public class SxSelectableListAdapter extends SxListPromptBaseAdapter<SxSelectableObject> {
	
	private ArrayList<SxSelectableObject> mObjects = null;
	private Context context;
	private int layoutResourceId;
	
	public SxSelectableListAdapter(Context context, int textViewResourceId, ArrayList<SxSelectableObject> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.layoutResourceId = textViewResourceId;
		mObjects = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		Item holder;
		
		// Views are looked up once, when a row is inflated; a recycled row gets its holder back
		// from the tag.
		if (row == null){
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new Item();
			holder.text1 = (TextView)row.findViewById(R.id.lblSelectRow_Text1);
			holder.text2 = (TextView)row.findViewById(R.id.lblSelectRow_Text2);
			holder.image = (ImageView)row.findViewById(R.id.imgSelectRow_Icon);
			holder.selected = (RadioButton)row.findViewById(R.id.radSelectRow_Selected);
			
			row.setTag(holder);
		} else {
			holder = (Item)row.getTag();
		}
		
		SxSelectableObject currentItem = mObjects.get(position);
		
		holder.text1.setText(currentItem.getText1());
		holder.text2.setText(currentItem.getText2());
		
		// A null image hides the icon with GONE, so a recycled row never shows an earlier item's
		// icon.
		if (currentItem.getImage() != null){
			holder.image.setImageDrawable(currentItem.getImage());
			holder.image.setVisibility(View.VISIBLE);
		} else {
			holder.image.setVisibility(View.GONE);
		}
		
		// Set in both branches because a recycled row may still carry an earlier row's checked
		// state.
		if (getSelectedIndex() == position){
			holder.selected.setChecked(true);
		} else {
			holder.selected.setChecked(false);
		}
		
		return row;
	}
	
	static class Item {
		TextView text1;
		TextView text2;
		ImageView image;
		RadioButton selected;
	}

}
