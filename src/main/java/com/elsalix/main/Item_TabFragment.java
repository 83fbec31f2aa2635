/*
 * Builds a swipeable pager with one tab per item of the current session job, each showing the
 * item-detail fragment, and opens on the tab whose item id came in the "Id" argument. Activity
 * results are passed down to the child detail fragments. NFC and barcode events go through
 * processScanCode: for a missing or low service version the matching item is marked processed and
 * the pager jumps to its tab. Otherwise, for some task types, the code is handed to the detail
 * fragment on the current tab.
 */
package com.elsalix.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvemex.SxDialog;
import com.galvemex.SxSession;
import com.galvemex.adapters.SxTabPagerAdapter;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.dataobjects.SxTabItem;
import com.galvemex.interfaces.SxNfcListener;
import com.galvemex.interfaces.SxScanListener;

import java.util.ArrayList;
import java.util.List;

public class Item_TabFragment extends Fragment implements SxScanListener, SxNfcListener 
{
	private View itemTabStrip;
	private ViewPager pager;
	private ArrayList<SxTabItem> itemList;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		itemTabStrip = inflater.inflate(R.layout.tab_strip, container, false);
		
		SxJob selectedJob = Session.getCurrentJob();
		
		itemList = new ArrayList<SxTabItem>();
		// Tab n holds item n, and its internal tab id is the item's id; later code relies on that
		// pairing to map pager positions to items and back.
		int currentPos = 0;
		for (SxProcessItem item : selectedJob.getItems()) {
			
			SxTabItem itemTab = new SxTabItem( item.getDescription(), currentPos, "com.elsalix.main.ItemDetailFragment");
			itemTab.setInternalTabId(item.get_id());
			itemList.add(itemTab);
			currentPos++;
		}
		
		pager = (ViewPager)itemTabStrip.findViewById(R.id.pager);
		
		if (pager.getAdapter()==null){
			
			SxTabPagerAdapter tabPager = new SxTabPagerAdapter(getChildFragmentManager(),
					itemList);
			
			pager.setAdapter(new SxTabPagerAdapter(getChildFragmentManager(),
					itemList));
			
			// Maps the item id passed in the "Id" argument to its page index, so this fragment
			// must be created with arguments that hold "Id".
			pager.setCurrentItem(tabPager.getPageIndexOfTab(this.getArguments().getInt("Id")));
		}

		Session.currentFragment = this;
		
		return itemTabStrip;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
				
		// When the session has a current item, only the child whose item is that same object
		// (reference comparison) gets the result, and the session's current item is then cleared.
		// With no current item, every child gets it.
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		
		if (fragments != null)
		{
		
			for (Fragment fragment : fragments)
			{
				if (fragment != null)
				{
					if (Session.getCurrentItem() != null)
					{
						ItemDetailFragment iDetail = (ItemDetailFragment)fragment;
						if (iDetail.getCurrentItem() == Session.getCurrentItem())
						{
							iDetail.onActivityResult(requestCode, resultCode, data);
							Session.setCurrentItem(null);
							break;
						}
					}
					else
						fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	@Override
	public void NfcTagScanned(String tagCode) {
		processScanCode(tagCode, false);		
	}
	
	@Override
	public void BarcodeScanned(String result) {
		processScanCode(result, true);		
	}
	
	private void processScanCode(String code, boolean isBarcode) {
		// Don't process if dialogs are showing.
		if (SxDialog.isDialogShowing() != null) {
			return;
		}
		
		// The version string has its dots removed, is read as an integer and compared with 4361; a
		// null version takes this branch as well.
		if ((SxSession.wsVersion == null) || (Integer.parseInt(SxSession.wsVersion.replace(".","")) < 4361)) {
			boolean foundItem = false;
			
			// Check if the handled code belongs to any of the items processed by this job.
			for (SxProcessItem item : Session.getCurrentJob().getItems()) {
				// NFC codes are matched against RFID tags and scans against barcodes, ignoring
				// case; only the first matching item is handled.
				if (   (!isBarcode && item.getRfId().equalsIgnoreCase(code))
					|| ( isBarcode && item.getBarCode().equalsIgnoreCase(code))) {
					foundItem = true;
					item.setProcessed(true);
					item.setQtyProcessed(item.getQtyRequired());
					item.setMode("M");
					SxDialog.displayToastMessage(item.getStockNo() + " - " +
							item.getDescription());
					
					// count walks itemList to find the pager position whose tab id equals the item
					// id. The results are then passed down as in onActivityResult.
					int count = 0;
					for (SxTabItem tabItem : itemList) {
						if (tabItem.getInternalTabId() == item.get_id()) {
							pager.setCurrentItem(count);
							pager.getAdapter().notifyDataSetChanged();
							onActivityResult(0, 0, null);
							break;
						}
						count++;
					}
					break;
				}
			}
			
			// If code does not belong to any of the processing items, inform the user.
			if (!foundItem) {
				// Reached only when no item of the job matched the code.
				SxDialog.showErrorAlert("This " + (isBarcode ? "barcode " : "RFID tag ") + "does not belong to any item on this job.");
			}

			return;
		}
					
		// Only proceed for task types 5, 7 and 20.
		if ((Session.getCurrentJob().getTaskTypeId() != 5) && (Session.getCurrentJob().getTaskTypeId() != 7) && (Session.getCurrentJob().getTaskTypeId() != 20)) {
			return;
		}
	
		// Holds the item id of the tab at the pager's current position; it stays 0 if no tab
		// matches that position.
		int currentTabId = 0;
		
		// Get the ID of the current stock item.
		int count = 0;
		for (SxTabItem tabItem : itemList) {
			if (count == pager.getCurrentItem()) {
				currentTabId = tabItem.getInternalTabId ();
				break;
			}
			count++;
		}
		
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		
		if (fragments == null) {
			return;
		}
		
		// Hands the code to the child fragment whose item is on the current tab, along with
		// whether it came from a barcode.
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				if (((ItemDetailFragment) fragment).getCurrentItem().get_id() == currentTabId) {
					((ItemDetailFragment)fragment).updateStockNo(code, isBarcode);
					break;
				}
			}
		}
	}
}
