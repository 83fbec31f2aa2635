/*
 * Shows the session's current job in a detail screen and drives its start and en-route state
 * changes. onCreateView looks up every view, marks the job acknowledged, attaches click handlers
 * and fills the labels, then acts on the "StartJob" and "ViewOnly" arguments. Starting a vehicle
 * check job chains a reg number prompt and an odometer prompt, whose answers come back through
 * TextPromptOkPressed before MarkAsStarted runs. Alert and prompt callbacks tell requests apart by
 * the string id given when each dialog was shown. After a successful start, reset or en-route
 * change the host MainActivity rebuilds the summary with a result flag, so mainActivity must
 * already be set by onAttach.
 */
package com.elsalix.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvemex.Sx;
import com.galvemex.SxDevice;
import com.galvemex.SxDialog;
import com.galvemex.SxFormat;
import com.galvemex.SxJobHelper;
import com.galvemex.SxOpt;
import com.galvemex.dataobjects.SxAddress;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.interfaces.SxDialogListener;
import com.galvemex.interfaces.SxListPromptListener;
import com.galvemex.interfaces.SxServiceListener;
import com.galvemex.interfaces.SxTextPromptListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the service, dialog, text prompt and list prompt listener interfaces so that
 * SxDialog, SxJobHelper and the nav manager can call this fragment back; each callback branches on
 * the alert id it receives.
 */
public class JobSummaryFragment extends Fragment implements SxServiceListener, SxDialogListener, SxTextPromptListener, SxListPromptListener {

	/**
	 * Assigned in onAttach; onCreateView, MarkAsStarted and MarkAsEnroute all call
	 * reloadJobSummaryForJob on it.
	 */
	private MainActivity mainActivity;
	
	/**
	 * Lets the anonymous click listeners pass this fragment as a callback target to SxDialog and
	 * the nav manager; it is assigned in onCreateView before AttachListeners runs.
	 */
	private JobSummaryFragment mThis;
	private View jobDetailView;
	private TextView jobType, docNo, orderNo, companyName, raisedByDate, jobNotes;
	private TextView contactHeader, contactName, contactPhone, adrDirections;
	private TextView adrLine1, adrLine2, adrLine3, adrPostCode, adrTown, adrCounty, addressHeader;
	private Button enroute, startjob; 
	private ImageView viewMap, viewDocs;
	private FrameLayout itemLayout;
	private View contactSeperator, addressSeperator;

	private TextView propHeader,prop1Caption, prop1Value, prop2Caption, prop2Value;
	private View propSeperator;
	/**
	 * Read from Session.getCurrentJob once per view creation; every handler below reads and
	 * updates this same object.
	 */
	private SxJob selectedJob;

    /**
     * Starts true and is set false once a matching reg number is entered, so that a later StartJob
     * skips the reg prompt and goes straight to the odometer step.
     */
    private boolean vehRegPrompt = true;


	@Override
	public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		jobDetailView = inflater.inflate(R.layout.job_detail, container, false);

		// Must be fetched before the colour call below, which takes the job as its argument.
		selectedJob = Session.getCurrentJob();
		
		//Link up our UI elements
		jobType = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_JobType);
        jobType.setTextColor(Session.getJobTextColourId(selectedJob));
		docNo = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_DocNo);
		orderNo = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_OrderNo);

		raisedByDate = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_RaisedByDate);

		jobNotes = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_Notes);
		companyName = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_CompanyName);

		adrLine1 = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_AddressLine1);
		adrLine2 = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_AddressLine2);
		adrLine3 = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_AddressLine3);
		adrTown = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_Town);
		adrCounty = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_County);
		adrPostCode = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_Postcode);
		adrDirections = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_Directions);
		
		contactHeader =(TextView)jobDetailView.findViewById(R.id.lblJobDetail_ContactHeader);
		contactSeperator = jobDetailView.findViewById(R.id.vieJobDetail_Line3);
		contactName = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_ContactName);
		contactPhone = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_ContactPhone);
		
		startjob = (Button)jobDetailView.findViewById(R.id.btnJobDetail_StartJob);
		enroute = (Button)jobDetailView.findViewById(R.id.btnJobDetail_EnRoute);
		
		viewMap = (ImageView)jobDetailView.findViewById(R.id.imgJobDetail_MapButton);
		viewDocs = (ImageView)jobDetailView.findViewById(R.id.imgJobDetail_DocButton);
		
		addressHeader = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_AddressHeader);
		addressSeperator = jobDetailView.findViewById(R.id.vieJobDetail_Line2);
		
		propHeader = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_PropertyHeader);
		propSeperator = jobDetailView.findViewById(R.id.vieJobDetail_Line4);
		prop1Caption = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_Prop1Caption);
		prop1Value = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_Prop1Value);
		prop2Caption = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_Prop2Caption);
		prop2Value = (TextView)jobDetailView.findViewById(R.id.lblJobDetail_Prop2Value);
		
		itemLayout = (FrameLayout)jobDetailView.findViewById(R.id.flyJobDetail_ItemList);

		// Has to be set before MarkAsAcknowledged and AttachListeners, because both pass mThis as
		// the listener.
		mThis = this;
		//Acknowledge the job
	    SxJobHelper.MarkAsAcknowledged(selectedJob, mThis, Session.mDb, Session.AppID);

	    //Attach listeners
	    AttachListeners();
	    
		//Populate the job properties
		PopulateJobFields();

		//Are we automatically starting the Job
		Bundle args = this.getArguments();
		// A null bundle skips both the auto-start and the view-only handling.
		if (args != null) {
			// A StartJob request on a job that is not yet started runs the normal start flow,
			// including its prompts; on a job that is already started the summary is reloaded with
			// JobStartedNoMsg instead of showing the reset alert that StartJob would raise.
			if (args.getBoolean("StartJob", false) == true) {
				if (selectedJob.isStarted() == false) {
					StartJob();
				} else {
					Bundle args1 = new Bundle();
					args1.putBoolean("JobStartedNoMsg", true);
					mainActivity.reloadJobSummaryForJob(selectedJob, args1);
				}
			}
		}
		
		//Are we only wanting to view the Job
		if(args != null) {
			if(args.getBoolean("ViewOnly")) {
			    startjob.setVisibility(View.GONE); //Hide buttons
			    enroute.setVisibility(View.GONE);
			}
		}
		
		//Create the items List
		if(SxOpt.getSystemOptionBoolValue("THG01-ShowIncItmOnJob")) {
			// The read-only item list is added only when the option is on and the job has at least
			// one item; with zero items, or with the option off, the header and its separator are
			// hidden so that no empty section shows.
			if (selectedJob.getItems().size() > 0) {
			    ItemListROFragment fragment = new ItemListROFragment();
			    // Uses the child fragment manager so that the item list is tied to this fragment
			    // rather than to the activity.
			    getChildFragmentManager().beginTransaction().replace(R.id.flyJobDetail_ItemList, fragment).commit();
			} else {
		    	TextView includedItemsText = (TextView) jobDetailView.findViewById(R.id.lblJobDetail_ItemListHeader);
		    	includedItemsText.setVisibility(View.GONE);
		    	View includedItemsSeperator = jobDetailView.findViewById(R.id.vieJobDetail_Line5);
		    	includedItemsSeperator.setVisibility(View.GONE);
			}
		} else {
	    	TextView includedItemsText = (TextView) jobDetailView.findViewById(R.id.lblJobDetail_ItemListHeader);
	    	includedItemsText.setVisibility(View.GONE);
	    	View includedItemsSeperator = jobDetailView.findViewById(R.id.vieJobDetail_Line5);
	    	includedItemsSeperator.setVisibility(View.GONE);
		}
		
		//Are we tracking when en-route
		if (SxOpt.getSystemOptionBoolValue("TrackWhenEnRoute") && (selectedJob.isStarted() == false ) && (selectedJob.getTaskType() != Sx.JobType.VEH_DEFECT)) {
			// Shown only when TrackWhenEnRoute is on, the job is not started and its task type is
			// not VEH_DEFECT.
			enroute.setVisibility(View.VISIBLE); //Show the button
		} else {
			enroute.setVisibility(View.GONE); //else hide the button and enlarge the start job button text
			// With only the start button left on screen, its text is enlarged to 26sp.
			startjob.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		}
		
        //Stop the keyboard automatically popping up
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		
		return jobDetailView;
	}
	
	/**
	 * Entry point for the start button and for auto-start. A started job gets a reset confirmation
	 * under the alert id ResetJob. A vehicle check job goes through the reg and odometer prompts.
	 * Any other job is refused while Session reports an outstanding Vosa job for its vehicle or a
	 * check that has not passed; otherwise it is marked started.
	 */
	public void StartJob() {		
	    //Already started, so warn the user before resetting it
	    if (selectedJob.isStarted()) {
	    	SxDialog.showAlert(getString(R.string.lib_Alert_ResetJobHeader), getString(R.string.lib_Alert_ResetJob), getString(R.string.lib_Alert_No), getString(R.string.lib_Alert_Yes), mThis, "ResetJob");
	    } else {
	    	if (selectedJob.getTaskType() == Sx.JobType.VEHICLE_CHECK) { //If this is a vehicle check job - enforce the reg no / odometer checks (if not done already)
                // The reg prompt appears only when the option is on, the job carries a reg number
                // and no match has been made yet; in every other case the flow moves to the
                // odometer step.
                if (SxOpt.getSystemOptionBoolValue("THG01-VehChkPromptRegNo") && !Sx.IsNullorEmpty(selectedJob.getVehicleRegNo()) && this.vehRegPrompt) {
                    SxDialog.showTextPrompt("Enter Vehicle Reg No", "Vehicle Reg No:", mThis, "RegNo");
                } else {
                    PromptForOdometer();
                }
	    	} else {
	    		//Perform some Vosa checks to make sure they are vehicle check compliant
		    	if (Session.doesVosaJobExistForVehicle(selectedJob.getVehicleSkiId())) {
		    		// An outstanding check job for the vehicle is reported before the pass state
		    		// of its last check is tested.
		    		SxDialog.showErrorAlert("You must complete the vehicle check prior to starting jobs");
		    	} else if (Session.isVehicleCheckPassed(selectedJob.getVehicleSkiId()) == false) {
		    		SxDialog.showErrorAlert("You must have a passed vehicle check prior to starting jobs");
		    	} else {
			    	this.MarkAsStarted(true);
		    	}
	    	}
	    }
	}
	
	/**
	 * Sets click handlers on the map, docs, start, en-route and phone views, so it must run after
	 * onCreateView has looked those views up.
	 */
	public void AttachListeners() {
		//Map Button OnClick Method - try to launch google maps and pass in the adr:
	    //adr latitude & longitude (if exists) else postcode (if exists) else the full address
		viewMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Are we using a navigation app - if so let the nav manager plan the trip.
				if (Session.navManager.isNavEnabled()) {
					// When a navigation app is enabled, trip planning is handed to the nav
					// manager, and this fragment, which implements the list prompt listener, is
					// passed as the callback target.
					Session.navManager.planTripForJob(selectedJob, mThis);
				} else {
                    String q;
					//Try long/lat or postcode
					if (Sx.IsNullorEmpty(selectedJob.getAdrLat()) == false && Sx.IsNullorEmpty(selectedJob.getAdrLong()) == false) {
                        // The query is chosen in this order: coordinates when both latitude and
                        // longitude are present, e.g. "51.5, -0.12"; otherwise a postcode longer
                        // than six characters, e.g. "AB12 3CD" with 8; otherwise the address
                        // lines, town, county and postcode joined with commas.
                        q = selectedJob.getAdrLat() + ", " + selectedJob.getAdrLong();
                    } else if (selectedJob.getAdrPostCode().equals("") == false && selectedJob.getAdrPostCode().length() > 6) {
                        q = selectedJob.getAdrPostCode();
                    } else { //Else stick the entire address together and let google maps find it
                        q = selectedJob.getAdrLine1() + ","
                                + selectedJob.getAdrLine2() + ","
                                + selectedJob.getAdrTown() + ","
                                + selectedJob.getAdrCounty() + ", "
                                + selectedJob.getAdrPostCode();
                    }

                    try {
                        // Uri.encode escapes the commas and spaces in the query. setClassName
                        // targets the Google Maps app directly, so if that app is missing,
                        // startActivity throws and the catch reports it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(q)));
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    } catch (Exception e) {
                        SxDialog.showErrorAlert("Could not start google maps.");
                    }
				}
			}
		});
		
		//Docs Button
        viewDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				//Navigate to the linked URL
				try {
					// A URL that no activity can open ends in the catch, and the error message
					// repeats the URL so the user can check it; PopulateJobFields hides this
					// button when the URL is empty.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedJob.getLinkedDocURL()));
					startActivity(intent);
				} catch (Exception e) {
					SxDialog.showErrorAlert("An error occured navigating to the URL : '" + selectedJob.getLinkedDocURL() + "' please check the URL is correct before trying again.");
				}
            }
        });
        
        //Start job button
        startjob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		StartJob();
            }
        });
        
        //EnRoute Button
        enroute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	//If en-route already - warn and ask if we are resetting, else set as enroute
            	if (selectedJob.isEnRoute()) {
            		SxDialog.showAlert(getString(R.string.lib_Alert_ResetEnRouteHeader), getString(R.string.lib_Alert_ResetEnRoute), getString(R.string.lib_Alert_No), getString(R.string.lib_Alert_Yes), mThis, "ResetEnRoute");
            	} else {
            		if (selectedJob.getTaskType() != Sx.JobType.VEHICLE_CHECK) {
            			if (Session.doesVosaJobExistForVehicle(selectedJob.getVehicleSkiId())) {
                    		SxDialog.showErrorAlert("You must complete the vehicle check prior to setting en-route status");
            			} else {
            				MarkAsEnroute(true);
            			}
            		} else {
               			MarkAsEnroute(true);
            		}
            	}
            }
        });

        //Contact Phone Button - If the device has telephony then set up a Dialer Intent
        contactPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials only on devices with telephony, the same test PopulateJobFields uses to
                // underline the number; ACTION_DIAL opens the dialer with the number filled in but
                // does not place the call.
                if (SxDevice.deviceHasTelephony()){
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + contactPhone.getText().toString()));
                    startActivity(callIntent);
                }
            }
        });        
	}

	/**
	 * Fills each label from selectedJob and sets it to GONE when Sx.IsNullorEmpty returns true for
	 * its source value. Each section header and separator is then hidden when every field under it
	 * is GONE. Those header checks read view visibility, so they must follow the field updates.
	 */
	private void PopulateJobFields() {
        // Set Job Type
        jobType.setText(selectedJob.getTypeTitle());
        //Set the job Doc No
        docNo.setText(selectedJob.getDocNo());

		//Set raised by and date/time if provided
		if (Sx.IsNullorEmpty(selectedJob.getRaisedDateTime())) {
			raisedByDate.setVisibility(View.GONE);
		} else {
            String RaisedDateString = "";
            // Parses the stored value with the pattern yyyyddMM hh:mm:ss and reformats it as
            // dd/MM/yyyy. If parsing fails, the stack trace is printed and the label shows nothing
            // after "on".
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyddMM hh:mm:ss", Locale.getDefault());
            // A lenient parser rolls out-of-range fields over into the next unit instead of
            // throwing.
            dateFormatter.setLenient(true);
            try {
                Date RaisedDate = dateFormatter.parse(selectedJob.getRaisedDateTime());
                RaisedDateString = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(RaisedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
		    raisedByDate.setText("Raised by: " + selectedJob.getRaisedBy() + " on " + RaisedDateString);
		}
		
		if (Sx.IsNullorEmpty(selectedJob.getCompanyName())) {
			companyName.setVisibility(View.GONE);
		} else {
			companyName.setText(selectedJob.getCompanyName());
		}

		//Set the orderno
		if (Sx.IsNullorEmpty(selectedJob.getOrderNo())) {
			orderNo.setVisibility(View.GONE);
		} else {
			orderNo.setText("Order No: " + selectedJob.getOrderNo());
		}
		
		//Set the job notes and linkify ready for clickable links if present
		if (Sx.IsNullorEmpty(selectedJob.getJobSummaryNotes())) {
			jobNotes.setVisibility(View.GONE);
		} else {
			jobNotes.setText(selectedJob.getJobSummaryNotes());
			// Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in
			// the notes clickable.
			Linkify.addLinks(jobNotes, Linkify.ALL); 
		}		
		
		//Set the address fields
		if (selectedJob.getTaskType() == Sx.JobType.VEHICLE_CHECK) {
			// For vehicle check jobs, the first address label shows the vehicle reg number instead
			// of an address line.
			if (Sx.IsNullorEmpty(selectedJob.getVehicleRegNo())) {
				adrLine1.setVisibility(View.GONE);
			} else {
				adrLine1.setText(selectedJob.getVehicleRegNo());
			}
		} else {
			if (Sx.IsNullorEmpty(selectedJob.getAdrLine1())) {
				adrLine1.setVisibility(View.GONE);
			} else {
				adrLine1.setText(selectedJob.getAdrLine1());
			}
		}
		//Set line 2
		if (Sx.IsNullorEmpty(selectedJob.getAdrLine2())) {
			adrLine2.setVisibility(View.GONE);
		} else {
			adrLine2.setText(selectedJob.getAdrLine2());
		}
		//Set line 3
		if (Sx.IsNullorEmpty(selectedJob.getAdrLine3())) {
			adrLine3.setVisibility(View.GONE);
		} else {
			adrLine3.setText(selectedJob.getAdrLine3());
		}
		//Set town
		if (Sx.IsNullorEmpty(selectedJob.getAdrTown())) {
			adrTown.setVisibility(View.GONE);
		} else {
			adrTown.setText(selectedJob.getAdrTown());
		}
		//Set post code
		if (Sx.IsNullorEmpty(selectedJob.getAdrPostCode())) {
			adrPostCode.setVisibility(View.GONE);
		} else {
			adrPostCode.setText(selectedJob.getAdrPostCode());
		}
		//Set county
		if (Sx.IsNullorEmpty(selectedJob.getAdrCounty())) {
			adrCounty.setVisibility(View.GONE);
		} else {
			adrCounty.setText(selectedJob.getAdrCounty());
		}

		//Set the Directions
		if (Sx.IsNullorEmpty(selectedJob.getAdrDirections())) {
			adrDirections.setVisibility(View.GONE);
		} else {
			adrDirections.setText(selectedJob.getAdrDirections());
		}

		//Set the contact fields
		if (Sx.IsNullorEmpty(selectedJob.getContactName())){
			contactName.setVisibility(View.GONE);
		} else {
			contactName.setText(selectedJob.getContactName());
		}

		//If contact phone exists, we underline it and parse it, so that the OnClick method can start the phone app with the number prepackaged
		if (Sx.IsNullorEmpty(selectedJob.getContactPhone())){
			contactPhone.setVisibility(View.GONE);
		} else {
			// The number is underlined only when the device can dial, so it looks tappable only
			// when the click handler will act.
			if (SxDevice.deviceHasTelephony()) {
				SpannableString contactPhoneContent = new SpannableString(selectedJob.getContactPhone());
				contactPhoneContent.setSpan(new UnderlineSpan(), 0, contactPhoneContent.length(), 0);
				contactPhone.setText(contactPhoneContent);
			} else {
				contactPhone.setText(selectedJob.getContactPhone());
			}
		}
		
		//Hide the contact header (and line) if no contact fields exist
		if (contactName.getVisibility() == View.GONE && contactPhone.getVisibility() == View.GONE) {
			// Reached only when both contact labels were set to GONE above.
			contactHeader.setVisibility(View.GONE);
			contactSeperator.setVisibility(View.GONE);
		}
		
		//Hide the address header (and line) and mapButton if no need for it (if no addr fields exist)
		if (companyName.getVisibility() == View.GONE 
				&& adrLine1.getVisibility() == View.GONE 
				&& adrLine2.getVisibility() == View.GONE 
				&& adrLine3.getVisibility() == View.GONE 
				&& adrPostCode.getVisibility() == View.GONE
				&& adrTown.getVisibility() == View.GONE
				&& adrCounty.getVisibility() == View.GONE
				&& adrDirections.getVisibility() == View.GONE)
		{
			// Reached only when the company name and all the address and direction labels are
			// GONE; the map button goes as well because nothing is left to search for.
			addressHeader.setVisibility(View.GONE);
			addressSeperator.setVisibility(View.GONE);
			viewMap.setVisibility(View.GONE);
		}
		else if (selectedJob.getTaskType() == Sx.JobType.VEHICLE_CHECK)
		{
		    	//If this is a vehicle check job then change the address header text and hide the map button
			addressHeader.setText("DETAILS");
			// Vehicle check jobs keep this section under the label DETAILS, since it holds the reg
			// number, but they never get a map button.
			viewMap.setVisibility(View.GONE);
		}
		
		//Hide the view docs button if there is no url linked
		if (Sx.IsNullorEmpty(selectedJob.getLinkedDocURL())){
			viewDocs.setVisibility(View.GONE);
		}
		
		//Set the labels for the 2 buttons
		if (selectedJob.isStarted() == true) {
			// A started job shows the reset label, which matches StartJob offering the reset alert
			// for started jobs.
			startjob.setText(Sx.getContext().getResources().getString(R.string.JobDetail_ResetJobButton));
		} else {
			startjob.setText(Sx.getContext().getResources().getString(R.string.JobDetail_StartJobButton));
		}
		if (selectedJob.isEnRoute() == true) {
			enroute.setText(Sx.getContext().getResources().getString(R.string.JobDetail_ResetEnrouteButton));
		} else {
			enroute.setText(Sx.getContext().getResources().getString(R.string.JobDetail_EnrouteButton));
		}
		
		//Show/hide the property table
		if (selectedJob.hasProperties() == false)
		{
			// A job without properties hides the header, the separator and both caption and value
			// pairs.
			propHeader.setVisibility(View.GONE);
			propSeperator.setVisibility(View.GONE);
			prop1Caption.setVisibility(View.GONE);
			prop1Value.setVisibility(View.GONE);
			prop2Caption.setVisibility(View.GONE);
			prop2Value.setVisibility(View.GONE);
		}
		else
		{
			//set any prop1
			if (Sx.IsNullorEmpty(selectedJob.getProp1Value()))
			{
				// Each pair is hidden when its value is empty, even if its caption is set.
				prop1Caption.setVisibility(View.GONE);
				prop1Value.setVisibility(View.GONE);
			}
			else
			{
				prop1Caption.setText(selectedJob.getProp1Caption());
				prop1Value.setText(selectedJob.getProp1Value());
			}
	
			//set any second prop
			if (Sx.IsNullorEmpty(selectedJob.getProp2Value()))
			{
				prop2Caption.setVisibility(View.GONE);
				prop2Value.setVisibility(View.GONE);
			}
			else
			{
				prop2Caption.setText(selectedJob.getProp2Caption());
				prop2Value.setText(selectedJob.getProp2Value());
			}
		}
	}
	
	/**
	 * Asks for the odometer under the id Odo only when the job has a last meter reading and the
	 * option is on; otherwise it starts the job directly. TextPromptOkPressed compares the entry
	 * against that last reading.
	 */
	private void PromptForOdometer() {
		//Prompt the user for the odometer
		if (selectedJob.getLastMeterReading() != null && SxOpt.getSystemOptionBoolValue("THG01-VehChkPromptOdometer")) {
			SxDialog.showTextPrompt("Enter Odometer", "Odometer Reading:", mThis, "Odo");
		} else {
			this.MarkAsStarted(true);
		}
		
	}

    /**
     * Passes this fragment as both listener arguments, along with the loading message, to
     * SxJobHelper.MarkAsStarted. When that call returns true, the loading dialog is closed and the
     * host reloads the summary with JobReset or JobStarted; when it returns false nothing further
     * happens here.
     */
    private void MarkAsStarted(boolean setAsStarted) {
        String loadingMsg;
    	if (setAsStarted) {
    		loadingMsg = getResources().getString(R.string.lib_Alert_StartingJob);
    	} else {
    		loadingMsg = getResources().getString(R.string.lib_Alert_ResettingJob);
    	}
        
        if (SxJobHelper.MarkAsStarted(selectedJob, mThis, mThis, Session.mDb, Session.AppID, setAsStarted, Session.askToEnableGPS, loadingMsg)) {
        	SxDialog.cancelLoading();
            // Skips the reload if the fragment has been detached from its activity while the
            // helper was running.
            if (getActivity() != null) {
            	//Are we resetting
            	if (!selectedJob.isStarted()) {
            		Bundle args = new Bundle();
    				args.putBoolean("JobReset", true);
            		mainActivity.reloadJobSummaryForJob(selectedJob, args);
            	} else {
    				Bundle args = new Bundle();
    				args.putBoolean("JobStarted", true);
            		mainActivity.reloadJobSummaryForJob(selectedJob, args);
            	}
        	}
        }
    }
	   
    /**
     * Follows the same pattern as MarkAsStarted with the en-route messages, but reloads with null
     * arguments, so the new summary applies neither auto-start nor view-only.
     */
    private void MarkAsEnroute(boolean setAsEnroute) {
    	String loadingMsg;

    	if (setAsEnroute) {
    		loadingMsg = getString(R.string.lib_Alert_SettingEnRoute);
    	} else {
    		loadingMsg = getString(R.string.lib_Alert_ResettingEnRoute);
    	}
        	
        if (SxJobHelper.MarkAsEnroute(selectedJob, mThis, mThis, Session.mDb, Session.AppID, setAsEnroute, Session.askToEnableGPS, loadingMsg)) {
        	SxDialog.cancelLoading();
            if (getActivity() != null) {
            	mainActivity.reloadJobSummaryForJob(selectedJob, null);
            }
        }
    }
 	
 	@Override
 	public void onAttach (Activity activity) {
 		super.onAttach(activity);
 		// The cast throws ClassCastException if the host is any other activity type.
 		mainActivity = (MainActivity)activity;
 	}	
 	
	@Override
	public void getResult(Object result, String CallId) {
		// Closes the loading dialog before Session inspects the web-service return.
		SxDialog.cancelLoading();		
		Session.CheckWebServiceReturnModel(result);
	}

	@Override
	public void DialogNegativeButtonPressed(String alertId) {
		//GPS not enabled by the user - stop asking and carry on setting the job as started/en-route
		if (alertId == "StartGPS") {
			// Declining GPS sets Session.askToEnableGPS to false, and the same action is then
			// retried with that flag off, so the GPS question is not raised again.
			Session.askToEnableGPS = false;
			this.MarkAsStarted(true);
		} else if (alertId == "EnrouteGPS") {
			Session.askToEnableGPS = false;
			this.MarkAsEnroute(true);
		}
	}

	@Override
	public void DialogPositiveButtonPressed(String alertId) {
		if (alertId == "ResetJob") {
			// Confirming a reset calls the mark methods with false, which show the resetting
			// messages; a job reset reloads with JobReset.
			this.MarkAsStarted(false);
		}
		if (alertId == "ResetEnRoute") {
			this.MarkAsEnroute(false);
		}
		if (alertId == "StartGPS" || alertId == "EnrouteGPS") { //Navigate to the GPS settings screen
			// Accepting GPS also clears askToEnableGPS and opens the location settings screen; the
			// job is not started here, so the user presses the button again after returning.
			Session.askToEnableGPS = false;
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mThis.startActivity(intent);	        
		}
	}

	@Override	
	public void onDestroyView () {
		super.onDestroyView ();  // Always call the superclass method first
	}

	@Override
	public void TextPromptOkPressed(String selectedValue, String alertId) {
		// Handles the two prompts that StartJob chains, RegNo and then Odo. An entry that is
		// refused shows an error and leaves the job unstarted until the user presses start again.
		if (selectedValue != "") {
			if (alertId == "RegNo") { //Validate the reg has been entered and MATCHES the job vehicle reg
				// The comparison ignores case and every space. For example, "ab12 cde" entered for
				// the job reg "AB12 CDE" becomes "AB12CDE" on both sides and matches.
				String vehReg = selectedJob.getVehicleRegNo().toUpperCase();

				vehReg = SxFormat.rTrim(SxFormat.lTrim(vehReg));
				vehReg = vehReg.replace(" ", "");

				selectedValue = SxFormat.rTrim(SxFormat.lTrim(selectedValue.toUpperCase()));
				selectedValue = selectedValue.replace(" ", "");

				if (!vehReg.equals(selectedValue)) {
					SxDialog.showErrorAlert("The registration number entered does not match the registration for the vehicle to be checked.");
					return;
				} else {
                    this.vehRegPrompt = false; //Prevents this being called again (due to nav away and back)
					//Continue with the odometer check if exists
					PromptForOdometer();
				}
			}
			if (alertId == "Odo") { //validate odometer reading
				// The regex accepts only an optional leading minus followed by digits; a value
				// such as "12345678901" passes it but is outside int range, so parseInt throws
				// into the catch below.
				if (selectedValue.matches("^-?\\d+$") == false)   {
					SxDialog.showErrorAlert("The odometer must be a valid number value");
				} else {
					try {
						int mReading = Integer.parseInt(selectedValue);
						
						//Reading cannot be lower than the last saved meter reading if one exists
						if (mReading < selectedJob.getLastMeterReading()) {
							SxDialog.showErrorAlert("This odometer reading is lower than the last meter reading taken in this vehicle");
						} else {
							// The reading is set on selectedJob, the object passed to SxJobHelper,
							// before MarkAsStarted runs.
							selectedJob.setMeterReading(mReading);
							this.MarkAsStarted(true);
						}
					} catch (NumberFormatException e) {
						SxDialog.showErrorAlert("This value cannot be saved against the odometer");
					}
				}
			}
		}
	}

	@Override
	public void ListPromptOkPressed(Object selectedValue, String alertId) {
		// For the NavManagerAdrList id, the selected SxAddress's latitude and longitude go to
		// planTripToAddress; any other id is ignored.
		if (alertId.equalsIgnoreCase("NavManagerAdrList")) {
		    SxAddress adr = (SxAddress)(selectedValue);
			Session.navManager.planTripToAddress(adr.Latitude, adr.Longitude);
		}
	}
}
