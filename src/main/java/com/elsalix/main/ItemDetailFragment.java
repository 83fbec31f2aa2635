package com.elsalix.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvemex.SxDialog;
import com.galvemex.SxOpt;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxDataObjectModes;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.fragments.SxPhotoListFragment;
import com.elsalix.adapters.ItemListAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * One item of the current job, a page of Item_TabFragment (argument "Id" = the item's id). Every
 * change is written to the item at once and marks it "M"; the job file is rewritten on pause. The
 * page is read-only for view-only ("X") or completed jobs. Photos use an embedded photo list,
 * whose new images carry this item's doc ids.
 */
public class ItemDetailFragment extends Fragment
{
	/** The request code the photo list uses for the camera/gallery pick. */
	private static final int REQUEST_IMAGE = 15;

	private SxProcessItem currentItem;
	private View itemDetailView;
	private EditText stockNo, qtyProcessed, qtyDamaged, qtyLost, meterReading, notes;
	private CheckBox processed;
	private Spinner status;
	private ArrayList<Integer> statusIds;
	private ArrayList<String> statusNames;
	private int statusPos;
	private boolean readOnly;
	/** Set while the views are filled from the item, so the text watchers ignore it. */
	private boolean binding;
	private boolean changed;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		itemDetailView = inflater.inflate(R.layout.item_detail, container, false);

		SxJob job = Session.getCurrentJob();
		SxProcessItem item = getCurrentItem();
		readOnly = SxDataObjectModes.DUMMY.equals(job.getMode()) || job.getIsJobComplete();

		((TextView) itemDetailView.findViewById(R.id.lblItemDetail_Description)).setText(item.getDescription());
		((TextView) itemDetailView.findViewById(R.id.lblItemDetail_SerialNo)).setText("Serial No: " + item.getSerialNo());
		((TextView) itemDetailView.findViewById(R.id.lblItemDetail_QtyRequired)).setText("Required: " + ItemListAdapter.fmt(item.getQtyRequired()));

		stockNo = (EditText) itemDetailView.findViewById(R.id.txtItemDetail_StockNo);
		processed = (CheckBox) itemDetailView.findViewById(R.id.chkItemDetail_Processed);
		qtyProcessed = (EditText) itemDetailView.findViewById(R.id.txtItemDetail_QtyProcessed);
		qtyDamaged = (EditText) itemDetailView.findViewById(R.id.txtItemDetail_QtyDamaged);
		qtyLost = (EditText) itemDetailView.findViewById(R.id.txtItemDetail_QtyLost);
		meterReading = (EditText) itemDetailView.findViewById(R.id.txtItemDetail_MeterReading);
		status = (Spinner) itemDetailView.findViewById(R.id.cboItemDetail_Status);
		notes = (EditText) itemDetailView.findViewById(R.id.txtItemDetail_Notes);

		// The stock no is entered on task types 5 and 7, where it may be required.
		boolean stockNoEntry = job.getTaskTypeId() == 5 || job.getTaskTypeId() == 7;
		if (stockNoEntry && SxOpt.getSystemOptionBoolValue("THG01-ValidateStockNoEntered"))
			stockNo.setHint("Stock No (required when processed)");

		if (item.isHasMeter())
		{
			meterReading.setVisibility(View.VISIBLE);
			if (SxOpt.getSystemOptionBoolValue("THG01-MustEnterItemMeterRdg"))
				meterReading.setHint("Meter reading (required)");
		}

		// Statuses come from the "Mobile Item Status: <type>" options, with a blank first entry.
		statusIds = new ArrayList<Integer>();
		statusNames = new ArrayList<String>();
		statusIds.add(0);
		statusNames.add(" ");
		for (Map.Entry<Integer, String> kvp : Session.getItemStatusValues(item.getTaskTypeId()).entrySet())
		{
			statusIds.add(kvp.getKey());
			statusNames.add(kvp.getValue());
		}
		if (statusIds.size() > 1)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, statusNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			status.setAdapter(adapter);
		}
		else
		{
			status.setVisibility(View.GONE);
			itemDetailView.findViewById(R.id.lblItemDetail_StatusHeader).setVisibility(View.GONE);
		}

		bind();

		if (readOnly)
		{
			for (View v : new View[] {stockNo, processed, qtyProcessed, qtyDamaged, qtyLost, meterReading, status, notes})
				v.setEnabled(false);
		}
		else
		{
			stockNo.setEnabled(stockNoEntry);
			for (EditText field : new EditText[] {stockNo, qtyProcessed, qtyDamaged, qtyLost, meterReading, notes})
				field.addTextChangedListener(new FieldWatcher(field));

			// As on the item list: ticking fills the processed quantity, unticking clears it.
			processed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (binding)
						return;
					currentItem.setProcessed(isChecked);
					currentItem.setQtyProcessed(isChecked ? currentItem.getQtyRequired() : null);
					markAmended();
					bind();
				}
			});

			status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// The spinner also reports the selection bind() made; only a user's choice counts.
					if (position == statusPos)
						return;
					statusPos = position;
					currentItem.setItemStatus(statusIds.get(position));
					currentItem.setStatus(position == 0 ? "" : statusNames.get(position));
					markAmended();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		}

		// The photo list of the job; a photo taken here is tagged with this item.
		Bundle photoArgs = new Bundle();
		photoArgs.putBoolean("ViewOnly", readOnly);
		SxPhotoListFragment photos = new SxPhotoListFragment();
		photos.setArguments(photoArgs);
		getChildFragmentManager().beginTransaction().replace(R.id.flyItemDetail_Photos, photos).commit();

		return itemDetailView;
	}

	public SxProcessItem getCurrentItem()
	{
		if (currentItem == null)
			currentItem = Session.getJobItem(getArguments().getInt("Id"));
		return currentItem;
	}

	/**
	 * Sets the item's stock no from a scan (task types 5, 7 and 20, see Item_TabFragment).
	 */
	public void updateStockNo(String code, boolean isBarcode)
	{
		if (readOnly)
			return;
		getCurrentItem().setStockNo(code);
		markAmended();
		if (itemDetailView != null)
			bind();
		SxDialog.displayToastMessage((isBarcode ? "Barcode" : "RFID tag") + " scanned - Stock No set to " + code);
	}

	/**
	 * The photo list's picker is started through this fragment. Marking this item as the session's
	 * current item makes Item_TabFragment route the result to this page.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		Session.setCurrentItem(getCurrentItem());
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_IMAGE)
		{
			Fragment photos = getChildFragmentManager().findFragmentById(R.id.flyItemDetail_Photos);
			if (photos != null)
			{
				// The photo list stamps the new image with this item's doc ids.
				SxSession.currentUploadingProcItem = getCurrentItem();
				photos.onActivityResult(requestCode, resultCode, data);
				SxSession.currentUploadingProcItem = null;
			}
		}

		// Other results (e.g. a scan on the item tabs) only redraw the item.
		if (itemDetailView != null)
			bind();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (changed)
		{
			Session.createJsonFile(null);
			changed = false;
		}
	}

	private void markAmended()
	{
		currentItem.setMode(SxDataObjectModes.AMEND);
		changed = true;
	}

	private void bind()
	{
		binding = true;
		stockNo.setText(currentItem.getStockNo());
		processed.setChecked(currentItem.isProcessed());
		qtyProcessed.setText(ItemListAdapter.fmt(currentItem.getQtyProcessed()));
		qtyDamaged.setText(ItemListAdapter.fmt(currentItem.getQtyDamaged()));
		qtyLost.setText(ItemListAdapter.fmt(currentItem.getQtyLost()));
		meterReading.setText(currentItem.getMeterReading());
		notes.setText(currentItem.getNoteData());
		statusPos = Math.max(statusIds.indexOf(currentItem.getItemStatus()), 0);
		if (status.getAdapter() != null)
			status.setSelection(statusPos);
		binding = false;
	}

	private static Double toDouble(String text)
	{
		try
		{
			return text.trim().length() == 0 ? null : Double.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private class FieldWatcher implements TextWatcher
	{
		private EditText field;

		FieldWatcher(EditText field)
		{
			this.field = field;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (binding)
				return;

			String text = s.toString();
			if (field == stockNo)
				currentItem.setStockNo(text);
			else if (field == qtyProcessed)
				currentItem.setQtyProcessed(toDouble(text));
			else if (field == qtyDamaged)
				currentItem.setQtyDamaged(toDouble(text));
			else if (field == qtyLost)
				currentItem.setQtyLost(toDouble(text));
			else if (field == meterReading)
				currentItem.setMeterReading(text);
			else
				currentItem.setNoteData(text);
			markAmended();
		}
	}
}
