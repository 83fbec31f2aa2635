package com.elsalix.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galvemex.SxOpt;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.views.CustomEditText;
import com.elsalix.adapters.ItemListAdapter;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment listing the current job's items, with a text filter and a mark-all tick. The lists,
 * tick and adapter are static, so the static helpers act on the most recently created view.
 */
public class ItemListFragment extends Fragment {

	private static ArrayList<SxProcessItem> fullItemList;
	private static ArrayList<SxProcessItem> searchResult;
	
	private View itemListView;
	private static CheckBox checkAll;
	private static ItemListAdapter itemAdapter;
	private ListView itemList;
	private CustomEditText search;
	private MainActivity mainActivity;
	private RelativeLayout markAllLayout;

	private TextWatcher searchListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Performs an in-memory search of the stock numbers and descriptions within the full list of
		// stock items, adding the results into searchResults for display.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {	
			
			String searchString = search.getText().toString();
			int textLength = searchString.length();
		
			// searchResult is null until onCreateView has run, and typing before then does
			// nothing.
			if ( searchResult != null ) {
				// Clear the current search result list
				searchResult.clear();

				// Repopulate the search result list
				for (SxProcessItem item : fullItemList) {
					String description = item.getDescription();
					String stockNo = item.getStockNo();
					
					// Evaluate the search text against the item details
					if (textLength <= description.length()) {

						if (StringUtils.containsIgnoreCase(description, searchString)) {
							searchResult.add(item);
						}
						else if (StringUtils.containsIgnoreCase(stockNo, searchString)) {
							searchResult.add(item);	
						}
					}
				}
								
				// Refresh the adapter to update the list view		
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		itemListView = inflater.inflate(R.layout.item_list, container, false);
		itemList = (ListView) itemListView.findViewById(R.id.lstItemList_List);

		itemList.setOnScrollListener(new AbsListView.OnScrollListener() {

	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
	            	if (SxSession.context instanceof Activity)
	            	{
	            		View v = ((Activity)SxSession.context).getCurrentFocus();
	            		if (v != null) v.clearFocus();
	            	}	            		
	            }
	        }

	        @Override
	        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
		}); 
		
		// Rows are only clickable when the job has started; the listener is added below in that
		// case.
		itemList.setOnItemClickListener(null);
		
		markAllLayout = (RelativeLayout)itemListView.findViewById(R.id.rlyItemList_MarkAllLayout);
		checkAll = (CheckBox)itemListView.findViewById(R.id.chkItemList_MarkAll);
		search = (CustomEditText) itemListView.findViewById(R.id.cedItemList_Search);
		
		search.addTextChangedListener(searchListener);

		SxJob selectedJob = Session.getCurrentJob();

		itemList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					// Dismiss keyboard and clear focus once scrolling commences
					if (SxSession.context instanceof Activity) {
						View v = ((Activity) SxSession.context).getCurrentFocus();
						if (v != null)
							v.clearFocus();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// searchResult holds the same item objects as the job's list, so marking an item here also
		// changes the job.
		fullItemList = selectedJob.getItems();
		// Now populate the searchResult list with all summary items at startup
		searchResult = new ArrayList<SxProcessItem>();
		searchResult.addAll(fullItemList);
		
		// With no items no adapter is set and the mark-all row is hidden.
		if (searchResult.size() > 0 ) {
			// Initialise adapter and set the populated data to the list
			itemAdapter = new ItemListAdapter(this.getActivity(), R.layout.item_list_row_template, searchResult);
			itemList.setAdapter(itemAdapter);		
		}
		else {
			markAllLayout.setVisibility(View.GONE);
		}
					
		// If job is active, add in an on click listener to open the item detail
		if (selectedJob.isStarted()) {
			search.setBackgroundResource(R.drawable.sx_rounded_rect);
			itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) { 	
					
					Bundle bundle = new Bundle();
					// pos indexes searchResult because that is the adapter's list, so a tap on a
					// filtered row opens the matching item.
					bundle.putInt("Id", searchResult.get(pos).get_id());
					
					mainActivity.loadFragment(null, MainActivity.MenuDestination.ITEMDETAIL, bundle);
									
				}
			});	
			
			checkAll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Applies to every item in the job, not just the filtered rows. Unticking sets
					// the processed quantity to null rather than zero.
					for (SxProcessItem item : fullItemList)
					{
						// Sets the is processed property of all items the state of the checkall is
						item.setProcessed(checkAll.isChecked());
						// Sets the qty to the state of the checkall as well, null if checkall is unchecked or qtyrequired if 
						// checkall is checked
						item.setQtyProcessed(checkAll.isChecked() ? item.getQtyRequired() : null);
						item.setMode("M");
					}
							
					// Refresh the adapter to update the list view		
					if (itemAdapter != null) {
						itemAdapter.notifyDataSetChanged();
					}					
					
				}
			});
		}
		else {
			markAllLayout.setVisibility(View.GONE);
			search.setBackgroundResource(R.drawable.sx_rounded_rect_disabled);
		}
		
		// The system option can only hide the mark-all row, never show one already hidden.
		if (markAllLayout.getVisibility() != View.GONE) {
			
			if (!SxOpt.getSystemOptionBoolValue("THG01-EnableTickAllItems")) {			
				markAllLayout.setVisibility(View.GONE);
			}
		}

		// Keep the soft keyboard hidden when the screen opens
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		return itemListView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mainActivity = (MainActivity)activity; 
	}
	
	@Override
	public void onResume() {    
	    super.onResume();
	    CheckAllMarkedItems();
	}
	
	// Checks if all the items are marked as processed
	// If all items are marked then the all tick should also be checked
	// Otherwise uncheck it
	public static void CheckAllMarkedItems() {
		for (SxProcessItem item : fullItemList) {
			if (!item.isProcessed()) {
				checkAll.setChecked(false);
				return;
			}
		}
		checkAll.setChecked(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Refresh();
	}
	
	public void Refresh(){
		if (itemAdapter != null) {
			itemAdapter.notifyDataSetChanged();
		}
		CheckAllMarkedItems();
	}
	
	public static ArrayList<SxProcessItem> getCurrentListofItems() { return (searchResult); }
}
