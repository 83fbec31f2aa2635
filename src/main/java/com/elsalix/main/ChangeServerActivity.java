/*
 * Lets the user enter a primary and an alternate server address, turns each into a full URL,
 * stores both in preferences, rebuilds Session.mDb from them and calls the CheckConnection web
 * method; a passing result closes the screen with RESULT_OK. A second button copies the two cached
 * JSON files held by Session.mJsonData and Session.mJsonPhoto into the public Downloads folder and
 * then empties them, but only after the user confirms. Replies from the dialog and the service
 * call come back through the SxDialogListener and SxServiceListener callbacks and are matched by
 * their string ids.
 */
package com.elsalix.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.galvemex.Sx;
import com.galvemex.SxDb;
import com.galvemex.SxDialog;
import com.galvemex.SxPref;
import com.galvemex.interfaces.SxDialogListener;
import com.galvemex.interfaces.SxServiceListener;
import com.galvemex.services.SxCallWebMethod;
import com.elsalix.dataobjects.ReturnCheckConnectionModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ChangeServerActivity extends Activity implements SxServiceListener, SxDialogListener
{

	private EditText serverAddress;
	private Button saveBtn;
    private Button clearCacheBtn;
	private EditText serverAddress2;
	/**
	 * URLs written to preferences; each starts empty and only changes when its box holds text at
	 * save time.
	 */
	private String url1 = "";
	private String url2 = "";
	
	/**
	 * Activity reference for the anonymous click listener, where this would mean the listener; it
	 * is cast to SxDialogListener when the clear-cache prompt is shown.
	 */
	private Context mThis = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_server);
		// copyJsonFilesandClear and the clear-cache prompt read Session.context, so it must point
		// at this activity before either runs.
		Session.setContext(this);

		serverAddress = (EditText)findViewById(R.id.txtChangeServer_ServerAddress);
		serverAddress2 = (EditText)findViewById(R.id.txtChangeServer_AltServerAddress);
		saveBtn = (Button)findViewById(R.id.btnChangeServer_Save);
        clearCacheBtn = (Button)findViewById(R.id.btnChangeServer_ClearCache);

		// Prefills both boxes with the URLs last saved under the keys Url and Url2.
		serverAddress.setText(SxPref.getStringPref("Url"));
		serverAddress2.setText(SxPref.getStringPref("Url2"));
	
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		AttachListeners();
	}

	private void AttachListeners()
	{
		saveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Saving needs at least one address; either box alone is enough.
				if (Sx.IsNullorEmpty(serverAddress.getText().toString()) && Sx.IsNullorEmpty(serverAddress2.getText().toString()))
				{
					SxDialog.showErrorAlert(getString(R.string.lib_ChangeServer_Alert_MissingURL));
				}
				else
				{
                    setWebServiceURLAndCheck();
				}

			}
		});

        clearCacheBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no JSON data object in Session there is nothing to copy, so no confirmation
                // is offered.
                if (Session.mJsonData == null)
                {
                    SxDialog.showErrorAlert(getResources().getString(R.string.lib_Alert_NoCachedData));
                }
                else
                {
                    // The prompt carries the id ClearCache, which DialogPositiveButtonPressed
                    // checks before copying and clearing.
                    SxDialog.showAlert(getResources().getString(R.string.lib_Alert_Warning),
                            getResources().getString(R.string.lib_Alert_ClearCache),
                            Session.context.getResources().getString(R.string.lib_Alert_No),
                            Session.context.getResources().getString(R.string.lib_Alert_Yes),
                            (SxDialogListener) mThis,"ClearCache");
                }

            }
        });
	}
		
	public void setWebServiceURLAndCheck()
	{
        if (!Sx.IsNullorEmpty(serverAddress.getText().toString()))
        {
            // Check that URL has the service path, a trailing slash and a scheme.
            // If not, add them
            url1 = serverAddress.getText().toString().replace(" ", "");
            if (!url1.toLowerCase(Locale.getDefault()).replace("http://", "").replace("https://", "").contains("/"))
            {
                // No path - add the service path
                url1 += "/SyrinxAndroidService/";
            }

            if (!url1.toLowerCase(Locale.getDefault()).endsWith("/"))
            {
                // No trailing slash - add it
                url1 += "/";
            }

            // The scheme test runs last, after the path is added; an address with neither prefix
            // gets plain http.
            if (!url1.toLowerCase(Locale.getDefault()).startsWith("http://") && !url1.toLowerCase(Locale.getDefault()).startsWith("https://"))
                url1 = "http://" + url1;
        }

        // The alternate address goes through the same three steps as the first one.
        if (!Sx.IsNullorEmpty(serverAddress2.getText().toString()))
        {
            // Check that URL has the service path, a trailing slash and a scheme.
            // If not, add them
            url2 = serverAddress2.getText().toString().replace(" ", "");
            if (!url2.toLowerCase(Locale.getDefault()).replace("http://", "").replace("https://", "").contains("/"))
            {
                // No path - add the service path
                url2 += "/SyrinxAndroidService/";
            }

            if (!url2.toLowerCase(Locale.getDefault()).endsWith("/"))
            {
                // No trailing slash - add it
                url2 += "/";
            }

            if (!url2.toLowerCase(Locale.getDefault()).startsWith("http://") && !url2.toLowerCase(Locale.getDefault()).startsWith("https://"))
                url2 = "http://" + url2;
        }

        // Both keys are written even when a box was empty, storing that URL's current value.
        SxPref.setStringPref("Url", url1);
        SxPref.setStringPref("Url2", url2);
        // Replaces the shared connection so the check below and later calls use the new URLs, each
        // passed with the preference key it was saved under.
        Session.mDb = new SxDb(url1, "Url", url2, "Url2");
        testConnection();
	}

	private void testConnection()
	{
		// The save handler already ensures one box has text; this guard keeps the service call
		// from running otherwise.
		if(!Sx.IsNullorEmpty(serverAddress.getText().toString())|| !Sx.IsNullorEmpty(serverAddress2.getText().toString()))
		{
			SxDialog.showLoading(getResources().getString(R.string.lib_ChangeServer_Alert_Checking));
			// ReturnCheckConnectionModel is passed as the expected result type, and the reply
			// returns to getResult with the call id CheckConnection.
			SxCallWebMethod serviceCall = new SxCallWebMethod(this, ReturnCheckConnectionModel.class, Session.mDb, "CheckConnection", "CheckConnection");
			serviceCall.execute((String) null);
		}
	}

	@Override
	public void getResult(Object result, String CallId)
	{
		// The loading dialog opened in testConnection is closed before the reply is inspected,
		// whatever it holds.
		SxDialog.cancelLoading();
		
		// When Session.CheckWebServiceReturnModel rejects the reply, finish is not called and the
		// screen stays open for another try.
		if (Session.CheckWebServiceReturnModel(result))
		{
			if (CallId == "CheckConnection")
			{
				// RESULT_OK tells the launching activity that the new addresses passed the check.
				setResult(RESULT_OK, new Intent());
		        finish();
			}
		}
	}

	//region interface overrides
	@Override
	public void DialogNegativeButtonPressed(String alertId)
	{

	}

	@Override
	public void DialogPositiveButtonPressed(String alertId)
	{
        // Only the ClearCache prompt has a positive action; the boolean from copyJsonFilesandClear
        // picks the info or the error alert.
        if (alertId == "ClearCache")
        {
            if (copyJsonFilesandClear())
                SxDialog.showInfoAlert("Cache Cleared");
            else
                SxDialog.showErrorAlert("Cache Not Cleared");
        }
	}
	//endregion

    // Copies the cached JSON files to the public Downloads folder, then clears them. Returns
    // false, with nothing cleared, when a copy fails.
    private boolean copyJsonFilesandClear()
    {
        // Declared outside the try so the catch can close whichever stream was open when a copy
        // failed.
        InputStream in = null;
        OutputStream out = null;

        try
        {
            byte[] buf;
            int len;
            // A cache file not written yet holds nothing: an empty one is copied and cleared.
            if (!new File(Session.context.getFilesDir(), Session.mJsonData.getJsonFileName()).exists())
                Session.mJsonData.saveJsonDataToFile("");
            in = new FileInputStream(new File(Session.context.getFilesDir(), Session.mJsonData.getJsonFileName()));
            // Any earlier JSONRawOutput.DAT in Downloads is overwritten.
            File rawJsonPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "JSONRawOutput.DAT");
            out = new FileOutputStream(rawJsonPath);
            buf = new byte[1024];
            // read returns -1 at end of file, which ends the loop; at most 1024 bytes are copied
            // per pass.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.flush();
            // Both streams are closed here because the same variables are reused for the photo
            // copy below.
            in.close();
            out.close();

            // The photo cache goes through the same steps into JSONPhotoOutput.DAT.
            if (!new File(Session.context.getFilesDir(), Session.mJsonPhoto.getJsonFileName()).exists())
                Session.mJsonPhoto.saveJsonDataToFile("");
            in = new FileInputStream(new File(Session.context.getFilesDir(),Session.mJsonPhoto.getJsonFileName()));
            File rawPhotoPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "JSONPhotoOutput.DAT");
            out = new FileOutputStream(rawPhotoPath);
            buf = new byte[1024];
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.flush();
            in.close();
            out.close();
            // Registers both copies with the media scanner so they appear in the media store; the
            // completion callback does nothing.
            MediaScannerConnection.scanFile(Session.context, new String[]{
                    rawJsonPath.toString(), rawPhotoPath.toString() }, null,
                            new MediaScannerConnection.OnScanCompletedListener()
                            {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri)
                                    {
                                    }
                            });
            // The caches are emptied only after both copies succeed, so an exception in either
            // copy leaves both caches as they were.
            Session.mJsonData.saveJsonDataToFile("");
            Session.mJsonPhoto.saveJsonDataToFile("");
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Close failures are ignored so the method still returns false.
            try
            {
                if (in != null) in.close();
                if (out != null) out.close();
            }
            catch (Exception closeError) { }
            return false;
        }
    }




}
