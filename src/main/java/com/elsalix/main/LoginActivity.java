/*
 * Login screen for this app, built on the shared SxLoginActivity. It fills in the app id, web
 * service version and artwork, and points the change-server link at ChangeServerActivity. After a
 * successful base login, it opens MainActivity with the LoginSynch flag.
 */
package com.elsalix.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galvemex.SxPref;
import com.galvemex.activities.SxLoginActivity;

public class LoginActivity extends SxLoginActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppId = Session.AppID;

		// The version is saved to preferences and also set on the base-class field.
		SxPref.setStringPref("WebServiceVersion", getString(R.string.WEBSERVICE_VERSION));
		WebServiceVersion = getString(R.string.WEBSERVICE_VERSION);

		loginLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_background));
		syrinxTextImage.setImageDrawable(getResources().getDrawable(R.drawable.syrinx_text));

		// The change-server link opens the app's own screen, which sends AppId 1 like the rest of the app.
		changeServer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityForResult(new Intent(LoginActivity.this, ChangeServerActivity.class), 1);
			}
		});
	}
	
	@Override
	protected void Login() 
	{
		// MainActivity starts once the base Login call returns.
		super.Login();
        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        // LoginSynch tells MainActivity this launch came straight from a login.
        i.putExtra("LoginSynch", true);
        startActivity(i);
	}
}
