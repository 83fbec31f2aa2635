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

/* Adapter for job list view item details */
public class JobListAdapter extends ArrayAdapter<SxJob> 
{
	private Context context; 
    private int layoutResourceId;    
    private ArrayList<SxJob> jobs = null;
    
    public JobListAdapter(Context context, int layoutResourceId, ArrayList<SxJob> Joblist) {
        super(context, layoutResourceId, Joblist);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.jobs = Joblist;        
    }
    
    @SuppressLint("SimpleDateFormat")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DataHolder holder;
        
        if(row == null)
        {
            // The context must be an Activity or this cast throws.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            // Get required resources, if tablet, also get the site and postcode resources
            holder = new DataHolder();
            holder.description = (TextView)row.findViewById(R.id.lblJobList_JobDescription);
            holder.companyName = (TextView)row.findViewById(R.id.lblJobList_CompanyName);
            holder.date = (TextView)row.findViewById(R.id.lblJobList_JobDate);
            holder.time = (TextView)row.findViewById(R.id.lblJobList_JobTime);
            
            holder.deliveryArrow = (ImageView)row.findViewById(R.id.imgJobList_OutgoingArrow);
            holder.collectionArrow = (ImageView)row.findViewById(R.id.imgJobList_IncomingArrow);
            holder.unsynchedIcon = (ImageView)row.findViewById(R.id.imgJobList_UnsynchedPhotos);
            holder.rowBackground = (LinearLayout)row.findViewById(R.id.llyJobList_Row);
            holder.lorryIcon = (ImageView)row.findViewById(R.id.imgJobList_Lorry);
            
            // Site and postcode are looked up only on larger devices. On small devices they stay
            // null, so every later use sits behind the same check.
            if (SxDevice.IsNotSmall()) {
            	holder.site = (TextView)row.findViewById(R.id.lblJobList_Site);
                holder.postcode = (TextView)row.findViewById(R.id.lblJobList_Postcode);
            }
            
            row.setTag(holder);
        }
        else
        {
        	holder = (DataHolder)row.getTag();
        }
        
        // Now update the UI based on job details
        SxJob curJob = jobs.get(position);
        // The task type id is kept once here; it drives the arrow visibility and goes into the
        // description tag.
        final int sxJobType = curJob.getTaskTypeId();

        // If it's a vehicle defect, then don't display the row description
        if (curJob.getTaskType() != Sx.JobType.VEH_DEFECT) {
        	// Visibility and icon are set in both branches so a recycled vehicle defect row does
        	// not leave its description hidden.
        	holder.description.setVisibility(View.VISIBLE);
        	holder.description.setText(curJob.getDescription());
        	holder.lorryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.joblist_lorry));
        } else {
        	holder.description.setVisibility(View.GONE);
        	holder.lorryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.veh_defect));
        }
        
        holder.companyName.setText(curJob.getCompanyName());

        if (SxDevice.IsNotSmall()) {
        	if (curJob.getTaskType() == Sx.JobType.VEHICLE_CHECK) {
        		// For vehicle checks, display the vehicle reg no instead of the address name
        		holder.site.setText(curJob.getVehicleRegNo());
        	} else {
        		holder.site.setText(curJob.getAdrName());
        	}
        	holder.postcode.setText(curJob.getAdrPostCode());
        }
        
        // Convert date/time field to a readable format
        String dateFromDatabase = curJob.getReqDate();
        if(!Sx.IsNullorEmpty(dateFromDatabase)) {
        	// The pattern reads year, then day, then month. Text that fails to parse leaves
        	// jobDate null and the date shows as a blank.
        	SimpleDateFormat postgresFormat = new SimpleDateFormat("yyyyddMM HH:mm:ss");
        	Date jobDate = null;
			try {
				jobDate = postgresFormat.parse(dateFromDatabase);
			} catch (ParseException e) { }
        	SimpleDateFormat desiredFormat = new SimpleDateFormat("dd-MMM");        	
        	holder.date.setText(jobDate != null ? desiredFormat.format(jobDate) : " ");
        }
        else
        {
        	holder.date.setText(" ");
        }
        
        // Check for any un-synced images for this job (e.g. that haven't been uploaded to the db yet)
        holder.unsynchedIcon.setVisibility(View.INVISIBLE);
        if (curJob.getImages() != null) {
	        for (SxImage img : curJob.getImages()) {
	        	if (img.getMode().equals("A") && img.getFileTypeId() == 2 && img.getMbfID() == null) {
        			holder.unsynchedIcon.setVisibility(View.VISIBLE);
        			break;
	        	}
	        }
        }
        
        holder.time.setText(curJob.getReqTime());
        holder.deliveryArrow.setVisibility(View.VISIBLE);
        holder.collectionArrow.setVisibility(View.VISIBLE);
        
        // Set the colour on the lorry image
        int colour = Session.getJobLorryColourId(curJob);

		// The description background must be a GradientDrawable or this cast throws. The colour is
		// set even when the description is GONE, on the row's own drawable.
		GradientDrawable bgShape = (GradientDrawable)holder.description.getBackground().mutate();
		bgShape.setColor(colour);
		
		// Set whether or not to display incoming arrow
		holder.collectionArrow.setVisibility(Session.getJobIncomingArrowVisibility(sxJobType));
		
		// Set whether or not to display outgoing arrow
		holder.deliveryArrow.setVisibility(Session.getJobOutgoingArrowVisibility(sxJobType));
        // Other code can read the MBW id and task type id, in that order, from the description
        // tag.
        holder.description.setTag(new int[]{curJob.getSyrinxMbwId(), sxJobType});
        
        // A complete job takes priority over a started one. Completed rows show "Done" and an
        // empty time in place of the date and time. Every branch sets the background so recycled
        // rows reset.
        if (curJob.getIsJobComplete()) {
        	holder.rowBackground.setBackgroundColor(context.getResources().getColor(com.galvemex.R.color.lightGrey));
        	holder.date.setText("Done");
        	holder.time.setText("");
        } else if (curJob.isStarted()) {
        	holder.rowBackground.setBackgroundColor(context.getResources().getColor(com.galvemex.R.color.lightGreen));
        } else {
        	holder.rowBackground.setBackgroundColor(context.getResources().getColor(com.galvemex.R.color.white));
        }

        return row;
    }
    
    /* Place in the holder class instead of calling findviewbyid for each row to boost efficiency */
    static class DataHolder
    {    	
        TextView description;
        TextView companyName;
        TextView site;
        TextView postcode;
        TextView date;
        TextView time;
        ImageView deliveryArrow;
        ImageView collectionArrow;
        ImageView unsynchedIcon;
        ImageView lorryIcon;
        LinearLayout rowBackground;
    }
}
