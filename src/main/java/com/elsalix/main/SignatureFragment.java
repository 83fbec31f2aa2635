package com.elsalix.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvemex.Sx;
import com.galvemex.SxDialog;
import com.galvemex.SxFormat;
import com.galvemex.SxImg;
import com.galvemex.SxOpt;
import com.galvemex.SxPref;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxChecklistAnswer;
import com.galvemex.dataobjects.SxChecklistQuestion;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.dataobjects.SxSystemOption;
import com.galvemex.interfaces.SxDialogListener;
import com.galvemex.interfaces.SxTextPromptListener;
import com.galvemex.services.SxGPS;
import com.galvemex.views.CustomEditText;
import com.galvemex.views.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class SignatureFragment extends Fragment implements SxDialogListener, SxTextPromptListener {
	private MainActivity mainActivity;
	private Button markComplete;
	private ImageButton printDoc;
	private ImageButton emailDoc;
	private CustomEditText receiversName;
	private CheckBox nobodyOnSite;
	private View signatureView;
	private TextView signatureBox;
	private LinearLayout signatureLayout;
	private View sigDrawingView;
	private Signature signaturePanelView;
	/**
	 * Set once the unanswered-checklist warning has been shown, so the next Mark Complete press is
	 * accepted.
	 */
	private boolean JobStatusSetWarning = false;
	private TextView disclaimerText;
	private RelativeLayout disclaimerConfLayout;
	private RelativeLayout receivedByLayout;
	private CheckBox disclaimerConf;
	private SxJob selectedJob;
	private static File sigImageFile;
	private Drawable sigDrawable;
	private BluetoothAdapter btAdapter;
	private SignatureFragment mThis;
	private AlertDialog.Builder signatureDialog = null;
	private boolean mViewOnly = false;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		signatureView = inflater.inflate(R.layout.signature, container, false);

		selectedJob = Session.getCurrentJob();
		mThis = this;
		// The fragment must be created with an arguments bundle. A missing ViewOnly key reads as
		// false.
		mViewOnly = getArguments().getBoolean("ViewOnly");

		markComplete = (Button)signatureView.findViewById(R.id.btnSignature_MarkAsComplete);
		printDoc = (ImageButton)signatureView.findViewById(R.id.btnSignature_Print);
		emailDoc = (ImageButton)signatureView.findViewById(R.id.btnSignature_Email);
		receiversName = (CustomEditText)signatureView.findViewById(R.id.cedSignature_ReceiversName);
		receiversName.setText(selectedJob.getSignedBy());
		nobodyOnSite = (CheckBox)signatureView.findViewById(R.id.chkSignature_NobodyOnSite);
		receivedByLayout = (RelativeLayout)signatureView.findViewById(R.id.rlySignature_ReceivedByLayout);
		signatureBox = (TextView)signatureView.findViewById(R.id.lblSignature_Signature);
		disclaimerText =  (TextView)signatureView.findViewById(R.id.lblSignature_Disclaimer);
		disclaimerConfLayout = (RelativeLayout)signatureView.findViewById(R.id.rlySignature_DisclaimerConfLayout);
		disclaimerConf = (CheckBox) signatureView.findViewById(R.id.chkSignature_DisclaimerConfirmation);

		//Hide the received by name layout and the nobody on site check box for vehicle and load/unload jobs
		if(selectedJob.getTaskType() == Sx.JobType.VEHICLE_CHECK || selectedJob.getTaskType() == Sx.JobType.LOAD_FOR_DELIVERY || selectedJob.getTaskType() == Sx.JobType.UNLOAD_FOR_COLLECTION || selectedJob.getTaskType() == Sx.JobType.VEH_DEFECT)
		{
			receivedByLayout.setVisibility(View.GONE);
			nobodyOnSite.setChecked(false);
		}
		else
		{
			String strNobodyOnSite = "Nobody On Site";
			//check for a sys opt
			SxSystemOption nosOption = SxOpt.getSystemOption("THG01-NobodyOnSite");
			if(nosOption != null && !Sx.IsNullorEmpty(nosOption.getValue()))
				strNobodyOnSite = nosOption.getValue();
			// matches treats the option value as a regular expression that must match the whole
			// signed-by name.
			if(selectedJob.getSignedBy().matches(strNobodyOnSite))
				nobodyOnSite.setChecked(true);
			else
				nobodyOnSite.setChecked(selectedJob.getNobodyOnSite());
		}
		//Hide print icon and show email icon for vehicle defect jobs or when view only
		if(selectedJob.getTaskType() == Sx.JobType.VEH_DEFECT || mViewOnly)
		{
			printDoc.setVisibility(View.GONE);
			emailDoc.setVisibility(View.VISIBLE);
		}

		//Show the signature disclaimer if one is set
		if(Sx.IsNullorEmpty(selectedJob.getSignatureDisclaimer()))
		{
			disclaimerText.setVisibility(View.GONE);
			disclaimerConfLayout.setVisibility(View.GONE);
		}
		else
		{
			disclaimerText.setText(selectedJob.getSignatureDisclaimer());
			if(selectedJob.isUseSignatureDisclaimer())
			{
				disclaimerConfLayout.setVisibility(View.VISIBLE); //Display confirmation of disclaimer.
				disclaimerConf.setChecked(selectedJob.isDisclaimerConfAgreed());
			}
			else
				disclaimerConfLayout.setVisibility(View.GONE); //Hide confirmation of disclaimer.
		}

		//Check if email service has been configured.  If not, or for vehicle defect / view only, hide the send email icon
		SxSystemOption emailOption = SxOpt.getSystemOption("EmailConfigured");
		// The email icon stays visible when the option is missing or empty. It is hidden only for
		// a value other than "1".
		if((emailOption != null && !Sx.IsNullorEmpty(emailOption.getValue()) && !emailOption.getValue().equals("1")) || selectedJob.getTaskType() == Sx.JobType.VEH_DEFECT || mViewOnly)
			emailDoc.setVisibility(View.GONE);

		// if this job was already completed, just show the signature - no editing.
		// if there is no signature image, show a message in the signature box saying the image is not on the device.
		if (mViewOnly) {
			markComplete.setVisibility(View.GONE);
			signatureBox.setClickable(false);
			disclaimerConf.setClickable(false);
			disclaimerConf.setChecked(true);
			if (sigImageFile == null)
				signatureBox.setHint("Image Not on Device");
		}
		else
			handleSignatureEnabled();

		//check for any signature
		sigImageFile = SxImg.getTempFile(Session.getSignatureFileName());
		if (sigImageFile != null) {
			try {
				final InputStream inputStream = getActivity().getContentResolver().openInputStream(Uri.fromFile(sigImageFile));
				sigDrawable = Drawable.createFromStream(inputStream, Uri.fromFile(sigImageFile).toString());
				signatureBox.setBackgroundDrawable(sigDrawable);
				signatureBox.setHint("");
			}
			catch (Exception ex) {
				sigImageFile = null;
			}
		}

		// Listeners are attached only after the check boxes get their initial state above.
		// Otherwise those setChecked calls would fire the handlers, overwrite the received-by name
		// and reset the signature.
		AttachListeners();

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  //Keep the keyboard hidden when this page opens

		return signatureView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			//Ask once whether the job contact is the person signing
			if (!Session.getSignatureAlertShown()) {
				// The prompt appears only when a contact name exists and nobody has signed yet.
				// The session flag is set either way, so it is never asked again.
				if (selectedJob.getContactName()!=null && !selectedJob.getContactName().isEmpty() && Sx.IsNullorEmpty(selectedJob.getSignedBy()))
					SxDialog.showAlert("Person Receiving", "Is " + selectedJob.getContactName() + " signing this?", getString(R.string.lib_Alert_No), getString(R.string.lib_Alert_Yes), this, "Contact");
				Session.setSignatureAlertShown(true);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The typed received-by name is written to the job whenever the page is left.
		saveCurrentData();
	}

	private void saveCurrentData() {
		selectedJob.setSignedBy(receiversName.getText().toString());
	}

	public void AttachListeners()
	{
		nobodyOnSite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				selectedJob.setNobodyOnSite(isChecked);
				handleSignatureEnabled();

				// Ticking fills in the placeholder name. Unticking clears the name, including any
				// typed one.
				if(isChecked)
				{
					SxSystemOption nosOption = SxOpt.getSystemOption("NobodyOnSite");
					if(nosOption != null && !Sx.IsNullorEmpty(nosOption.getValue()))
						receiversName.setText(nosOption.getValue());
					else
						receiversName.setText("Nobody On Site");
				}
				else
					receiversName.setText("");
			}
		});

		disclaimerConf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				selectedJob.setDisclaimerConfAgreed(isChecked);
				handleSignatureEnabled();
			}
		});

		markComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CanCompleteJob())
					MarkComplete();
			}
		});

		printDoc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SxPref.getStringPref("MACAddress");

				if (Sx.IsNullorEmpty(SxPref.getStringPref("MACAddress"))) {
					SxDialog.showErrorAlert("You must set up a printer to use via 'Print Settings' before attempting to use this feature");
				} else {
					btAdapter = BluetoothAdapter.getDefaultAdapter();
					if (btAdapter.isEnabled()) {
						// The current name is saved first so the printed document carries it.
						saveCurrentData();
						ZebraPrint task = new ZebraPrint();
						task.execute();
					} else {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 2);
					}
				}
			}
		});

		emailDoc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//Display recipients dialog

				SxDialog.ShowEmailRecipientsDialog(selectedJob);
			}
		});
	}
	
	public void MarkComplete()
	{
		// A signature image added by an earlier attempt (a vehicle check failure prompt cancelled
		// or left empty) and not yet sent is replaced, not sent again beside the new one.
		for (int i = selectedJob.getImages().size() - 1; i >= 0; i--)
			if (selectedJob.getImages().get(i).getFileTypeId() == 1 && "A".equals(selectedJob.getImages().get(i).getMode()))
				selectedJob.getImages().remove(i);
		if(sigImageFile != null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(sigImageFile.getPath(), options);
			// If decoding fails, the job completes without a signature image.
			if(bitmap != null)
			{
				SxImage sigJobImage = new SxImage(selectedJob.getSyrinxMbwId(), "signature_" + receiversName.getText().toString(), SxImg.convertToString(bitmap));
				selectedJob.getImages().add((sigJobImage));
			}
		}

		//Check for Vosa Check - don't allow complete - must inform (Vosa Fail message)
		//Go through and see if there is a question which is an error type, and the selected answer was that question
		boolean hasVosaCheckListError = false;
		if(selectedJob.getTaskType() == Sx.JobType.VEHICLE_CHECK)
		{
			for(SxChecklistQuestion question : selectedJob.getChecklistQuestions())
			{
				// An answer id of 0 means unanswered. The first selected error answer stops both
				// loops.
				if(question.getSelectedAnswerId() != 0)
				{
					for(SxChecklistAnswer answer: question.getAnswers())
					{
						if(answer.getAnswerId() == question.getSelectedAnswerId() && answer.getIsError())
						{
							hasVosaCheckListError = true;
							break;
						}
					}
					if(hasVosaCheckListError)
						break;
				}
			}
		}

		if(hasVosaCheckListError)
		{
			// Completion continues in TextPromptOkPressed once a failure reason is entered.
			SxDialog.showTextPrompt("Vehicle Check Failed", "Enter Vehicle Check Failure Notes :", mThis, "VOSA");
		}
		else
			SynchComplete();
	}

	//Open the signature dialog
	private void signatureSign()
	{
		// A non-null builder means a signature dialog is already up, so a second tap does not open
		// another one.
		if (signatureDialog == null) {
			signatureDialog = new AlertDialog.Builder(Sx.getContext());

			signatureLayout = new LinearLayout(Sx.getContext());
			signaturePanelView = new Signature(Sx.getContext(), null, signatureLayout);
			signaturePanelView.setBackgroundColor(Sx.getContext().getResources().getColor(R.color.white));
			signatureLayout.addView(signaturePanelView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			sigDrawingView = signatureLayout;

			signatureDialog.setTitle("Signature");

			View view = LayoutInflater.from(Sx.getContext()).inflate(R.layout.signature, signatureLayout);
			// When a signature already exists, the dialog shows the saved image instead of the
			// drawing panel. Clear is the way back to an empty panel.
			if (sigDrawable != null) {
				signatureLayout = new LinearLayout(Sx.getContext());
				signatureLayout.setBackgroundDrawable(sigDrawable);
				signatureLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				signatureLayout.setMinimumHeight(SxFormat.convertDpToPixels(300));
				view = signatureLayout;
			}
			signatureDialog.setView(view);

			//if the dialog is canceled in any way, just kill it!
			signatureDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					signatureDialog = null;
				}
			});

			signatureDialog.setCancelable(true)
					.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The builder must be nulled before calling signatureSign again, or
							// the guard at its top skips reopening. Clearing sigImageFile lets
							// saveSignature write the new drawing to the temp file.
							signatureDialog = null;
							SxDialog.dismissDialog(dialog);

							//delete any existing signature, and re-show signature dialog
							sigDrawable = null;
							sigImageFile = null;
							signatureSign();
						}	// onClick()
					})	// setNeutralButton()
					.setNegativeButton(Sx.getContext().getText(R.string.lib_Alert_OK).toString(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							saveSignature();
							SxDialog.dismissDialog(dialog);
						}	// onClick()
					}) // setNegativeButton()
			;	// setCancelable()

			// display the dialog
			AlertDialog ad = SxDialog.showSignatureDialog(signatureDialog);	//gets the assigned Dialog
			Window w = ad.getWindow();	//gets dialog's Window
			w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,SxFormat.convertDpToPixels(300));
			w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	private void saveSignature() {
		// The drawing cache is enabled before the panel is saved so its drawn content can be
		// captured.
		sigDrawingView.setDrawingCacheEnabled(true);

		//Only save the drawn signature if no existing image is loaded
		if(sigImageFile == null)
			SxImg.saveTempImageFile(signaturePanelView.save(sigDrawingView), Session.getSignatureFileName());

		//if no image drawn at all, or imported by user, and it is not a valid imported signature, re-set and reload
		if((!Signature.IsDrawn() && sigImageFile == null))
		{
				sigImageFile = null;
				sigDrawable = null;
				SxImg.deleteTempFile(Session.getSignatureFileName());
				signatureBox.setBackgroundResource(R.drawable.sx_rounded_rect);
				signatureBox.setHint("Please sign here");
		}
		else
		{
			//Signature has been drawn on or imported by the user - re-show
			try {
				// The box is reloaded from the temp file so it shows exactly what was saved.
				sigImageFile = SxImg.getTempFile(Session.getSignatureFileName());
				sigDrawable = Drawable.createFromStream(new FileInputStream(sigImageFile), "src sig");
				signatureBox.setBackgroundDrawable(sigDrawable);
				signatureBox.setHint("");
			}
			catch (Exception ex) {
				sigDrawable = null;
				sigImageFile = null;
				SxImg.deleteTempFile(Session.getSignatureFileName());
				signatureBox.setBackgroundResource(R.drawable.sx_rounded_rect);
				signatureBox.setHint("Please sign here");
			}
		}
	}

	private View.OnClickListener signatureBoxListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			signatureSign();
		}	// onClick()
	};	// signatureBoxListener

	//Handle the enabling and disabling of signature based on if the nobody on site checkbox is ticked
	private void handleSignatureEnabled()
	{
		// Signing is blocked while Nobody On Site is ticked or a shown disclaimer is not agreed,
		// except in view-only mode. Blocking also deletes any signature already taken.
		if(nobodyOnSite.isChecked() || (disclaimerConfLayout.getVisibility() == View.VISIBLE && !selectedJob.isDisclaimerConfAgreed() && !mViewOnly))
		{
			//Reset sig as it may have been drawn on if the nobodyOnSite Check box had not been checked at this point
			sigImageFile = null;
			sigDrawable = null;
			SxImg.deleteTempFile(Session.getSignatureFileName());
			signatureBox.setHint("");
			signatureBox.setBackgroundResource(R.drawable.sx_rounded_rect);
			signatureBox.setOnClickListener(null);
		}
		else
		{
			if (mViewOnly && sigImageFile == null)
				signatureBox.setHint("Image Not on Device");
			else {
				signatureBox.setOnClickListener(signatureBoxListener);
				signatureBox.setHint("Please sign here");
			}
		}
	}

	private void SynchComplete()
	{
		selectedJob.setCompleteDateTime(SxFormat.getCurrentDateAndTime());
		selectedJob.setIsJobComplete(true);
		selectedJob.setEmailTo(SxFormat.GetRecipientsFromList(selectedJob.getEmailContacts()));

		//Check option for removal of images from the gallery
		boolean deleteOnSync = SxOpt.getSystemOptionBoolValue("THG01-DeleteTakenPhotosOnSync");
		if(deleteOnSync)
		{
			for(SxImage image: selectedJob.getImages())
			{
				// Only photos whose file name starts with JPEG_Syrinx and that have an MbfID are
				// removed from the gallery.
				if(  SxFormat.getFriendlyFileName(image.getDetails()).startsWith("JPEG_Syrinx") && image.getMbfID() != null)
				{
					File fileToDelete = new File(image.getDetails());
					SxImg.removeFromImageGalleryAndDelete(fileToDelete);
				}
			}
		}

		mainActivity.ReloadJobList(SxOpt.getSystemOptionStringValue("SyncOnComplete"));
	}


	//Check if signature is present and valid.
	private boolean CheckSignature()
	{
		boolean result = false;

		//Check for terms and conditions before anything else
		if (disclaimerConfLayout.getVisibility() == View.VISIBLE && !disclaimerConf.isChecked() && !nobodyOnSite.isChecked())
			SxDialog.showErrorAlert("You must accept the terms and conditions before completing this job");
		else
		{
			if(RequireValidationCheck())
			{
				//Validate that signature for received by has been entered and 'Nobody on Site' hasnt been checked.
				//Vehicle and load/unload jobs only require a signature if the system option is set
				if(selectedJob.getTaskType() == Sx.JobType.VEHICLE_CHECK || selectedJob.getTaskType() == Sx.JobType.UNLOAD_FOR_COLLECTION || selectedJob.getTaskType() == Sx.JobType.LOAD_FOR_DELIVERY || selectedJob.getTaskType() == Sx.JobType.VEH_DEFECT)
				{
					// Vehicle and load/unload jobs need only a signature, with no received-by
					// name, and only when this option is on.
					boolean signForUnLoadAndLoad = SxOpt.getSystemOptionBoolValue("THG01-SignForUnloadLoadAndVeh");  //Load and unload make use of the same one

					if(signForUnLoadAndLoad && sigImageFile == null)
						SxDialog.showErrorAlert("You must enter a signature before completing this job");
					else
						result = true;
				}
				else
				{
					// matches("") is true only for an empty name, so any text, even spaces, counts
					// as a name.
					if((nobodyOnSite.isChecked() || (!receiversName.getText().toString().matches("") && sigImageFile != null)))
						result = true;
					else
						SxDialog.showErrorAlert("You must set the Received By name and add a signature or mark as 'Nobody On Site' before completing the job");
				}
			}
			else
				result = true;
		}
		return result;
	}

	private boolean CheckGPS()
	{
		boolean result = true;

		//Get GPS Position - notify if this is not possible
		SxGPS gps = new SxGPS();
		if (gps.canGetLocation())
		{
			//get records lat/long
			selectedJob.setCompleteLat(String.valueOf(gps.getLatitude()));
			selectedJob.setCompleteLong(String.valueOf(gps.getLongitude()));
		}
		else
		{
			// The user is asked to enable GPS only once per session. The first failure stops
			// completion. Once the flag is cleared, a later attempt passes without coordinates,
			// e.g. after No on the GPS prompt.
			if(Session.askToEnableGPS )
			{
				Session.askToEnableGPS = false;
				SxDialog.showAlert(getResources().getString(R.string.lib_Alert_GPS_SettingsHeader),
						getResources().getString(R.string.lib_Alert_GPS_SettingsMsg),
						getResources().getString(R.string.lib_Alert_GPS_SettingsNeg),
						getResources().getString(R.string.lib_Alert_GPS_SettingsPos),
						mThis,"CompleteGPS");
				SxDialog.cancelLoading();
				result = false;
			}
		}
		return result;
	}
	//Check for meter readings when no notes entered and no status entered
	private boolean CheckItemsMeterReading(SxProcessItem item)
	{
		//notes or status set - no meter reading needed
		if(!(item.getNoteData().trim().matches("") && item.getStatus().trim().matches("")))
		{
			return true;
		}
		else
		{
			boolean  mustEnterMeterOnFleetJob = SxOpt.getSystemOptionBoolValue("THG01-MustEnterItemMeterRdg");

			// if marked as Fleet Job, and must enter meter reading for job, check if meter reading specified for this item
			if (mustEnterMeterOnFleetJob && item.isHasMeter() && item.getMeterReading().trim().matches(""))
			{
				SxDialog.showErrorAlert(getResources().getString(R.string.Alert_Job_MeterReadingMustEnter,item.getDescription(),item.getStockNo()));
			}
			else
				return true;
		}
		return false;
	}

	//Check if all items / checklists have been processed
	private boolean AllItemsChecked()
	{
		boolean result = false;
		// True when completion notes waive item validation. It also lets answers that require
		// notes pass without them.
		boolean JobStatusSet = false;

		//If validation check required
		if(RequireValidationCheck())
		{
			//First check process items
			// loop through looking for unprocessed items
			for (SxProcessItem item : selectedJob.getItems())
			{
				// if item is unprocessed, then alert user, and jump out
				if (!item.isProcessed() && item.getNoteData().trim().matches("") && item.getStatus().trim().matches(""))
				{
					SxDialog.showErrorAlert("The item '" + item.getDescription() + " (" + item.getStockNo() + ")' has not been marked as processed.  " +
							"Please mark this item as processed or set notes against this item before marking this job as complete.");
					return result;
				}
				else
				{
					//Check required photos when no notes or status are set
					if(item.isPhotoRequired() && item.getNoteData().trim().matches("") && item.getStatus().trim().matches("")) {
						if (!HasNoMissingRequiredPhotos())
							return result;
					}
					//Check the item's meter reading
					if(!CheckItemsMeterReading(item))
						return result;
				}

				boolean valCheckStockNo = SxOpt.getSystemOptionBoolValue("THG01-ValidateStockNoEntered");
				// The stock number check applies only to task type ids 5 and 7, and only when the
				// option is on.
				if(valCheckStockNo && (Session.getCurrentJob().getTaskTypeId() == 5 || Session.getCurrentJob().getTaskTypeId() == 7)) {
					if(item.isProcessed() && item.getStockNo().trim().matches("")) {
						SxDialog.showErrorAlert("The item '" + item.getDescription() + " has no stock number set against it.");
						return result;
					}
				}
			}
		}
		else
			JobStatusSet = true;

		//look for checklist questions
		int valueCount = 0;
		if (selectedJob.hasChecklistOneQuestions() || selectedJob.hasCustomChecklistQuestions(selectedJob.getSyrinxMbwId()))
			valueCount = selectedJob.getChecklistQuestions().size();

		//If there are checklist questions present, check each one
		if (valueCount > 0)
		{
			//check all answers
			int checkListValueCount = 0;
			for(SxChecklistQuestion question: selectedJob.getChecklistQuestions()) {
				//check to see whether an answer was selected
				if(question.getSelectedAnswerId() != 0) {
					//increase counter
					checkListValueCount++;
					// check if this answer has notes set against it - alert user if not
					if (Sx.IsNullorEmpty(question.getNotes()) && !JobStatusSet) {
						//loop through answers and find currently selected one
						for (SxChecklistAnswer answer : question.getAnswers()) {
							//check if enter notes was selected
							if (question.getSelectedAnswerId() == answer.getAnswerId()) {
								if (answer.getRequiresNotes()) {
									SxDialog.showErrorAlert("The answer '" + answer.getAnswer() + "' you have provided for the checklist question '" + question.getQuestion() + "' requires notes to be entered.");
									return result;
								}
							}
						}
					}
				}
			}

			//if checklist values not equal to the overall checklist count, then one hasnt been answered.
			if(checkListValueCount != valueCount)
			{
				//Check first whether a status as been set, if so, there should be a confirmation alert, ensuring this status is also relevant to the user condition.
				if(JobStatusSet && !JobStatusSetWarning && selectedJob.getTaskType() != Sx.JobType.VEHICLE_CHECK)
				{
					SxDialog.showWarningAlert("A job status/notes has been set, but there are unanswered checklist questions.  To confirm the completion of this job, please press Mark Complete again.");
					JobStatusSetWarning = true;
					return result;
				}
				else if (selectedJob.getTaskType() == Sx.JobType.VEHICLE_CHECK || !JobStatusSet)
				{
					SxDialog.showErrorAlert("There are unanswered checklist questions.  Please answer all checklist questions before marking as complete.");
					return result;
				}
				else
					return true;  //Job not marked as Vehicle Check
			}
		}

		result = true;
		return result;
	}

	// loop through all processed items and see if they have a photo attached, if the item is flagged as one that requires a photo
	private boolean HasNoMissingRequiredPhotos() {
		boolean result = true;
		// loop through looking for unprocessed items
		for (SxProcessItem item : selectedJob.getItems())
		{
			int photoCount = 0;
			//check if this item requires a photo - if so, check that the job has a photo attached containing the id of this item
			if (item.isPhotoRequired() && item.isProcessed())
			{
				int requiredPhotos = 1;
				if (SxSession.wsVersion != null && Integer.parseInt(SxSession.wsVersion.replace(".", "")) >= 4363)
					requiredPhotos = item.getReqPhotos();

				// look for job photos that belong to this item
				for (SxImage image : selectedJob.getImages())
				{
					//match the image to this item by its source doc ids
					if (image.getPiSourceDocItemId() == item.getDocId1() && image.getPiSourceDocItemId2() == item.getDocId2()
							&& image.getPiSourceDocItemId3() == item.getDocId3()){


						// Every mode except "D" counts as a photo, "A" included.
						if(image.getMode().equals("A"))
						{
							photoCount++;
						}
						else if(!image.getMode().equals("D"))
						{
							photoCount++;
						}
					}
				}
				// no photo found - alert user and jump out
				if (photoCount == 0 && requiredPhotos == 1)
				{
					SxDialog.showErrorAlert("The item '" + item.getDescription() + " (" + item.getStockNo() + ")' requires a photo.  " +
							"Please take a photo of this item from the relevant item detail page before completing this job.");
					result = false;
					break;
				}
				else if (photoCount < requiredPhotos) {
					SxDialog.showErrorAlert("The item '" + item.getDescription() + " (" + item.getStockNo() + ")' requires " + requiredPhotos + " photos and " + (photoCount > 0 ? "only " : "") +  photoCount + (photoCount == 1 ? " was" : " were ") + " found." +
							"  Please ensure this item has a minimum of " + requiredPhotos + " photos taken before completing this job.");
					result = false;
					break;
				}
			}
		}
		return result;
	}

	//Validate that some notes are entered if it's a vehicle defect
	private boolean HasEnteredMandatoryNotes()
	{
		boolean result = true;
		// Vehicle defect jobs cannot complete without completion notes.
		if(selectedJob.getTaskType() == Sx.JobType.VEH_DEFECT && Sx.IsNullorEmpty(selectedJob.getCompleteNotes()))
		{
			SxDialog.showErrorAlert("You must enter notes before marking this job as complete.");
			result = false;
		}
		return result;
	}

	//for Contractor Services jobs, and depending on option 'LogTimeForContrServ' may need to set the travel / work time
	private boolean CheckTimeEntered()
	{
		boolean result = true;

		// task type 18 is a Contractor Services job
		if(selectedJob.getTaskTypeId() == 18)
		{
			// only need to check if 'LogTimeForContrServ' is set
			boolean logTimeOnContrServ = SxOpt.getSystemOptionBoolValue("LogTimeForContrServ");
			if (logTimeOnContrServ) {
				// check if travel or working time is required
				if((Sx.IsNullorEmpty(selectedJob.getTimeTravelHrs()) && Sx.IsNullorEmpty(selectedJob.getTimeTravelMins())) ||
					(Sx.IsNullorEmpty(selectedJob.getTimeWorkedHrs()) && Sx.IsNullorEmpty(selectedJob.getTimeWorkedMins()))) {
					// no time entered - alert user
					SxDialog.showErrorAlert("You must enter the travel/work time spent on the job first");
					Bundle args = new Bundle();
					args.putBoolean("GotoNotes", true);
					result = false;
				}
			}
		}
		return result;
	}

	private boolean CanCompleteJob()
	{
		//All checks must pass before the job can be completed
		return AllItemsChecked() && CheckTimeEntered() && HasEnteredMandatoryNotes() && CheckSignature() && CheckGPS();
	}

	//Open the job detail page at the given checklist question
	public void getCheckListQuestion(int checkListId, int questionId)
	{
		Bundle args = new Bundle();
		args.putBoolean("GoToCheckListQuestion", true);
		args.putInt("CheckListId", checkListId);
		args.putInt("QuestionId", questionId);
		mainActivity.loadFragment(null, MainActivity.MenuDestination.JOBDETAIL, args);
	}

	private boolean RequireValidationCheck() {
		// Validation is needed when there are no completion notes, or for vehicle defects. With
		// notes present, it is still needed if THG01-UseCompNotesForGenTxt is "1" and the job
		// status is 0.
		return Sx.IsNullorEmpty(selectedJob.getCompleteNotes()) || selectedJob.getTaskType() == Sx.JobType.VEH_DEFECT || (!Sx.IsNullorEmpty(selectedJob.getCompleteNotes()) && SxOpt.getSystemOption("THG01-UseCompNotesForGenTxt") != null
				&& SxOpt.getSystemOption("THG01-UseCompNotesForGenTxt").getValue().equals("1") && selectedJob.getJobStatus() == 0);
	}

	@Override
	public void TextPromptOkPressed(String selectedValue, String alertId) {
		//Finished completing Vosa fail if there is a vehicle check failure - valid reason must be entered
		if(alertId == "VOSA") {
			// With an empty reason, the job stays incomplete.
			if (Sx.IsNullorEmpty(selectedValue))
				SxDialog.showErrorAlert("You must enter a reason as to why this vehicle check failed before completing the job");
			else {
				String currentJobNotes = selectedJob.getCompleteNotes();
				if (!Sx.IsNullorEmpty(currentJobNotes))
					selectedJob.setCompleteNotes(currentJobNotes + "  Vehicle Check Failure: " + selectedValue);
				else
					selectedJob.setCompleteNotes("Vehicle Check Failure: " + selectedValue);

				SynchComplete();
			}
		}
	}

	@Override
	public void DialogNegativeButtonPressed(String alertId) {
		// No on the GPS prompt re-runs the checks. The ask flag is already cleared, so CheckGPS
		// now lets completion through.
		if(alertId == "CompleteGPS")
		{
			if(CanCompleteJob())
				MarkComplete();
		}
	}

	@Override
	public void DialogPositiveButtonPressed(String alertId) {
		//Continue from photo prompt - re-run the completion checks
		if (alertId == "Photos") {
			if(CanCompleteJob())
				MarkComplete();
		}
		else if (alertId == "Contact") {
			receiversName.setText(Session.getCurrentJob().getContactName());
		}
		//Continue from completion confirmation prompt - mark complete directly
		else if (alertId == "CheckComplete") {

			// This path skips CanCompleteJob and completes directly.
			MarkComplete();
		}
		else if(alertId == "CompleteGPS")
		{
			// Location settings are opened, but completion is not resumed from here.
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			mThis.startActivity(intent);
		}
	}

}
