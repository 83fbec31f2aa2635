package com.galvemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galvemex.adapters.SxEmailRecipientsSelectListAdapter;
import com.galvemex.adapters.SxListPromptBaseAdapter;
import com.galvemex.adapters.SxSelectableListAdapter;
import com.galvemex.adapters.SxSystemOptionsAdapter;
import com.galvemex.dataobjects.SxEmailContact;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxSelectableObject;
import com.galvemex.interfaces.SxDialogListener;
import com.galvemex.interfaces.SxListPromptListener;
import com.galvemex.interfaces.SxTextPromptListener;
import com.galvemex.interfaces.SxTextPromptListener2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>Contains functions for performing tasks that involve dialog boxes & alerts.</p>
 * 
 * <p>To use this class call the respective static function which require no 
 * initialisation.</p>
 *
 */
public class SxDialog
{

	/**
	 * The dialog listener.
	 */
	private static SxDialogListener dialogListener;
	
	/**
	 * The text prompt listener.
	 */
	private static SxTextPromptListener textPromptListener;
	
	/**
	 * The secondary text prompt listener, allowing 2 prompts to be presented at once
	 */
	private static SxTextPromptListener2 textPrompt2Listener;
	
	/**
	 * The list prompt listener.
	 */
	private static SxListPromptListener listPromptListener;
	
	/**
	 * Displays an alert.
	 * 
	 * @param header the header of the alert
	 * @param message the message of the alert
	 * @param negativeButtonTitle the optional title for the negative button
	 * @param positiveButtonTitle the optional title for the positive button
	 * @param listener (optional) an events listener
	 * @param alertId the id of the Alert
	 */
	public static void showAlert(String header, String message, String negativeButtonTitle, String positiveButtonTitle, SxDialogListener listener, final String alertId)
	{
		// The listener is kept in a static field shared by every alert, so the most recent call's
		// listener receives the button events of any alert still open, whichever alert's button
		// was pressed.
		dialogListener = listener;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sx.getContext());
		
		// The alert is not cancelable, so only its buttons close it. If both button titles are
		// null it has no button and the user cannot close it.
		alertDialogBuilder.setTitle(header).setMessage(message).setCancelable(false);
		
		// Defining the negative button event
		if (negativeButtonTitle != null)
		{
			alertDialogBuilder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// The dialog is dismissed before the listener runs. If the listener opens
					// another dialog, that one becomes the tracked dialog and is not cleared by
					// this dismissal.
					dismissDialog(dialog);
					
					if(dialogListener != null)
						dialogListener.DialogNegativeButtonPressed(alertId);
				}
			});
		}
		
		// Defining the positive button event
		if (positiveButtonTitle != null)
		{
			alertDialogBuilder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int id)
			{
				dismissDialog(dialog);
				
				if(dialogListener != null)
					dialogListener.DialogPositiveButtonPressed(alertId);
			}
			});
		}
		
		AlertDialog ad = alertDialogBuilder.create();
		// The layout is set on the window only after show. Setting it before show would be
		// overridden when the dialog lays out its window.
		showDialog(ad);
		
		Window window = ad.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Displays an alert with no negative button and only a positive button.
	 * (the positive button is a simple OK button)
	 * 
	 * @param header the header of the alert
	 * @param message the message of the alert
	 */
	private static void showSimpleAlert(String header, String message)
	{
		// A null listener and alertId give a plain OK alert. The OK button just closes it and no
		// event is reported.
		showAlert(header, message, Sx.getContext().getResources().getString(R.string.lib_Alert_OK), null, null, null);
	}
	
	/**
	 * Displays a warning alert.
	 * 
	 * @param message the message of the alert
	 */
	public static void showWarningAlert(String message)
	{
		showSimpleAlert(Sx.getContext().getResources().getString(R.string.lib_Alert_Warning), message);
	}
	
	/**
	 * Displays an error alert.
	 * 
	 * @param message the message of the alert
	 */
	public static void showErrorAlert(String message)
	{
		showSimpleAlert(Sx.getContext().getResources().getString(R.string.lib_Alert_Error), message);
	}
	
	/**
	 * Displays an information alert.
	 * 
	 * @param message the message of the alert
	 */
	public static void showInfoAlert(String message)
	{
		showSimpleAlert(Sx.getContext().getResources().getString(R.string.lib_Alert_Info), message);
	}
	
	/**
	 * Displays a yes no dialog.
	 * 
	 * @param header the header of the alert
	 * @param question the question
	 * @param listener (optional) an events listener
	 * @param alertId the id of the Alert
	 */
	public static void showYNAskDialog(String header, String question, SxDialogListener listener, String alertId)
	{
		// The No button maps to the negative callback and the Yes button maps to the positive
		// callback.
		showAlert(header, question, Sx.getContext().getResources().getString(R.string.lib_Alert_No), Sx.getContext().getResources().getString(R.string.lib_Alert_Yes), listener, alertId);
	}
	
	/**
	 * Displays an alert to show an image
	 * 
	 * @param header the header of the alert
	 * @param message the message of the alert
	 * @param negativeButtonTitle the optional title for the negative button
	 * @param positiveButtonTitle the optional title for the positive button
	 * @param listener (optional) an events listener
	 * @param alertId the id of the Alert
	 * @param bitmap the image to show
	 */
	public static void showImageAlert(String header, String message, String negativeButtonTitle, String positiveButtonTitle, SxDialogListener listener, final String alertId, Bitmap bitmap)
	{
		// This shares the static dialogListener with showAlert, so opening either kind of alert
		// replaces the listener of the other.
		dialogListener = listener;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sx.getContext());
		
		alertDialogBuilder.setTitle(header).setMessage(message).setCancelable(false);
		
		// Getting the layout inflater
	    LayoutInflater inflater =  LayoutInflater.from(Sx.getContext());
	    
	    // Setting the layout of the popup
	    View view = inflater.inflate(R.layout.photo_view_dialog, null);
	    
	    // Setting the image to be displayed on the popup
	    ImageView imageView = (ImageView)view.findViewById(R.id.imgPhotoView_Dialog_Image);
	    imageView.setImageBitmap(bitmap);
	    
	    // Attaching the layout to the popup window
	    alertDialogBuilder.setView(view);
		
		// Defining the negative button event
		if (negativeButtonTitle != null)
		{
			alertDialogBuilder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog);
					
					if(dialogListener != null)
						dialogListener.DialogNegativeButtonPressed(alertId);
				}
			});
		}
		
		// Defining the positive button event
		if (positiveButtonTitle != null)
		{
			alertDialogBuilder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int id)
			{
				dismissDialog(dialog);
				
				if(dialogListener != null)
					dialogListener.DialogPositiveButtonPressed(alertId);
			}
			});
		}
		
		AlertDialog ad = alertDialogBuilder.create();
		// The title feature must be requested before show, because show builds the window content
		// and a later request throws.
		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDialog(ad);
		
		Window window = ad.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	}
	
	 /**
     * Shows a dialog with a text box were user can input a value
     *
     * @param title The Title for the dialog
     * @param prompt The label test that describes the textbox
     * @param listener The events listener
     * @param alertId The Id to associate to the dialog
     * @param maxLength Maximum length the value inserted can be. Set to null for no limit
     * @param dfltValue Default value that is written on the textbox. Set to null for no default value.
     * @param inputType input type of box eg numbers, decimals, text
     */
    public static void showTextPrompt(String title, String prompt, final SxTextPromptListener listener, final String alertId, Integer maxLength, String dfltValue, Integer inputType)
    {	
    	// Saves the event listener for later use on button click event	
    	textPromptListener = listener;
    	
    	// The prompt listener is static, so the OK button of any open text prompt reports to the
    	// listener from the most recent call.
    	LayoutInflater inflater = (LayoutInflater) Sx.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	final View promptView = inflater.inflate(R.layout.prompt_text, null);
    	
    	final TextView promptLabel = (TextView) promptView.findViewById(R.id.lblPromptTxt_Label);
    	final EditText promptText = (EditText)promptView.findViewById(R.id.txtPromptTxt_Text);
    	// A null inputType leaves the input type defined in the layout.
    	if(inputType != null)
    		promptText.setInputType(inputType);
    	
    	// The boxed limit is copied to a final local so the click handler can read it. A null
    	// value means no length limit.
    	final Integer finalMaxLength = maxLength;
    	
    	promptLabel.setText(prompt);
    	
    	// The default text is written only when it is non-null and non-empty, so an empty default
    	// leaves the layout's own content.
    	if(!Sx.IsNullorEmpty(dfltValue))
    		promptText.setText(dfltValue);
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sx.getContext());
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setView(promptView);
		
		alertDialogBuilder.setNegativeButton(Sx.getContext().getString(R.string.lib_Alert_Cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dismissDialog(dialog);
			}
		});
		
		// The button is created with a null listener so that it exists. Its real handler is
		// attached in onShow, because getButton returns the button only after the dialog has been
		// shown.
		alertDialogBuilder.setPositiveButton(Sx.getContext().getString(R.string.lib_Alert_OK), null);
		
		final AlertDialog ad = alertDialogBuilder.create();;      
		
		// Used to prevent the dialog being dismissed when OK is pressed while the value is too long
	    ad.setOnShowListener(new DialogInterface.OnShowListener()
	    {
	      @Override
	      public void onShow(final DialogInterface dialog)
	      {
	    	Button posButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
	        // Replacing the button's View listener bypasses AlertDialog's automatic dismiss. This
	        // lets the dialog stay open when the value is rejected.
	        posButton.setOnClickListener(new View.OnClickListener()
	        {
	          @Override
	          public void onClick(View view)
	          {
	        	// The limit is inclusive. With maxLength 10, ten characters are accepted and
	        	// eleven show an error while the prompt stays open.
	        	if(finalMaxLength != null && promptText.getText().toString().length() > finalMaxLength)
	        		SxDialog.showErrorAlert("Value too long. (" + String.valueOf(finalMaxLength) + " characters maximum)");
	        	else
	        	{
		        	// The text is read before dismissal so the value passed on is what was in the
		        	// box when OK was pressed.
		        	final String strPromptText = promptText.getText().toString();
		        	
			        dismissDialog(dialog);
			        
					textPromptListener.TextPromptOkPressed(strPromptText, alertId);
	        	}
	          }
	        });
	      }
	    });
	    
	    // Remove the window title bar
	    ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    // Show the dialog on screen.
	    showDialog(ad);
	    
		Window window = ad.getWindow();
		// The soft keyboard is requested to be visible as soon as the window gets focus, so the
		// user can type straight away.
		window.setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Used to force the keyboard onto the screen
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    
    /**
     * Shows a dialog with a text box were user can input a value
     *
     * @param title The Title for the dialog
     * @param prompt The label test that describes the textbox
     * @param listener The events listener
     * @param alertId The Id to associate to the dialog
     * @param maxLength Maximum length the value inserted can be. Set to null for no limit
     * @param dfltValue Default value that is written on the textbox. Set to null for no default value.
     */
    public static void showTextPrompt(String title, String prompt, final SxTextPromptListener listener, final String alertId, Integer maxLength, String dfltValue)
    {
    	// A null inputType keeps the layout's default input type.
    	showTextPrompt(title, prompt, listener, alertId, maxLength, dfltValue, null);
    }
    
    /**
     * Shows a dialog with a text box were user can input a value
     *
     * @param title The Title for the dialog
     * @param prompt The label test that describes the textbox
     * @param listener The events listener
     * @param alertId The Id to associate to the dialog
     */
    public static void showTextPrompt(String title, String prompt, final SxTextPromptListener listener, final String alertId)
    {
    	// The prompt has no length limit, no default text and the layout's input type.
    	showTextPrompt(title, prompt, listener, alertId, null, null, null);
    }
    
    /**
     * Shows a dialog with 2 text box were user can input a values
     *
     * @param title The Title for the dialog
     * @param prompt1 The label text that describes 1st textbox
     * @param prompt2 The label text that describes 2nd textbox
     * @param dfltText1 Default value that is written on the 1st textbox. Set to null for no default value
     * @param dfltText2 Default value that is written on the 2nd textbox. Set to null for no default value
     * @param listener The events listener
     * @param alertId The Id to associate to the dialog
     */
    public static AlertDialog showTextPrompt2(String title, String prompt1, String prompt2, String dfltText1, String dfltText2, final SxTextPromptListener2 listener, final String alertId)
    {
    	// Saves the event listener for later use on button click event	
    	textPrompt2Listener = listener;
    	
    	// The listener is stored in its own static field, separate from showTextPrompt's, so one
    	// single prompt and one double prompt can be open at once without replacing each other's
    	// listener.
    	LayoutInflater inflater = (LayoutInflater) Sx.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	final View promptView = inflater.inflate(R.layout.prompt_text_2, null);
    	
    	final TextView promptLabel1 = (TextView) promptView.findViewById(R.id.lblPromptTxt2_Label1);
    	final EditText promptText1 = (EditText)promptView.findViewById(R.id.txtPromptTxt2_Text1);
    	
    	final TextView promptLabel2 = (TextView) promptView.findViewById(R.id.lblPromptTxt2_Label2);
    	final EditText promptText2 = (EditText)promptView.findViewById(R.id.txtPromptTxt2_Text2);
    	
    	promptLabel1.setText(prompt1);
    	promptLabel2.setText(prompt2);
    	
    	if(!Sx.IsNullorEmpty(dfltText1))
    		promptText1.setText(dfltText1);
    	
    	if(!Sx.IsNullorEmpty(dfltText2))
    		promptText2.setText(dfltText2);
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sx.getContext());
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setView(promptView);
		
		alertDialogBuilder.setNegativeButton(Sx.getContext().getString(R.string.lib_Alert_Cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dismissDialog(dialog);
			}
		});
		
		// Unlike the single prompt, OK always closes this dialog and passes on both values, with
		// no validation.
		alertDialogBuilder.setPositiveButton(Sx.getContext().getString(R.string.lib_Alert_OK), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dismissDialog(dialog);
				
				textPrompt2Listener.TextPrompt2OkPressed(promptText1.getText().toString(), promptText2.getText().toString(), alertId);
			}
		});
		
		// Show the dialog on screen.
		AlertDialog ad = alertDialogBuilder.create();
	    ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    showDialog(ad);
	    
		Window window = ad.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Used to force the keyboard onto the screen
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// The dialog is returned so the caller can keep a reference to it, for example to dismiss
		// it from code.
		return ad;
    }
    
    /**
	 * Display a list prompt dialog
	 * 
	 * @param listener The events listener
	 * @param adapter Adapter for the list
	 * @param title Title of the dialog to display
	 * @param message Message to display
	 * @param noItemSelectedMsg Message to display if no item is selected and the OK button is pressed
	 * @param alertId Associated Alert Id
	 */
	public static void showListPrompt(SxListPromptListener listener, final SxListPromptBaseAdapter<?> adapter, String title, String message, final String noItemSelectedMsg, final String alertId)
	{
		// Saves the event listener for later use on button click event
		listPromptListener = listener;

		// The listener is static, so only the listener from the latest list prompt receives the OK
		// event.
		LayoutInflater inflater = (LayoutInflater) Sx.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.custom_dialog_list, null);

		final ListView lv = (ListView) convertView.findViewById(R.id.lstCustomList);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap records the selection in the adapter and redraws the rows. The OK check
				// below reads the selection back from the adapter.
				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();
			}
		});

		// Set up a listener so that when the list is scrolled the focus is cleared
		lv.setOnScrollListener(new AbsListView.OnScrollListener()
			{
			@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					/*
					 * Clear entry focus. This will stop the underlying Edit box from getting focus and re-showing the soft keyboard
					 */
					if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)
					{
						// Get the current focused view (i.e. the edit box the keyboard belongs to)
						if (SxSession.context instanceof Activity)
						{
							View currentFocus = ((Activity)SxSession.context).getCurrentFocus();

							// If this is the first time round this could be null
							if (currentFocus != null)
								currentFocus.clearFocus();
						}
					}
				}

				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{

				}
		});

		// The checked position -1 starts the list with nothing checked. The null listener leaves
		// item taps to the handler set above.
		final AlertDialog ad = new AlertDialog.Builder(Sx.getContext()).setView(convertView).setTitle(title).setMessage(message).setSingleChoiceItems(adapter, -1, null).setNegativeButton(R.string.lib_Alert_Cancel, null)
				.setPositiveButton(R.string.lib_Alert_OK, null).create();

		// Used to prevent the dialog being dismissed when OK is pressed while no item is selected
		ad.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface dialog)
			{
				// Buttons exist only after show, so both handlers are replaced here. Replacing
				// them stops AlertDialog from dismissing on its own, which keeps the dialog open
				// when nothing is selected.
				Button posButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);

				posButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// If no item is selected, alert the user and do not dismiss the dialog
						if (adapter.getSelectedIndex() == -1)
							SxDialog.showErrorAlert(noItemSelectedMsg);
						// Otherwise, send the selected item back to the calling activity
						else
						{
							// Close the dialog
							dismissDialog(dialog);

							// Fire event to pass the selected item back to calling activity
							listPromptListener.ListPromptOkPressed(lv.getAdapter().getItem(lv.getCheckedItemPosition()), alertId);
						}
					}
				});

				Button negButton = ad.getButton(AlertDialog.BUTTON_NEGATIVE);

				// Override negative button's listener so the dialog is closed through dismissDialog
				negButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Close the dialog
						dismissDialog(dialog);
					}
				});
			}
		});

		showDialog(ad);

		// Set the alert window layout after it is displayed so that it is based around the underlying layout
		Window window = ad.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Each device is listed by name with its address as the second value. The list prompt reports
	 * OK with the alert id "Bluetooth".
	 */
	public static void showDiscoveredPrinters(SxListPromptListener listener, ArrayList<BluetoothDevice> items)
	{
		// Convert the Bluetooth device entries to a format the library can display in the list
		ArrayList<SxSelectableObject> selectableItems = new ArrayList<SxSelectableObject>();
		
		for(BluetoothDevice btDevice : items)
		{
			// A device whose name cannot be read yields a null name here. The icon is the same for
			// every row.
			SxSelectableObject item = new SxSelectableObject(btDevice.getName(), btDevice.getAddress(), Sx.getContext().getResources().getDrawable(R.drawable.bt_print_icon));
			
			selectableItems.add(item);
		}
		
		// Create an adapter and populate it with the Bluetooth device entries
		SxSelectableListAdapter adapter = new SxSelectableListAdapter(Sx.getContext(), R.layout.selectable_row_template, selectableItems);
		
		// An empty device list still opens the prompt. OK then always shows the
		// no-printer-selected error.
		showListPrompt(listener, adapter, Sx.getContext().getResources().getString(R.string.lib_Alert_Bluetooth_Title), Sx.getContext().getResources().getString(R.string.lib_Alert_Bluetooth_Message), Sx.getContext().getResources().getString(R.string.lib_Alert_Bluetooth_NoPrinterSelected), "Bluetooth");
	}
	
	/**
     * Displays an About dialog box
     * 
     * @param logoResourceName the resource name of the logo to use as image of the Logo view 
     * @param connectedDBName the name of the Database the session is connected with 
     * @param connectedWebServerUrl the URL of the WebServer the session is connected with
     */
	@SuppressWarnings("deprecation")
	public static void showAboutDialog(String logoResourceName, String connectedDBName, String connectedWebServerUrl)
    {
		// Passing null counts hides both count rows in the About dialog.
		showAboutDialog(logoResourceName, connectedDBName, connectedWebServerUrl, null, null);
	}
	
	/**
     * Displays an About dialog box
     * 
     * @param logoResourceName the resource name of the logo to use as image of the Logo view 
     * @param connectedDBName the name of the Database the session is connected with 
     * @param connectedWebServerUrl the URL of the WebServer the session is connected with
     * @param cachedItems the number items that were cached from the database
     * @param itemLookup the number items that can be looked up against the database
     */
	@SuppressWarnings("deprecation")
	public static void showAboutDialog(String logoResourceName, String connectedDBName, String connectedWebServerUrl, Integer cachedItems, Integer itemLookup)
    {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sx.getContext());
		
		// This dialog can be closed with Back. That path does not go through dismissDialog, so the
		// cancel listener lowers the active-dialog counter. After OK, dismissDialog has already
		// cleared mAlertDialog, so the counter is not lowered twice.
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if (mAlertDialog == dialog)
					dismissDialog(dialog);
			}
		});
		
		// Getting the layout inflater
	    LayoutInflater inflater =  LayoutInflater.from(Sx.getContext());
	    
	    // Setting the layout of the popup
	    View view = inflater.inflate(R.layout.about_dialog, null);
	    
	    // Attaching the layout to the popup window
	    alertDialogBuilder.setView(view);
	    
	    TabHost tabHost = (TabHost) view.findViewById(R.id.TabHost01);
	    // setup must run before any tab is added when the TabHost is not hosted by a TabActivity.
	    // Without it, addTab fails.
	    tabHost.setup();

	    // Creating tab for the first Tab
	    TabHost.TabSpec spec1 = tabHost.newTabSpec("tab1");
	    spec1.setIndicator("About");
	    spec1.setContent(R.id.sclAbout_scroll1);
	    
	    // Displaying the version number of the app
	    TextView appVersion = (TextView) view.findViewById(R.id.lblAbout_AppVersionValue);

	    try
	    {
	    	// The flag 0 asks for no extra package data, since only versionName is needed.
	    	appVersion.setText(Sx.getContext().getPackageManager().getPackageInfo(Sx.getContext().getPackageName(), 0).versionName);
	    }
	    catch(PackageManager.NameNotFoundException e)
	    {
	    	// Failed to load the version number so show an empty string
	    	appVersion.setText("");
	    }
	    
		// Load the logo image for the drawable by its resource name
	   ImageView logo = (ImageView) view.findViewById(R.id.imgAbout_SyrinxLogo);
	   // getIdentifier returns 0 when no drawable has this name, and getDrawable(0) then throws.
	   // logoResourceName must name an existing drawable in this app's package.
	   logo.setImageDrawable(Sx.getContext().getResources().getDrawable(Sx.getContext().getResources().getIdentifier(logoResourceName, "drawable", Sx.getContext().getPackageName().toString())));
	    
	    // Display the id of the device
	    TextView deviceId = (TextView) view.findViewById(R.id.lblAbout_DeviceIdValue);
	    deviceId.setText(SxDevice.getId());
	    
	    // Display what database the app is connected to
	    TextView connectedTo = (TextView) view.findViewById(R.id.lblAbout_ConnectedToValue);
	    connectedTo.setText(connectedDBName);
	    
	    // Display what web server URL is currently being used
	    TextView webServiceURL = (TextView) view.findViewById(R.id.lblAbout_WebServiceValue);
	    webServiceURL.setText(connectedWebServerUrl);
	    
	    // If the number of cached items is set then set the text for it
	    if (cachedItems != null)
	    {
	    	TableRow cachedItemsRow = (TableRow) view.findViewById(R.id.rowAbout_CachedItems);
	    	cachedItemsRow.setVisibility(View.VISIBLE);
		    
	    	TextView cachedItemsValue = (TextView) view.findViewById(R.id.lblAbout_CachedItemsValue);
		    cachedItemsValue.setText(String.valueOf(cachedItems));
	    }
	    
	    // If the number of lookup items is set then set the text for it
	    if (itemLookup != null)
	    {
	    	TableRow itemLookupRow = (TableRow) view.findViewById(R.id.rowAbout_ItemLookup);
	    	itemLookupRow.setVisibility(View.VISIBLE);
		    
	    	TextView itemLookupValue = (TextView) view.findViewById(R.id.lblAbout_ItemLookupValue);
		    itemLookupValue.setText(String.valueOf(itemLookup));
	    }
	    
	    // Add the first tab
	    tabHost.addTab(spec1); 
	    
	    // If there are any system options that are to be displayed then display the second tab
	    if(!SxOpt.getDisplayedSystemOptions().isEmpty())
	    {
		    // Creating tab for second tab
		    TabHost.TabSpec spec2 = tabHost.newTabSpec("tab2");
		    spec2.setIndicator("System Options");
		    spec2.setContent(R.id.lstAbout_SystemOptions);
		    
		    ListView sysOptListView = (ListView) view.findViewById(R.id.lstAbout_SystemOptions);
		    sysOptListView.setAdapter(new SxSystemOptionsAdapter(Sx.getContext() ,SxOpt.getDisplayedSystemOptions()));
		    
		    tabHost.addTab(spec2);
	    }
		
		// Defining the negative button event
		alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dismissDialog(dialog);
			}
		});
		
		AlertDialog ad = alertDialogBuilder.create();
	    ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDialog(ad);
		
		Window window = ad.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    }
	
	public static void ShowEmailRecipientsDialog(final SxJob selectedJob)
	{		
		// This copy is made so that changes to the list remain local to the email form until OK is pressed
		final ArrayList<SxEmailContact> OriginalContacts = selectedJob.getEmailContacts();
		final ArrayList<SxEmailContact> Contacts = new ArrayList<SxEmailContact>();
		for(SxEmailContact contact : OriginalContacts)
		{
			Contacts.add(new SxEmailContact(contact));
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sx.getContext());

		alertDialogBuilder.setCancelable(true);

		// Getting the layout inflater
		LayoutInflater inflater = LayoutInflater.from(Sx.getContext());

		// Setting the layout of the popup
		final View EmailRecipientsView = inflater.inflate(R.layout.email_recipients, null);

		// Attaching the layout to the popup window
		alertDialogBuilder.setView(EmailRecipientsView);
		
		// the recipient list view, this list is used to show the contacts to use in the email
		final ListView RecipientsList = (ListView) EmailRecipientsView.findViewById(R.id.lstEmailRecipientsList);
		// The adapter is bound to the copied list, so adding to Contacts and notifying the adapter
		// shows new rows.
		RecipientsList.setAdapter(new SxEmailRecipientsSelectListAdapter(Sx.getContext(), R.layout.email_recipients_row_template, Contacts));
		
		// the text box containing the new email address to add to the list
		final TextView NewEmailAddress = (TextView) EmailRecipientsView.findViewById(R.id.txtEmailRecipient);
		// add button to add the email address to the list
		final Button AddAddress = (Button) EmailRecipientsView.findViewById(R.id.btnEmailRecipient);
		// line used to separate the parts of the email recipients popup
		final View line = EmailRecipientsView.findViewById(R.id.VietEmailRecipientsListLine);
		
		// Clear the focus if the list is moved
		RecipientsList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				/*
				 * Clear entry focus. This will stop the underlying Edit box from getting focus and re-showing the soft keyboard
				 */
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)
				{
					// Get the current focused view (i.e. the edit box the keyboard belongs to)
					if (SxSession.context instanceof Activity)
					{
						View currentFocus = ((Activity)SxSession.context).getCurrentFocus();

						// If this is the first time round this could be null
						if (currentFocus != null)
							currentFocus.clearFocus();
					}
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});
		
		// If there are no contacts in the list then hide the line
		if(Contacts.size() == 0)
		{
			line.setVisibility(View.GONE);
		}
		
		// add button event handler
		AddAddress.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				// if entered text is not blank
				if(!NewEmailAddress.getText().toString().equals(""))
				{
					// if there is an @ in the entered text
					if(NewEmailAddress.getText().toString().contains("@"))
					{
						// convert string into an object and add to the list from the recipient list view
						SxEmailContact contact = new SxEmailContact();
						contact.setContactEmail(NewEmailAddress.getText().toString());
						// Addresses added by hand get a fixed display name and start ticked, so
						// they are included without an extra tap.
						contact.setContactName("Additional Recipient");
						// make sure its ticked to be sure its included in the email
						contact.setIsSelected(true);
						Contacts.add(contact);
						// clear the text box
						NewEmailAddress.setText("");
						
						// if the recipient list is available
						if(RecipientsList != null)
						{
							// notify that they have been newly added
							((ArrayAdapter<?>)RecipientsList.getAdapter()).notifyDataSetChanged();
						}
						
						// unhide the line
						line.setVisibility(View.VISIBLE);
					}
					else
					{
						SxDialog.displayToastMessage("An email address must contain an @ symbol");
					}
				}
				else
				{
					SxDialog.displayToastMessage("Please provide an Email Address");
				}
			}
		});
		
		// Defining the negative button event
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dismissDialog(dialog);
			}
		});
		
		// Defining the positive button event
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, int id)
			{
				// if any text has remained in the text box then its worth saving it before saving the main list, no notification given here
				if(NewEmailAddress.getText().toString().contains("@"))
				{
					SxEmailContact contact = new SxEmailContact();
					contact.setContactEmail(NewEmailAddress.getText().toString());
					contact.setContactName("Additional Recipient");
					contact.setIsSelected(true);
					Contacts.add(contact);
					NewEmailAddress.setText("");
					
					if(RecipientsList != null)
					{
						((ArrayAdapter<?>)RecipientsList.getAdapter()).notifyDataSetChanged();
					}
					
					line.setVisibility(View.VISIBLE);
				}
				
				// copy the edited list back into the job's contact list
				OriginalContacts.clear();
				for(SxEmailContact contact : Contacts)
				{
					OriginalContacts.add(contact);
				}
				
				// reset the to field of the email object we are editing so it reflects the changes
				selectedJob.setEmailTo(SxFormat.GetRecipientsFromList(selectedJob.getEmailContacts()));
				
				// hide the popup
				dismissDialog(dialog);
			}
		});

		
		alertDialogBuilder.setTitle(R.string.lib_Email_Recipients_Title);
		
		// Show the dialog on screen.
		AlertDialog ad = alertDialogBuilder.create();
		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// If the activity is still running then show the popup
		if (!(SxSession.context instanceof Activity) || !((Activity)SxSession.context).isFinishing())
		{
			showDialog(ad);
		}
		
		Window window = ad.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Displays what ever string is passed to it in the center of the screen as a quick popup that then disappears
	 * 
	 * @param message The message to be displayed as a popup
	 */
	public static void displayToastMessage(String message)
	{
		displayToastMessage(message, true);
	}
	
	/**
	 * Displays what ever string is passed to it as a quick popup that then disappears
	 * 
	 * @param message The message to be displayed as a popup
	 * @param center should the message be displayed in the center of the screen
	 */
	public static void displayToastMessage(String message, boolean center)
	{
		// create a notification object and tell it what context it should be in and what message to display
		Toast toast = Toast.makeText(Sx.getContext(), message, Toast.LENGTH_SHORT);
		
		// The x and y offsets are 0, so the toast sits exactly at the centre or at the bottom
		// edge.
		toast.setGravity(center ? Gravity.CENTER : Gravity.BOTTOM, 0, 0);

		// display the notification
		toast.show();
	}
	
	/**
	 * Progress dialog
	 */
	private static ProgressDialog pd_load;
	
	/**
     * Shows a Loading popup Dialog 
     */
	public static void showLoading(String name)
	{
		// A new progress dialog is created only when none is showing. A second call while one is
		// visible keeps the first message and ignores the new name.
		if(pd_load == null || !pd_load.isShowing())
		{
			pd_load = ProgressDialog.show(Sx.getContext(), Sx.getContext().getText(R.string.lib_Alert_Wait).toString(), name, true);
	        // The progress dialog cannot be cancelled by the user, so cancelLoading is the only
	        // way it closes here.
	        pd_load.setCancelable(false);
		}
	}
	
	/**
     * Closes a loading popup Dialog if there is one
     */
	public static void cancelLoading()
	{
		// The reference is kept after closing. showLoading relies on isShowing to decide whether
		// to create a new one.
		if(pd_load != null)
		{
			pd_load.dismiss();
			pd_load.cancel();
		}
	}
	
	//The active AlertDialog
	private static AlertDialog mAlertDialog;
	
	/**
	 * Shows the AlertDialog 
	 * 
	 * @param ad AlertDialog to show
	 */
	public static void showDialog(AlertDialog ad)
	{
		// Only the last shown dialog is tracked. Showing another replaces the reference even while
		// the previous one is still open.
		mAlertDialog = ad;

		ad.show();

		// Every dialog shown through this method adds one to the session counter. hasActiveDialog
		// reads that counter.
		SxSession.mNumberOfActiveDialogs++;
	}
	
	/**
	 * Dismiss the AlertDialog 
	 * 
	 * @param ad AlertDialog to dismiss
	 */
	public static void dismissDialog(DialogInterface ad)
	{		
		// The tracked dialog is cleared whichever dialog is being dismissed.
		mAlertDialog = null;
		
		ad.cancel();

		// The counter is lowered but never below 0, so an extra dismissal cannot make it negative.
		if (SxSession.mNumberOfActiveDialogs > 0)
			SxSession.mNumberOfActiveDialogs--;
	}

	/**
	 * @return Active AlertDialog being displayed or NULL
	 */
	public static AlertDialog isDialogShowing()
	{			
		// Only the last dialog passed to showDialog is checked. Other dialogs that are still open
		// are not reported.
		return (mAlertDialog != null && mAlertDialog.isShowing()) ? mAlertDialog : null;
	}
	
	/**
	 * Check if a Dialog is showing, this is used in preference to isDialogShowing as it will also check for
	 * alternative sources of Dialogs i.e. the ProgressDialog.
	 * 
	 * @return True if a Dialog is showing.
	 */
	public static boolean hasActiveDialog()
	{
		// The progress dialog is not counted by showDialog, so it is checked separately here.
		return (SxSession.mNumberOfActiveDialogs > 0) || ((pd_load != null && pd_load.isShowing()));
	}
	
	public static AlertDialog showSignatureDialog(AlertDialog.Builder adBuilder)
	{
		// The caller builds the dialog, and this method only shows it and counts it as active. It
		// should be closed with dismissDialog so the counter drops.
		AlertDialog ad = adBuilder.create();
		showDialog(ad);
		
		return ad;
	}
	
	
	
	/**
	 * Dialog fragment showing a time picker with an additional Clear button.
	 */
	public static class TimePickerFragment extends DialogFragment
	{	
		private TimePickerDialog.OnTimeSetListener onTimeSetListener;
		private DialogInterface.OnClickListener onTimeClearedListener;
		/**
		 * These are boxed so that null can mean no default was given.
		 */
		private Integer mHour, mMin;
		
		public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener)
		{
			onTimeSetListener = listener;
		}
		
		public void setOnTimeClearedListener(DialogInterface.OnClickListener listener)
		{
			onTimeClearedListener = listener;
		}
		
		public void setDefaultTime(Integer hour, Integer min)
		{	
			
			mHour = hour;
			mMin = min;
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			
			// Defaults are filled from the current time only when unset. After the first creation
			// they persist in the fragment, so a recreated dialog starts from the same time.
			if(mHour == null)
				mHour = c.get(Calendar.HOUR_OF_DAY);
			if(mMin == null)
				mMin = c.get(Calendar.MINUTE);
			

			TimePickerDialog dialog = new TimePickerDialog(Sx.getContext(), onTimeSetListener, mHour, mMin,
					DateFormat.is24HourFormat(Sx.getContext()));

			// The neutral Clear button passes the dialog to onTimeClearedListener. It may be null,
			// in which case the button just closes the dialog.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", onTimeClearedListener);

			// Create a new TimePickerDialog instance and return it
			return dialog;
		}
	
		
	}
	

	public static class DatePickerFragment extends DialogFragment
	{
		private android.app.DatePickerDialog.OnDateSetListener onDateSetListener;
		/**
		 * minDate stays 0 until a valid date is parsed, which sets the picker's minimum to the
		 * Unix epoch.
		 */
		private long minDate;
		public void setOnDateSetListener(android.app.DatePickerDialog.OnDateSetListener onDateSetListener)
		{
			this.onDateSetListener = onDateSetListener;
		}

		/**
		 * Sets the minimum selectable date from a dd-MMM-yyyy string; unparsable values are ignored.
		 */
		public void setMinDate(String minDate)
		{
			// The month abbreviation is parsed in the device's default locale, so the month text
			// must match that locale.
			SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy"); 
			try
			{
				// A string that does not parse leaves any previously set minimum unchanged. A null
				// string is not caught here.
				Date d = f.parse(minDate);
				this.minDate = d.getTime();
			}
			catch (ParseException e)
			{
				
			}
			
			
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Use the current date as the default date in the date picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar months are zero-based, which is the form DatePickerDialog expects, so no
			// adjustment is needed.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			

			// Create a new DatePickerDialog instance and return it
			DatePickerDialog dpd = new DatePickerDialog(Sx.getContext(), onDateSetListener, year, month, day);
			// The minimum date is applied on every creation, including recreation, from the value
			// stored in the fragment.
			dpd.getDatePicker().setMinDate(minDate);
			return dpd;
		}
	}
}
