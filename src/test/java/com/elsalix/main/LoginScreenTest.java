/*
 * Launching the app with nobody logged in opens the login screen, with an editable user name
 * field, an Enter button and the label that offers a change of server.
 */
package com.elsalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest
{
	@Test
	public void launcherOpensTheLoginScreen() throws Exception
	{
		assertTrue(StartApp.launch() instanceof LoginActivity);
		assertTrue(StartApp.find("txtLogin_UserName") instanceof EditText);
		assertEquals("Enter", ((Button) StartApp.find("btnLogin_Enter")).getText().toString());
		assertTrue(StartApp.find("lblLogin_ChangeServer") instanceof TextView);
	}
}
