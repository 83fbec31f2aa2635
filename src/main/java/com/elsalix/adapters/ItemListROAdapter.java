/*
 * Binds a list of process items to rows showing a description, a stock number and a quantity
 * label, and puts the main item in bold. Each row's child views are looked up once and cached in
 * an Item holder stored as the row tag, so recycled rows skip the lookups. The quantity text
 * depends on the task type of the session's current job, and every number goes through fmt, which
 * drops the decimal part of whole values.
 */
package com.elsalix.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.elsalix.main.R;
import com.elsalix.main.Session;

import java.util.ArrayList;
import java.util.Locale;

public class ItemListROAdapter extends ArrayAdapter<SxProcessItem> {
    private Context context; 
    private int layoutResourceId;    
    private ArrayList<SxProcessItem> mProcessItemList = null;
    /**
     * Read once when the adapter is built, so rows keep using this job even if the session's
     * current job changes later.
     */
    private SxJob job = Session.getCurrentJob();

    public ItemListROAdapter(Context context, int layoutResourceId, ArrayList<SxProcessItem> processItemList) {
        super(context, layoutResourceId, processItemList);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.mProcessItemList = processItemList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Item item;
        if(row == null)
        {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            item = new Item();
            item.StockDescription = (TextView)row.findViewById(R.id.lblItemListRO_Description);
            item.StockNo = (TextView)row.findViewById(R.id.lblItemListRO_StockNo);
            item.CountItems = (TextView)row.findViewById(R.id.lblItemListRO_CountItems);
            row.setTag(item);
        }
        else
        {
            // Recycled rows come from the same layout, so their tag is the Item set when they were
            // inflated.
            item = (Item)row.getTag();
        }
        
        SxProcessItem curItem = mProcessItemList.get(position);
        item.StockDescription.setText(curItem.getDescription());
        item.StockNo.setText(curItem.getStockNo());
        
        // Highlight the main item differently in bold
        if (curItem.isMainItem())
        {
            item.StockDescription.setTypeface(null, Typeface.BOLD);
            item.StockNo.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            // Needed because a recycled row may still carry the bold style from the main item it
            // showed before.
            item.StockDescription.setTypeface(null, Typeface.NORMAL);
            item.StockNo.setTypeface(null, Typeface.NORMAL);            
        }
        
        // For task types 6 and 28, show # items processed/required
        if (job.getTaskTypeId() == 6 || job.getTaskTypeId() == 28)
        {
            // If the stock has been processed, then indicate such
            if (curItem.getQtyProcessed() != null) {
                // For example, 3 processed of 5 required reads "3 of 5".
                item.CountItems.setText(fmt(curItem.getQtyProcessed()) + " of " + fmt(Double.valueOf(curItem.getQtyRequired())));
            } else {
                item.CountItems.setText(" X " + fmt(Double.valueOf(curItem.getQtyRequired())));
            }
        }
        else
        {
            item.CountItems.setText("x" + fmt(Double.valueOf(curItem.getQtyRequired())));
        }
        
        return row;
    }
	
	public static String fmt(Double d)
	{
		final String val;
    	if (d != null)
    	{
    		// The Double is unboxed and compared with its int truncation, so 3.0 gives "3" and 2.5
    		// gives "2.5"; past the int range the cast saturates, so 1e10 fails the test and
    		// prints as "1.0E10".
    		val = (d == (int) d.doubleValue()) ? String.format(Locale.ROOT, "%d", (int) d.doubleValue()) : String.format(Locale.ROOT, "%s", d);
    	}
    	else
    	{
    		val ="";
    	}
		return val;
	}
    
    static class Item
    {
        TextView StockDescription;
        TextView StockNo;
        TextView CountItems;
    }
}
