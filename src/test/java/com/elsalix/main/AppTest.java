package com.elsalix.main;

import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.settle;
import static com.elsalix.main.StartApp.type;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.WebService;

/** Runs the app through its screens against the web-service stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected WebService server;

	@Before
	public void startServer() throws Exception
	{
		server = WebService.start(0);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Restarts the stand-in from a copy of the seed with one text replaced. */
	protected void reseed(String text, String replacement) throws Exception
	{
		server.stop();
		Path seed = Files.createTempFile("seed", ".json");
		Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8").replace(text, replacement).getBytes("UTF-8"));
		server = WebService.start(0, seed.toString());
	}

	/** Starts the app and points it at the stand-in through the change-server screen. */
	protected void startAndChangeServer() throws Exception
	{
		StartApp.launch();
		click("Change Server");
		type("txtChangeServer_ServerAddress", "127.0.0.1:" + server.getPort());
		click("btnChangeServer_Save");
	}

	protected void logIn(String user) throws Exception
	{
		startAndChangeServer();
		type("txtLogin_UserName", user);
		click("btnLogin_Enter");
		settle(2);
	}

	/** The message of the alert on top, or null. */
	protected static String alert()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return null;
		TextView message = (TextView) d.findViewById(android.R.id.message);
		return message == null ? String.valueOf(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)) : message.getText().toString();
	}
}
