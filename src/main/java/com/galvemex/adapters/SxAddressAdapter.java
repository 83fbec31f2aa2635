/*
 * Shows each address as three text lines plus a radio button, which is checked when the row's
 * position matches the selected index kept by SxListPromptBaseAdapter. Rows are recycled through
 * an Item holder stored as the view's tag. Each line is built in one StringBuilder: every field
 * that passes the Sx.IsNullorEmpty check is appended with a trailing ", ", the last separator is
 * trimmed, and the builder is then cleared for the next line.
 */
package com.galvemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galvemex.R;
import com.galvemex.Sx;
import com.galvemex.dataobjects.SxAddress;

import java.util.ArrayList;

public class SxAddressAdapter extends SxListPromptBaseAdapter<SxAddress> {
	
	// collections
	private ArrayList<SxAddress> mObjects = null;
    private Context context;
    private int layoutResourceId;

    public SxAddressAdapter(Context context, int textViewResourceId, ArrayList<?> objects) {
        // The list arrives as ArrayList<?> and is cast without a check; a list holding other
        // element types fails only when an element is read as SxAddress.
        super(context, textViewResourceId, (ArrayList<SxAddress>) objects);
        this.context = context;
        layoutResourceId = textViewResourceId;
        mObjects = (ArrayList<SxAddress>) objects;
    }

    /*---------------------------------------------
     * getView(int, View, ViewGroup)
     * Returns the inflated view
     ---------------------------------------------*/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Item item;
        // Child views are looked up only when a row is freshly inflated; recycled rows reuse the
        // holder already in their tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            item = new Item();
            item.line1 = (TextView) row.findViewById(R.id.lbl_tlt_Line1);
            item.line2 = (TextView) row.findViewById(R.id.lbl_tlt_Line2);
            item.line3 = (TextView) row.findViewById(R.id.lbl_tlt_Line3);
            item.selected = (RadioButton) row.findViewById(R.id.rad_tlt_Selected);
            row.setTag(item);
        } else
            item = (Item) row.getTag();

        SxAddress currentItem = mObjects.get(position);
        
        // address string
        StringBuilder sb = new StringBuilder();
        // The order of these checks sets the display order: apartment, building, house number,
        // street.
        if(!Sx.IsNullorEmpty(currentItem.ApartmentName)){
        	sb.append(currentItem.ApartmentName + ", ");
        }
        if(!Sx.IsNullorEmpty(currentItem.BuildingName)){
        	sb.append(currentItem.BuildingName + ", ");
        }
        if(!Sx.IsNullorEmpty(currentItem.HouseNumber)){
        	sb.append(currentItem.HouseNumber + ", ");
        }
        if(!Sx.IsNullorEmpty(currentItem.Street)){
         	sb.append(currentItem.Street + ", ");
         }
        int len = sb.length();
        // Example: if only HouseNumber "12" and Street "Main St" are appended, the builder holds
        // "12, Main St, " and becomes "12, Main St". The length check stops substring from running
        // on a builder left empty when every field is skipped.
        if(len >= 2 && sb.substring(len-2, len).equals(", ")){
        	sb.delete(len-2, len);
        }
        item.line1.setText(sb.toString());
        // Clearing the builder lets the next line reuse it from empty.
        sb.setLength(0);
        
        // address string 2
        if(!Sx.IsNullorEmpty(currentItem.City)){
        	sb.append(currentItem.City + ", ");
        }
        if(!Sx.IsNullorEmpty(currentItem.Province)){
        	sb.append(currentItem.Province + ", ");
        }
        if(!Sx.IsNullorEmpty(currentItem.State)){
        	sb.append(currentItem.State + ", ");
        }
        if(!Sx.IsNullorEmpty(currentItem.StateCode)){
        	sb.append(currentItem.StateCode + ", ");
        }
        if(!Sx.IsNullorEmpty(currentItem.County)){
         	sb.append(currentItem.County + ", ");
         }
        if(!Sx.IsNullorEmpty(currentItem.District)){
         	sb.append(currentItem.District + ", ");
         }
        if(!Sx.IsNullorEmpty(currentItem.Locality)){
         	sb.append(currentItem.Locality + ", ");
         }
        len = sb.length();
        if(len >= 2 && sb.substring(len-2, len).equals(", ")){
        	sb.delete(len-2, len);
        }
        item.line2.setText(sb.toString());
        sb.setLength(0);
        
        // address string 3
        if(!Sx.IsNullorEmpty(currentItem.PostCode)){
        	sb.append(currentItem.PostCode + ", ");
        }
        if(!Sx.IsNullorEmpty(currentItem.Country)){
        	sb.append(currentItem.Country + ", ");
        }
        if(!Sx.IsNullorEmpty(currentItem.CountryCode)){
         	sb.append(currentItem.CountryCode + ", ");
         }
        len = sb.length();
        if(len >= 2 && sb.substring(len-2, len).equals(", ")){
        	sb.delete(len-2, len);
        }
        item.line3.setText(sb.toString());
        sb.setLength(0);
        
        // Both branches are needed because a recycled row may still be checked from the address it
        // showed before; with the default index of -1, no row is checked.
        if(getSelectedIndex() == position)
        	item.selected.setChecked(true);
        else 
        	item.selected.setChecked(false);
        
        return row;
    }

    static class Item {
        TextView line1;
        TextView line2;
        TextView line3;
        RadioButton selected;
    }
}
