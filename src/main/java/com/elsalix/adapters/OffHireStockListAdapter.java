/*
 * Shows stock records as rows with the stock name, the stock description and a radio button that
 * is checked only for the row at the base adapter's selected index. Views are found once per
 * inflated row and cached in an Item holder set as the row tag. The third text line of the shared
 * row layout is hidden on every bind.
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
import com.elsalix.dataobjects.StockInfo;
import com.elsalix.main.R;

import java.util.ArrayList;

public class OffHireStockListAdapter extends SxListPromptBaseAdapter<StockInfo> 
{
    private Context context; 
    private int layoutResourceId;
    private ArrayList<StockInfo> mObjects = null;

    public OffHireStockListAdapter(Context context, int layoutResourceId, ArrayList<?> mObjects) {
        super(context, layoutResourceId, (ArrayList<StockInfo>)mObjects);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        // The cast is unchecked, so a list holding other types fails only later, when getView
        // reads an element as StockInfo.
        this.mObjects = (ArrayList<StockInfo>) mObjects;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Item item;
        
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            item = new Item();
            item.stockName = (TextView)row.findViewById(R.id.lbl_tlt_Line1);
            item.stockNo = (TextView)row.findViewById(R.id.lbl_tlt_Line2);
            item.unusedTextView1 = (TextView)row.findViewById(R.id.lbl_tlt_Line3);
            item.selected = (RadioButton)row.findViewById(R.id.rad_tlt_Selected);
            row.setTag(item);
        }
        else
        {
            item = (Item)row.getTag();
        }
        
        StockInfo si = mObjects.get(position);
        item.stockName.setText(si.StockName);
        // The label cached as stockNo gets the stock description, not a stock number.
        item.stockNo.setText(si.StockDescription);
        // GONE rather than INVISIBLE, so the row takes no space for the third line.
        item.unusedTextView1.setVisibility(View.GONE);
        
        if (getSelectedIndex() == position) {
            item.selected.setChecked(true);
        } else {
        	// Unchecking is needed because recycled rows keep the checked state of the position
        	// they last showed.
        	item.selected.setChecked(false);
        }

        return row;
    }
    
    static class Item
    {
        TextView unusedTextView1; // made this invisible
        TextView stockName;
        TextView stockNo;
        RadioButton selected;
    }
}
