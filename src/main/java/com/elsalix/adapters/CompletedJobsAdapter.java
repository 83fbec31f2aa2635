/*
 * Binds each completed job to a recycled list row, filling description, company, site or vehicle
 * registration, postcode and icons from the job, with colours and arrow visibility taken from
 * Session. getView inflates a row only when no recycled view is passed, and caches its child views
 * in a DataHolder stored as the row's tag so later calls skip the lookups. Every row ends with a
 * light grey background, the text Done and an empty time.
 */
package com.elsalix.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvemex.Sx;
import com.galvemex.SxDevice;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.elsalix.main.R;
import com.elsalix.main.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CompletedJobsAdapter extends ArrayAdapter<SxJob> {

	private Context context;
	private int layoutResourceId;
	private ArrayList<SxJob> jobs = null;

	public CompletedJobsAdapter(Context context, int layoutResourceId, ArrayList<SxJob> jobs) {
		super(context, layoutResourceId, jobs);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.jobs = jobs;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		DataHolder holder;

		// A null convertView means there is no row to reuse; the context must be an Activity,
		// because its layout inflater is reached through a cast.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new DataHolder();
			holder.description = (TextView) row.findViewById(R.id.lblJobList_JobDescription);
			holder.companyName = (TextView) row.findViewById(R.id.lblJobList_CompanyName);
			holder.date = (TextView) row.findViewById(R.id.lblJobList_JobDate);
			holder.time = (TextView) row.findViewById(R.id.lblJobList_JobTime);
			holder.deliveryArrow = (ImageView) row.findViewById(R.id.imgJobList_OutgoingArrow);
			holder.collectionArrow = (ImageView) row.findViewById(R.id.imgJobList_IncomingArrow);
			holder.unsynchedIcon = (ImageView) row.findViewById(R.id.imgJobList_UnsynchedPhotos);
			holder.rowBackground = (LinearLayout) row.findViewById(R.id.llyJobList_Row);
			holder.lorryIcon = (ImageView) row.findViewById(R.id.imgJobList_Lorry);
			//if not small
			if (SxDevice.IsNotSmall()) {
				holder.site = (TextView) row.findViewById(R.id.lblJobList_Site);
				holder.postcode = (TextView) row.findViewById(R.id.lblJobList_Postcode);
			}
			row.setTag(holder);
		} else {
			holder = (DataHolder) row.getTag();
		}

		SxJob Job = jobs.get(position);

		int currentTaskTypeId = Job.getTaskTypeId();

		// Vehicle defect jobs hide the description and show the defect icon, while every other
		// task type shows its description with the lorry icon; both branches set the icon so a
		// recycled row never keeps the other one.
		if (Job.getTaskType() != Sx.JobType.VEH_DEFECT) {
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(Job.getDescription());
			holder.lorryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.joblist_lorry));
		} else {
			holder.description.setVisibility(View.GONE);
			holder.lorryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.veh_defect));
		}
		holder.companyName.setText(Job.getCompanyName());

		if (SxDevice.IsNotSmall()) {
			if (Job.getTaskType() == Sx.JobType.VEHICLE_CHECK)
				holder.site.setText(Job.getVehicleRegNo());
			else
				holder.site.setText(Job.getAdrName());
			holder.postcode.setText(Job.getAdrPostCode());
		}

		String reqDate = Job.getReqDate();
		if (!Sx.IsNullorEmpty(reqDate)) {
			// The stored string is read as year, then day, then month; a string that fails to
			// parse leaves dateInfo null and shows a single space instead of throwing.
			SimpleDateFormat dfCSharp = new SimpleDateFormat("yyyyddMM HH:mm:ss");
			Date dateInfo = null;
			try {
				dateInfo = dfCSharp.parse(reqDate);
			} catch (ParseException e) {

			}
			SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MMM");
			holder.date.setText(dateInfo != null ? displayFormat.format(dateInfo) : " ");
		} else {
			holder.date.setText(" ");
		}
		// Display the unsynchedIcon if we have any images with mode = A and
		// fileTypeID = 2 and mbfid = null
		holder.unsynchedIcon.setVisibility(View.INVISIBLE);

		// The icon is hidden first so a recycled row never keeps it from another job; a null image
		// list leaves it hidden.
		if (Job.getCompletedImages() != null) {

			boolean showUnsynchedIcon = false;
			for (SxImage image : Job.getCompletedImages()) {
				if (image.getMode().equals("A") && image.getFileTypeId() == 2 && image.getMbfID() == null) {
					showUnsynchedIcon = true;
					break;
				}
			}
			if (showUnsynchedIcon)
				holder.unsynchedIcon.setVisibility(View.VISIBLE);
		}

		holder.time.setText(Job.getReqTime());

		holder.deliveryArrow.setVisibility(View.VISIBLE);
		holder.collectionArrow.setVisibility(View.VISIBLE);

		// mutate() gives this row its own drawable state, so the colour set next does not recolour
		// other rows sharing the background; the cast requires the description background to be a
		// GradientDrawable.
		GradientDrawable bgShape = (GradientDrawable) holder.description.getBackground().mutate();

		bgShape.setColor(Session.getJobLorryColourId(Job));//colour of the description background depends on the job

		// The final arrow visibility comes from Session for this task type id, overriding the
		// VISIBLE set above.
		holder.collectionArrow.setVisibility(Session.getJobIncomingArrowVisibility(currentTaskTypeId));

		holder.deliveryArrow.setVisibility(Session.getJobOutgoingArrowVisibility(currentTaskTypeId));

		// The description view's tag carries the job id and task type id as a two-element array.
		holder.description.setTag(new int[] {Job.getSyrinxMbwId(), currentTaskTypeId});
		holder.rowBackground.setBackgroundColor(context.getResources().getColor(com.galvemex.R.color.lightGrey));//Used to set background for completed jobs

		// These replace the date and time set above, so a completed row always shows Done and a
		// blank time.
		holder.date.setText("Done");
		holder.time.setText("");
		return row;
	}

	static class DataHolder {

		TextView description, site, postcode, companyName, date, time;
		ImageView deliveryArrow, collectionArrow, unsynchedIcon, lorryIcon;
		LinearLayout rowBackground;
	}
}
