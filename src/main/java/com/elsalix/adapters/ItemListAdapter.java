/*
 * Binds the process items of the session's current job to checklist rows and lets the user tick
 * items off while that job is started. getView reuses rows through an Item holder kept as the view
 * tag, shows quantities via fmt, and switches between an editable and a read-only look based on
 * job.isStarted(). A tick goes to chkIsDone, which updates the matching item in ItemListFragment's
 * list on a worker thread and then posts the fragment check and a redraw through the shared
 * handler.
 */
package com.elsalix.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvemex.SxDevice;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.elsalix.main.ItemListFragment;
import com.elsalix.main.R;
import com.elsalix.main.Session;

import java.util.ArrayList;
import java.util.Locale;

public class ItemListAdapter extends ArrayAdapter<SxProcessItem> {

	private Context context;
	private int layoutResourceId;
	private ArrayList<SxProcessItem> mProcessItemList = null;
	private SxJob job;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that first loads
	 * this class.
	 */
	private static Handler handler = new Handler();

	public ItemListAdapter(Context context, int layoutResourceId, ArrayList<SxProcessItem> mProcessItemList) {
		super(context, layoutResourceId, mProcessItemList);

		// The job is read once here, so every later getView and click uses the started state and
		// task type of the job current at construction.
		this.job = Session.getCurrentJob();
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.mProcessItemList = mProcessItemList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Item item;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			item = new Item();
			item.description = (TextView) row.findViewById(R.id.lblItemList_Description);
			item.stockNo = (TextView) row.findViewById(R.id.lblItemList_StockNo);
			item.serialNo = (TextView) row.findViewById(R.id.lblItemList_SerialNo);

			item.countItems = (TextView) row.findViewById(R.id.lblItemList_CountItems);
			item.isDone = (CheckBox) row.findViewById(R.id.chkItemList_IsDone);
			item.layout = (LinearLayout) row.findViewById(R.id.rlyItemList_Row);
			item.awaitingCollection = (TextView) row.findViewById(R.id.lblItemList_OffHireWarning);

			if (SxDevice.IsLarge())
				item.notes = (TextView) row.findViewById(R.id.lblItemList_Notes);
			
			row.setTag(item);
		} else {
			item = (Item) row.getTag();
		}

		SxProcessItem currentItem = mProcessItemList.get(position);		
		item.description.setText(currentItem.getDescription());
		
		if (SxDevice.IsLarge())
			item.notes.setText(currentItem.getNoteData());

		// For task type ids 6 and 28 a processed quantity is shown as progress, e.g. processed 2.0
		// and required 5.0 give "2 of 5"; otherwise, or with no processed quantity, required 5.0
		// gives " X 5".
		if (job.getTaskTypeId() != 6 && job.getTaskTypeId() != 28) {
			item.countItems.setText(" X " + fmt(currentItem.getQtyRequired()));
		} else {
			if (currentItem.getQtyProcessed() != null)
				item.countItems.setText(fmt(currentItem.getQtyProcessed()) + " of " + fmt(currentItem.getQtyRequired()));
			else
				item.countItems.setText(" X " + fmt(currentItem.getQtyRequired()));
		}
		item.serialNo.setText(currentItem.getSerialNo());
		item.stockNo.setText(currentItem.getStockNo());

		if(job.isStarted()){
			item.isDone.setChecked(currentItem.isProcessed());
			// The tag holds the item id as a string, which chkIsDone parses back to find the item.
			item.isDone.setTag(String.valueOf(currentItem.get_id()));
		}

		item.isDone.setClickable(job.isStarted());
		item.isDone.setEnabled(job.isStarted());

		if (job.isStarted()) {
			item.isDone.setOnClickListener(chkIsDone);
			item.layout.setBackgroundResource(com.galvemex.R.drawable.sx_list_row);
			
			// Main items use the header colour in both states; other items use normal text while
			// started and dark grey when read-only.
			if (currentItem.isMainItem()) {
				item.description.setTextColor(context.getResources().getColor(R.color.sx_header_text));
				item.stockNo.setTextColor(context.getResources().getColor(R.color.sx_header_text));
				item.countItems.setTextColor(context.getResources().getColor(R.color.sx_header_text));
				item.serialNo.setTextColor(context.getResources().getColor(R.color.sx_header_text));
			} else {
				item.description.setTextColor(context.getResources().getColor(com.galvemex.R.color.sx_normal_text));
				item.stockNo.setTextColor(context.getResources().getColor(com.galvemex.R.color.sx_normal_text));
				item.countItems.setTextColor(context.getResources().getColor(com.galvemex.R.color.sx_normal_text));
				item.serialNo.setTextColor(context.getResources().getColor(com.galvemex.R.color.sx_normal_text));
			}

			// The awaiting-collection label shows only for off-hired items of a started job.
			if (currentItem.getIsOffHired()) {
				item.awaitingCollection.setVisibility(View.VISIBLE);
			}
			else{
				item.awaitingCollection.setVisibility(View.GONE);
			}
		} else {
			// Clearing the listener stops a recycled row from keeping the click handler it had in
			// the started state.
			item.isDone.setOnClickListener(null);
			item.layout.setBackgroundResource(com.galvemex.R.drawable.sx_list_row_readonly);
			
			if (currentItem.isMainItem()) {
				item.description.setTextColor(context.getResources().getColor(R.color.sx_header_text));
				item.stockNo.setTextColor(context.getResources().getColor(R.color.sx_header_text));
				item.countItems.setTextColor(context.getResources().getColor(R.color.sx_header_text));
				item.serialNo.setTextColor(context.getResources().getColor(R.color.sx_header_text));
			} else {
				item.stockNo.setTextColor(context.getResources().getColor(com.galvemex.R.color.darkGrey));
				item.serialNo.setTextColor(context.getResources().getColor(com.galvemex.R.color.darkGrey));
				item.description.setTextColor(context.getResources().getColor(com.galvemex.R.color.darkGrey));
				item.countItems.setTextColor(context.getResources().getColor(com.galvemex.R.color.darkGrey));
			}
			item.awaitingCollection.setVisibility(View.GONE);
		}

		return row;

	}

	private View.OnClickListener chkIsDone = new View.OnClickListener() {

		public void onClick(View v) {
			if (job.isStarted()) {
				final CheckBox isDone = (CheckBox) v;
				// The id comes from the tag set in getView, so the tag must hold a numeric string.
				final int id = Integer.valueOf(isDone.getTag().toString());
				Thread thread = new Thread(new Runnable() {

					public void run() {
						// The search runs over the fragment's current list rather than this
						// adapter's list and stops at the first matching id; with no match nothing
						// changes and no redraw is posted.
						for (final SxProcessItem item : ItemListFragment.getCurrentListofItems()) {
							if (item.get_id() == id) {
								item.setProcessed(isDone.isChecked());
								// Ticking copies the required quantity into the processed
								// quantity, unticking clears it to null, and mode becomes "M"
								// either way.
								item.setQtyProcessed(isDone.isChecked() ? item.getQtyRequired() : null);
								item.setMode("M");
								// CheckAllMarkedItems and the redraw are posted through the handler
								// rather than called from the worker thread, once the item is updated.
								handler.post(new Runnable() {
									
									public void run() {
										ItemListFragment.CheckAllMarkedItems();
										notifyDataSetChanged();
									}
								});
								break;
							}
						}
					}
				});
				thread.start();
			}
		}
	};
	
	/**
	 * Drops a trailing .0 from whole values: 3.0 gives "3", 2.5 gives "2.5", null gives an empty
	 * string. Values beyond int range cast to a different int, so 3e9 falls through to "3.0E9".
	 */
	public static String fmt(Double d)
	{	
		if (d == null)
			return "";
		double value = d;
	    //use %d if it's integral and %s if not
	    return d == (int)value ? String.format(Locale.ROOT, "%d", (int)value) : String.format(Locale.ROOT, "%s", value);
	}

	/**
	 * Holds a row's child views so getView looks them up only once per inflated row.
	 */
	static class Item {

		TextView description, countItems, stockNo, serialNo, notes, awaitingCollection;
		CheckBox isDone;
		LinearLayout layout;
	}
}
