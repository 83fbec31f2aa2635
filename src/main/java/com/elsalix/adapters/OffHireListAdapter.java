/*
 * Shows hire records as rows with customer name, site name and quantity, plus a radio button that
 * is checked only on the row whose position equals the base adapter's selected index. Child views
 * are cached in an Item holder kept as the row tag. The list passed in is cast to HireInfo
 * elements, so it must hold only HireInfo objects.
 */
package com.elsalix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galvemex.adapters.SxListPromptBaseAdapter;
import com.elsalix.dataobjects.HireInfo;
import com.elsalix.main.R;

import java.util.ArrayList;

public class OffHireListAdapter extends SxListPromptBaseAdapter<HireInfo> 
{
    private Context context; 
    private int layoutResourceId;
    private ArrayList<HireInfo> mObjects = null;

    public OffHireListAdapter(Context context, int layoutResourceId, ArrayList<?> equipment) {
        super(context, layoutResourceId, (ArrayList<HireInfo>)equipment);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.mObjects = (ArrayList<HireInfo>) equipment;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Item item = new Item();
        
        if(row == null)
        {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            item.customerName = (TextView)row.findViewById(R.id.lbl_tlt_Line1);
            item.siteName = (TextView)row.findViewById(R.id.lbl_tlt_Line2);
            item.countItems = (TextView)row.findViewById(R.id.lbl_tlt_Line3);
            item.selected = (RadioButton)row.findViewById(R.id.rad_tlt_Selected);
            row.setTag(item);
        }
        else
        {
            // On reuse, the Item created above is replaced by the one cached on the row.
            item = (Item)row.getTag();
        }
        
        HireInfo ri = mObjects.get(position);
        item.customerName.setText(ri.CstName);
        item.siteName.setText(ri.SiteName);
        if (ri.Qty != null) {
	        // A whole-number Qty loses its decimal part, so 4.0 shows "x4", while 2.5 shows "x2.5"
	        // via toString; a null Qty leaves the label empty.
	        if (ri.Qty.doubleValue() % 1.0 == 0.0) {
	        	item.countItems.setText("x" + String.valueOf(ri.Qty.intValue()));
	        } else {
	        	item.countItems.setText("x" + ri.Qty.toString());
	        }
        } else {
        	item.countItems.setText("");
        }
        
        if (getSelectedIndex() == position) {
            item.selected.setChecked(true);
        } else {
        	// Clearing is needed because a recycled row may still be checked from the position it
        	// showed before.
        	item.selected.setChecked(false);
        }

        return row;
    }
    
    static class Item
    {
        TextView customerName;
        TextView siteName;
        TextView countItems;
        RadioButton selected;
    }
}
