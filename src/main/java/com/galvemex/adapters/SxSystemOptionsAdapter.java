/*
 * Lists system options as read-only rows: options allowing "B" use a checkbox layout, and all
 * others use a text layout. getView keeps a recycled row only if its tag holder was built for the
 * same position. Otherwise createView inflates the layout that fits the option and records that
 * position in the holder. The row is then filled with the option's display name and its value.
 */
package com.galvemex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvemex.R;
import com.galvemex.dataobjects.SxSystemOption;

import java.util.ArrayList;

public class SxSystemOptionsAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<SxSystemOption> mSystemOptionList = null;
	
	public SxSystemOptionsAdapter (Context context, ArrayList<SxSystemOption> systemOptions){
		mContext = context;
		mSystemOptionList = systemOptions;
	}
	
	/**
	 * Holder kept in the row tag; position records which list entry the row was built for and is
	 * the reuse test in getView.
	 */
	static class SysOption {
		TextView Name;
		CheckBox CheckValue;
		TextView TextValue;
		int position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		 
		View v = convertView;
		
		SysOption so = new SysOption();
		SxSystemOption current = mSystemOptionList.get(position);
		
		// A reused row is kept only if it was built for this same position, and it is then
		// bound again below with the current values. Otherwise a new row is inflated, since the
		// recycled one may use the other layout.
		if (v == null) {
			v = createView(position, parent, current);
		} else {
			
			so = (SysOption)v.getTag();
			if (so.position != position){
				v = createView(position, parent, current);
			}
		}
		
		so = (SysOption)v.getTag();
		so.Name.setText(current.getDisplayName());
		
		// "B" options are checked when the value is "1" and disabled, so the row cannot toggle
		// them.
		if (current.getAllowable().equals("B")){
			so.CheckValue.setChecked(current.getValue().matches("1"));
			so.CheckValue.setEnabled(false);
		} else if (current.getAllowable().equals("Y,N,A")){
			if (current.getValue().equals("Y")){
				so.TextValue.setText("Yes");
			}
			
			if (current.getValue().equals("N")){
				so.TextValue.setText("No");
			}
			
			if (current.getValue().equals("A")){
				so.TextValue.setText("Ask");
			}
		} else {
			// Any other allowable set shows the raw value text.
			so.TextValue.setText(current.getValue());
		}
		
		return v;
	}
	
	public View createView(int position, ViewGroup parent, SxSystemOption current){
		
		View v;
		SysOption so = new SysOption();
		
		if (current.getAllowable().equals("B")){
			v = LayoutInflater.from(mContext).inflate(R.layout.sysopt_checkbox_row, parent, false);
			so.CheckValue = (CheckBox)v.findViewById(R.id.chkSysOpt_CheckboxSelected);
			so.Name = (TextView)v.findViewById(R.id.lblSysOpt_CheckboxDescription);
			so.position = position;
			v.setTag(so);
		} else {
			v = LayoutInflater.from(mContext).inflate(R.layout.sysopt_textview_row, parent, false);
			so.Name = (TextView)v.findViewById(R.id.lblSysOpt_TextDescription);
			so.TextValue = (TextView)v.findViewById(R.id.lblSysOpt_TextValue);
			so.position = position;
			v.setTag(so);
		}
		
		return v;
	}
	
	@Override
	public int getCount() {
		return mSystemOptionList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mSystemOptionList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change when the list is reordered.
		return position;
	}
}
