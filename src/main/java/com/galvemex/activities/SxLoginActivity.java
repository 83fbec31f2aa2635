/*
 * Base login screen: on Enter it saves the typed user name, checks that a server address is saved
 * and the network is up, then sends a Logon request built from the name, the device's ANDROID_ID
 * and the current time. The reply comes back through getResult to Logon, which retries only on the
 * first null reply, stores the session id, and compares the server, database and user with those
 * of the last login. If they differ while the data cache holds JSON, a yes/no dialog must be
 * confirmed, and confirming it empties both caches. SetLoginDetailsAndCheckExpiry then records the
 * new details and may show a licence expiry warning before Login resets the job list state.
 * onRestart logs off any stored session, and the change-server link opens SxChangeServerActivity
 * with request code 1.
 */
package com.galvemex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galvemex.R;
import com.galvemex.Sx;
import com.galvemex.SxDb;
import com.galvemex.SxDialog;
import com.galvemex.SxFormat;
import com.galvemex.SxJsonFile;
import com.galvemex.SxPref;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxLogoffModel;
import com.galvemex.dataobjects.SxLogonModel;
import com.galvemex.dataobjects.SxReturnLogonModel;
import com.galvemex.dataobjects.SxReturnModel;
import com.galvemex.interfaces.SxDialogListener;
import com.galvemex.interfaces.SxServiceListener;
import com.galvemex.services.SxCallWebMethod;

/**
 * SxLoginActivity.java
 * Displays the login screen, where the user enters the username and can
 * open the screen for changing the webservice url.
 */

public abstract class SxLoginActivity extends Activity implements SxDialogListener, SxServiceListener {

    protected String WebServiceVersion;
    /**
     * Counts null Logon replies; only the first triggers a retry, and this class never resets it.
     */
    protected int loginAttempts = 0;
    /**
     * Kept from Logon so SetLoginDetailsAndCheckExpiry can still read it when a dialog answer
     * arrives later.
     */
    protected SxReturnLogonModel rLogonModel;
    /**
     * Passed to each SxCallWebMethod call; this class never sets it.
     */
    protected int AppId;

    protected Button enterBtn;
    protected TextView changeServer;
    protected EditText userName;
    protected ImageView syrinxTextImage;
    protected RelativeLayout loginLayout;

    /**
     * Called when activity opened
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SxSession.setContext(this);

        // Clears the stored session at start, so onRestart only logs off a session stored by a
        // later successful Logon.
        SxPref.setStringPref("SessionId", "");

        setContentView(R.layout.activity_login);

        syrinxTextImage = (ImageView) findViewById(R.id.imgLogin_SyrinxText);
        loginLayout = (RelativeLayout) findViewById(R.id.rlyLogin_Layout);
        userName = (EditText) findViewById(R.id.txtLogin_UserName);
        enterBtn = (Button) findViewById(R.id.btnLogin_Enter);
        changeServer = (TextView) findViewById(R.id.lblLogin_ChangeServer);

        // Prefills the name saved by the Enter button.
        userName.setText(SxPref.getStringPref("UserName"));

        // Both cache objects are created here, before any Logon reply; Logon and the "Unsynched"
        // answer read and empty them, and SxChangeServerActivity's clear-cache button checks that
        // mJsonData is set.
        SxSession.mJsonData = new SxJsonFile(SxSession.mJsonDataFileName);   // set to primary JSON file
        SxSession.mJsonPhoto = new SxJsonFile(SxSession.mJsonPhotoFileName);

        AttachListeners();

        SxSession.askToEnableGPS = true; // reset GPS
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



    }

    @Override
    protected void onRestart() {
        super.onRestart();

        SxSession.setContext(this);

        // A non-empty SessionId means a login succeeded before this screen was restarted, so that
        // server session is logged off; the id is cleared at once without waiting for the reply.
        if (!Sx.IsNullorEmpty(SxPref.getStringPref("SessionId"))) {
            SxSession.askToEnableGPS = true; // reset GPS

            SxLogoffModel logoff = new SxLogoffModel();
            logoff.SessionId = SxPref.getStringPref("SessionId");

            SxCallWebMethod serviceCall = new SxCallWebMethod(this,
                    SxReturnModel.class, SxSession.mDb,
                    "Logoff", AppId, "Logoff");
            serviceCall.execute(new Gson().toJson(logoff));

            SxPref.setStringPref("SessionId", "");
        }
    }

    /**
     * Attaches the button click listeners
     */
    private void AttachListeners() {
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before any check, so the name is kept even when login stops at a missing
                // URL or at no network.
                SxPref.setStringPref("UserName", userName.getText().toString());

                // Make sure one or the other web server address is defined
                if (Sx.IsNullorEmpty(SxPref.getStringPref("Url")) && Sx.IsNullorEmpty(SxPref.getStringPref("Url2"))) {
                    SxDialog.showErrorAlert(getString(R.string.lib_Login_Alert_MissingURL));
                } else {
                    // Check connection then start login service
                    if (Sx.hasNetworkConnection()) {
                        StartLoginService();
                    } else {
                        SxDialog.showErrorAlert(getString(R.string.lib_Alert_NoConnection));
                    }
                }
            }
        });

        changeServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SxLoginActivity.this, SxChangeServerActivity.class);
                // Request code 1 is the code onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Called when 'change server' journey completed
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Change server return
                SxSession.context = this;
                SxDialog.displayToastMessage("Connection successful");
            }
        }
    }

    /**
     * Start login service
     */
    private void StartLoginService() {
        // Trimmed, so a name made only of spaces counts as empty.
        String nameString = userName.getText().toString().trim();

        if (Sx.IsNullorEmpty(nameString)) {
            SxDialog.showErrorAlert(getText(R.string.lib_Login_Alert_MissingFields).toString());
        } else {
            SxDialog.showLoading(getText(R.string.lib_Alert_Wait).toString());

            // Rebuilt from the saved preferences on each attempt, so addresses saved by
            // SxChangeServerActivity are the ones used.
            SxSession.mDb = new SxDb(SxPref.getStringPref("Url"),"Url", SxPref.getStringPref("Url2"),"Url2");

            SxLogonModel logon = new SxLogonModel();
            logon.UserName = nameString;
            // Identifies the device by the platform's ANDROID_ID setting; ClientInfo is sent
            // empty.
            logon.DeviceId = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
            logon.ClientInfo = "";
            logon.ClientDate = SxFormat.getCurrentDateAndTime();

            SxCallWebMethod serviceCall = new SxCallWebMethod(this,
                    SxReturnLogonModel.class, SxSession.mDb,
                    "Logon", AppId, "Logon");
            serviceCall.execute(new Gson().toJson(logon));
        }
    }

    @Override
    public void getResult(Object result, String CallId) {
        // Only Logon replies are handled; the Logoff reply from onRestart also arrives here and is
        // ignored.
        if (CallId == "Logon") {
            Logon((SxReturnLogonModel) result);
        }
    }

    protected void Logon(SxReturnLogonModel model) {
        rLogonModel = model;

        SxDialog.cancelLoading();

        // The retry happens only when loginAttempts was 0 before the increment, so there is at
        // most one automatic retry in this activity's life.
        if (model == null) {
            if (loginAttempts++ == 0) {
                StartLoginService();
            }
        } else {
            if (SxSession.CheckWebServiceReturnModel(model)) {
                if (model.isLoggedOn) {
                    SxPref.setStringPref("SessionId", model.SessionId);

                    // The last server, database and user saved by SetLoginDetailsAndCheckExpiry;
                    // when the server or the database was never saved, the comparison is skipped
                    // and login goes ahead.
                    String prevDB = SxPref.getStringPref("LastConnDB");
                    String prevServ = SxPref.getStringPref("LastConnServer");
                    String prevUser = SxPref.getStringPref("LastUser");
                    if (!Sx.IsNullorEmpty(prevDB) && !Sx.IsNullorEmpty(prevServ)) {
                        // Names compare without case: a last login of "SRV\DB1" and a new reply of
                        // "srv\db1" count as the same, while "SRV\DB2" leads to the question when
                        // the data cache is not empty.
                        if (!prevDB.equalsIgnoreCase(model.DBName) || !prevServ.equalsIgnoreCase(model.ServerName)) {
                            // matches("") is true only for an empty string, so any cached JSON
                            // counts as unsynched; only mJsonData is checked, not the photo cache.
                            if (!SxSession.mJsonData.getJsonData().matches(""))
                                SxDialog.showYNAskDialog("Unsynched Changes", "You currently have unsynched changes for '" +
                                        prevServ + "\\" + prevDB + "' and are trying to connect to a webserver with " +
                                        "connection details for '" + model.ServerName + "\\" + model.DBName + "'. " +
                                        "If you proceed, you will " +
                                        "lose all unsynched changes for '" + prevServ + "\\" + prevDB + "'.  Are you sure " +
                                        "you want to continue?", this, "Unsynched");
                            else
                                SetLoginDetailsAndCheckExpiry();
                        } else if (!Sx.IsNullorEmpty(prevUser) &&
                                        !prevUser.equalsIgnoreCase(userName.getText().toString().trim())) {
                            if (!SxSession.mJsonData.getJsonData().matches(""))
                                SxDialog.showYNAskDialog("Unsynched Changes", "You currently have unsynched changes for the user '" +
                                        prevUser + "' and are trying to connect as a different user." +
                                        "If you proceed, you will lose all unsynched changes for '" + prevUser + "'.  " +
                                        "Are you sure you want to continue?", this, "Unsynched");
                            else
                                SetLoginDetailsAndCheckExpiry();
                        } else {
                            SetLoginDetailsAndCheckExpiry();
                        }
                    } else {
                        SetLoginDetailsAndCheckExpiry();
                    }
                } else {
                    SxDialog.showErrorAlert("Failed to login - unknown reason.");
                }
            }
        }
    }

    /**
     * Records this login's server, database and trimmed user as the baseline for the next Logon
     * comparison, and stores the web service version in the session.
     */
    protected void SetLoginDetailsAndCheckExpiry() {
        SxPref.setStringPref("LastConnServer", rLogonModel.ServerName);
        SxPref.setStringPref("LastConnDB", rLogonModel.DBName);
        SxPref.setStringPref("LastUser", userName.getText().toString().trim());
        SxSession.wsVersion = rLogonModel.WSVersion;

        // A non-null warning date shows an alert whose OK answer returns as "Expiry" and then
        // calls Login; otherwise Login runs at once.
        if (rLogonModel.ExpiryWarningDate != null) {
            SxDialog.showAlert("Warning", "This licence will expire on " + rLogonModel.ExpiryWarningDate, null, "OK", this, "Expiry");
        } else {
            Login();
        }
    }

    protected void Login() {
        // Clears any job lists from an earlier session and starts at index and offset 0; the name
        // is then stored under "Username", a different key from the "UserName" the Enter button
        // writes.
        SxSession.setJobLists(null);
        SxSession.setJobListIndex(0);
        SxSession.setJobListOffset(0);
        SxPref.setStringPref("Username", userName.getText().toString().trim());
    }

    /**
     * Declining either dialog does nothing, so the user stays on this screen with the session id
     * already stored.
     */
    @Override
    public void DialogNegativeButtonPressed(String alertId) {

    }

    @Override
    public void DialogPositiveButtonPressed(String alertId) {
        // Confirming the unsynched warning empties both the data and the photo caches before the
        // new login details are recorded.
        if (alertId == "Unsynched") {
            SxSession.mJsonData.saveJsonDataToFile("");
            SxSession.mJsonPhoto.saveJsonDataToFile("");
            SetLoginDetailsAndCheckExpiry();
        } else if (alertId == "Expiry") {
            Login();
        }
    }

}
