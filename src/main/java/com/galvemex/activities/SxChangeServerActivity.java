/*
 * Lets the user enter a main and an alternate web service address, turns each into a full URL,
 * saves both in preferences and a new SxSession.mDb, then calls the CheckConnection web method and
 * finishes with RESULT_OK when the reply passes SxSession.CheckWebServiceReturnModel. The save
 * path runs from the click through setWebServiceURLAndCheck and testConnection to the asynchronous
 * getResult callback. A second button asks for confirmation; its positive answer comes back
 * through DialogPositiveButtonPressed, which copies the two cached JSON files to the public
 * Downloads folder and then empties them.
 */
package com.galvemex.activities;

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

import com.galvemex.R;
import com.galvemex.Sx;
import com.galvemex.SxDb;
import com.galvemex.SxDialog;
import com.galvemex.SxPref;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxReturnCheckConnectionModel;
import com.galvemex.interfaces.SxDialogListener;
import com.galvemex.interfaces.SxServiceListener;
import com.galvemex.services.SxCallWebMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class SxChangeServerActivity extends Activity implements SxServiceListener, SxDialogListener {

    private EditText serverAddress;
    private EditText serverAddress2;
    private Button saveBtn;
    private Button clearCacheBtn;

    /**
     * Built by setWebServiceURLAndCheck and starting empty, so a field left blank is saved as an
     * empty URL unless an earlier save in this activity filled it.
     */
    private String url1 = "", url2 = "";
    private boolean req2ndUrlCheck = false;
    private String connDBName = null;
    private String connServerName = null;

    /**
     * Kept so the anonymous click listener can pass this activity as the SxDialogListener that
     * receives the clear-cache answer.
     */
    private Context mThis = this;

    /**
     * Passed unchanged to SxCallWebMethod; nothing in this class assigns it.
     */
    protected int AppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_server);
        // Makes this activity the SxSession context before anything else in onCreate runs.
        SxSession.setContext(this);

        serverAddress = (EditText) findViewById(R.id.txtChangeServer_ServerAddress);
        serverAddress2 = (EditText) findViewById(R.id.txtChangeServer_AltServerAddress);
        saveBtn = (Button) findViewById(R.id.btnChangeServer_Save);
        clearCacheBtn = (Button) findViewById(R.id.btnChangeServer_ClearCache);

        // Prefills both fields from the "Url" and "Url2" keys, the same keys
        // setWebServiceURLAndCheck writes.
        serverAddress.setText(SxPref.getStringPref("Url"));
        serverAddress2.setText(SxPref.getStringPref("Url2"));

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        AttachListeners();
    }

    private void AttachListeners() {
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                req2ndUrlCheck = false;
                // Only both fields blank is an error; one address is enough to go on.
                if (Sx.IsNullorEmpty(serverAddress.getText().toString()) && Sx.IsNullorEmpty(serverAddress2.getText().toString())) {
                    SxDialog.showErrorAlert(
                            getString(R.string.lib_ChangeServer_Alert_MissingURL));
                } else {
                    setWebServiceURLAndCheck();
                }
            }
        });

        clearCacheBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is nothing to clear until an SxJsonFile has been set for data, as
                // SxLoginActivity does in its onCreate; otherwise the user is asked first, and the
                // answer returns under the "ClearCache" id.
                if (SxSession.mJsonData == null) {
                    SxDialog.showErrorAlert(getResources().getString(R.string.lib_Alert_NoCachedData));
                } else {
                    SxDialog.showAlert(getResources().getString(R.string.lib_Alert_Warning), getResources().getString(R.string.lib_Alert_ClearCache), getResources().getString(R.string.lib_Alert_No), getResources().getString(R.string.lib_Alert_Yes), (SxDialogListener) mThis, "ClearCache");
                }
            }
        });
    }

    /**
     * Builds url1 and url2 from the two fields, stores them, replaces SxSession.mDb and then tests
     * the connection; a blank field leaves its url as it was.
     */
    public void setWebServiceURLAndCheck() {
        if (!Sx.IsNullorEmpty(serverAddress.getText().toString())) {
            url1 = serverAddress.getText().toString().replace(" ", "");
            // Any slash after the scheme counts as a path the user gave, so "abc/x" keeps its path
            // and only gets a trailing "/".
            if (!url1.toLowerCase(Locale.getDefault()).replace("http://", "").replace("https://", "").contains("/")) {
                url1 += "/SyrinxAndroidService/";
            }

            if (!url1.toLowerCase(Locale.getDefault()).endsWith("/")) {
                url1 = url1 + "/";
            }

            if (!url1.toLowerCase(Locale.getDefault()).startsWith("http://") &&
                    !url1.toLowerCase(Locale.getDefault()).startsWith("https://")) {
                url1 = "http://" + url1;
            }
        }

        if (!Sx.IsNullorEmpty(serverAddress2.getText().toString())) {
            url2 = serverAddress2.getText().toString().replace(" ", "");
            if (!url2.toLowerCase(Locale.getDefault()).replace("http://", "").replace("https://", "").contains("/")) {
                url2 += "/SyrinxAndroidService/";
            }
            if (!url2.toLowerCase(Locale.getDefault()).endsWith("/")) {
                url2 = url2 + "/";
            }
            if (!url2.toLowerCase(Locale.getDefault()).startsWith("http://") &&
                    !url2.toLowerCase(Locale.getDefault()).startsWith("https://")) {
                url2 = "http://" + url2;
            }
        }

        // Both keys are written even when one url is empty, and SxLoginActivity builds its SxDb
        // from these same keys.
        SxPref.setStringPref("Url", url1);
        SxPref.setStringPref("Url2", url2);
        // The check below uses SxSession.mDb, so it has to be replaced before testConnection runs.
        SxSession.mDb = new SxDb(url1, "Url", url2, "Url2");

        testConnection();
    }

    private void testConnection() {
        if (!Sx.IsNullorEmpty(serverAddress.getText().toString())
                || !Sx.IsNullorEmpty(serverAddress2.getText().toString())) {
            SxDialog.showLoading(getResources().getText(R.string.lib_ChangeServer_Alert_Checking).toString());

            // The reply comes back asynchronously to getResult with the call id "CheckConnection",
            // and the loading dialog stays up until then; a single null String is passed where the
            // login calls pass a JSON body.
            SxCallWebMethod serviceCall = new SxCallWebMethod(this, SxReturnCheckConnectionModel.class, SxSession.mDb, "CheckConnection", AppId, "CheckConnection");

            serviceCall.execute((String)null);
        }
    }

    @Override
    public void getResult(Object result, String CallId) {
        // The loading dialog closes on every reply; the activity stays open unless the check
        // passes.
        SxDialog.cancelLoading();
        if (SxSession.CheckWebServiceReturnModel(result)) {

            if (CallId == "CheckConnection") {
                // RESULT_OK is what SxLoginActivity.onActivityResult waits for, with request code
                // 1, to show its success toast.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }

        }
    }

    @Override
    public void DialogNegativeButtonPressed(String alertId) {

    }

    @Override
    public void DialogPositiveButtonPressed(String alertId) {
        // Only the clear-cache dialog uses this activity as its listener, under the "ClearCache"
        // id.
        if (alertId == "ClearCache") {
            if (copyJsonFilesandClear()) {
                SxDialog.showInfoAlert("Cache Cleared");
            } else {
                SxDialog.showErrorAlert("Cache Not Cleared");
            }
        }
    }

    /**
     * Copies the cached JSON files to the Downloads folder, then clears them; false when a copy
     * failed and nothing was cleared
     */
    protected boolean copyJsonFilesandClear() {
        String jsonDownPath;
        String jsonPhotoDownPath;

        // Any exception, such as a null mJsonPhoto or a failed write to Downloads, lands in the
        // catch and returns false.
        try {
            // A cache file not written yet holds nothing: an empty one is copied and cleared.
            if (!new File(SxSession.context.getFilesDir(), SxSession.mJsonData.getJsonFileName()).exists()) {
                SxSession.mJsonData.saveJsonDataToFile("");
            }
            InputStream in = new FileInputStream(new File(SxSession.context.getFilesDir(), SxSession.mJsonData.getJsonFileName()));
            // The names are fixed, so each run overwrites the previous copies in Downloads.
            File rawJsonPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "JSONRawOutput.DAT");
            jsonDownPath = rawJsonPath.toString();

            OutputStream out = new FileOutputStream(rawJsonPath);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; data moves in chunks of up to
            // 1024 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            in.close();
            out.close();

            // The photo cache goes through the same create-if-absent and copy steps.
            if (!new File(SxSession.context.getFilesDir(), SxSession.mJsonPhoto.getJsonFileName()).exists()) {
                SxSession.mJsonPhoto.saveJsonDataToFile("");
            }
            InputStream photoIn = new FileInputStream(new File(SxSession.context.getFilesDir(), SxSession.mJsonPhoto.getJsonFileName()));

            File rawPhotoPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "JSONPhotoOutput.DAT");
            jsonPhotoDownPath = rawPhotoPath.toString();

            OutputStream photoOut = new FileOutputStream(rawPhotoPath);
            byte[] photoBuf = new byte[1024];
            int photoLen;
            while ((photoLen = photoIn.read(photoBuf)) > 0) {
                photoOut.write(photoBuf, 0, photoLen);
            }
            photoOut.flush();
            photoIn.close();
            photoOut.close();

            // Asks the media scanner to index both copies; the completion callback does nothing.
            MediaScannerConnection.scanFile(SxSession.context, new String[] { jsonDownPath, jsonPhotoDownPath }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    }

            );

            // The caches are emptied only here, after both copies have finished; an exception
            // above skips this.
            SxSession.mJsonData.saveJsonDataToFile("");
            SxSession.mJsonPhoto.saveJsonDataToFile("");
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
