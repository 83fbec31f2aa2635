/*
 * Inflates a list screen and binds the current session job's items to an adapter, but only when
 * the job has at least one item. The host activity is kept from onAttach, and any activity result
 * leads to Refresh, which redraws the list through the shared adapter. The soft keyboard is kept
 * hidden when the screen opens.
 */
package com.elsalix.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.elsalix.adapters.ItemListROAdapter;

import java.util.ArrayList;

public class ItemListROFragment extends Fragment {

	private View itemListView;
	/**
	 * Static, so it is shared by every instance of this fragment and outlives the view; Refresh
	 * checks it for null before using it.
	 */
	private static ItemListROAdapter itemAdapter;
	private ListView itemList;
	private MainActivity mainActivity;
	private static ArrayList<SxProcessItem> fullItemList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		itemListView = inflater.inflate(R.layout.item_list_ro, container, false);
		itemList = (ListView)itemListView.findViewById(R.id.lstItemListRO_List);
		
		SxJob selectedJob = Session.getCurrentJob();
		fullItemList = new ArrayList<SxProcessItem>();
		// The adapter is given the job's own item list, so changes made to those items show up on
		// the next redraw.
		fullItemList = selectedJob.getItems();
		
		// With no items no adapter is built, and the static itemAdapter is left as it was.
		if (fullItemList.size() > 0) {
		
			// Initialise adapter and set the populated data to the list
			itemAdapter = new ItemListROAdapter(this.getActivity(), R.layout.item_list_ro_row_template, fullItemList);
			itemList.setAdapter(itemAdapter);		
				
		}

		// Keep the soft keyboard hidden when the screen opens
		getActivity().getWindow().setSoftInputMode(  
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		return itemListView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		mainActivity = (MainActivity)activity; 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Refresh();
	}
	
	public void Refresh() {
		// A job with no items has no adapter, so there is nothing to redraw.
		if (itemAdapter != null)
			itemAdapter.notifyDataSetChanged();
	}
}
