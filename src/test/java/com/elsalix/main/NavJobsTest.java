/*
 * Checks that the job page's map button plans trips in a navigation app running in-process, falls
 * back to the maps app without it, and handles the postcode lookup and its pick list. Before each
 * test the navigation app starts on a free port, and that port is published under the client's
 * port system property; after each test both are undone. Each planned trip is recorded in
 * nav.trips, which assertTrip reads from its end, while StartApp.outside holds any intent sent
 * outside the app. The last two tests call the client library directly to check how it decodes
 * data objects at both protocol levels, compares them, and delivers callbacks and errors.
 */
package com.elsalix.main;

import static com.elsalix.main.StartApp.back;
import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.current;
import static com.elsalix.main.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navapp.NavAppError;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.internals.ClientInvocationHandler;
import com.obsatro.navapp.internals.ListenerInvocationHandler;
import com.obsatro.navapp.internals.ReflectionInvoker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.NavApp;

/** The map button plans trips in the navigation app (its stand-in, in-process), with the postcode lookup and its pick list. */
public class NavJobsTest extends AppTest
{
	/**
	 * A fresh instance per test, so its trips list starts empty in each one.
	 */
	private NavApp nav;

	@Before
	public void startNavigationApp() throws Exception
	{
		// Port 0 lets the system pick a free port, which getPort then reports.
		nav = NavApp.start(0);
		System.setProperty(ClientInvocationHandler.PORT_PROPERTY, String.valueOf(nav.getPort()));
	}

	@After
	public void stopNavigationApp() throws Exception
	{
		// The property is cleared so that no later test reaches a stopped app by mistake.
		nav.stop();
		System.clearProperty(ClientInvocationHandler.PORT_PROPERTY);
	}

	/** Presses the map button and gives the navigation app a moment to answer. */
	private static void map() throws Exception
	{
		click("imgJobDetail_MapButton");
		settle(1);
	}

	private void assertTrip(double latitude, double longitude)
	{
		// Reads the newest trip; the coordinates are compared exactly, with a delta of 0, since
		// they pass through without arithmetic.
		Routeable trip = nav.trips.get(nav.trips.size() - 1);
		assertEquals(latitude, trip.getLatitude(), 0);
		assertEquals(longitude, trip.getLongitude(), 0);
	}

	@Test
	public void theMapButtonPlansATripToTheJobsPosition() throws Exception
	{
		logIn("JSMITH");
		click("Deliver generator, mixer and lighting tower");
		map();
		assertTrip(53.794, -1.541);
		// No intent left the app, so the trip went to the navigation app alone.
		assertNull(StartApp.outside);
		assertTrue(Session.navManager.isNavEnabled());
	}

	@Test
	public void aPostcodeWithOneMatchPlansThereAndWithSeveralOffersThemToPick() throws Exception
	{
		logIn("JSMITH");
		click("250 hour service on site");
		// Closes the alert this job opens with before the map button can be pressed.
		click("OK");
		map();
		assertTrip(53.7198, -1.8606);
		back();

		click("Collect mixers and breaker");
		map();
		// The second job's postcode has several matches, so no new trip is added yet and a pick
		// list is offered instead.
		assertEquals(1, nav.trips.size());
		assertEquals(current().getString(R.string.lib_Alert_PickAddress_Message), alert());
		click("OK");
		// Pressing OK with nothing picked gives the no-address alert rather than planning a trip.
		assertEquals(current().getString(R.string.lib_Alert_PickAddress_NoAddressSelected), alert());
		click("OK");
		click("Horton Mills, 40, Great Horton Road");
		// Picking a row shows its postcode line, and OK then plans the trip there.
		assertTrue(StartApp.find("BD7 1DP, United Kingdom, GB") != null);
		click("OK");
		assertTrip(53.7896, -1.7648);
	}

	@Test
	public void anUnknownPostcodeAndASiteWithoutPostcodeOrPositionAreAlerted() throws Exception
	{
		// Blanks a postcode and drops its latitude and longitude in the seed, so the jobs below
		// have nothing valid to plan a trip to.
		reseed("\"adrPostCode\": \"WF1 2DD\", \"adrLat\": \"53.6833\", \"adrLong\": \"-1.4977\"", "\"adrPostCode\": \"\"");
		logIn("PJONES");
		click("Collect fencing panels from supplier");
		map();
		assertEquals("The postcode of this address is not valid.", alert());
		click("OK");
		back();

		click("Deliver breakers to plot 4");
		map();
		assertEquals("Could not plan trip as this site does not have a postcode or latitude and longitude set against it", alert());
		// Neither job reached the navigation app, so no trip was recorded at all.
		assertTrue(nav.trips.isEmpty());
	}

	@Test
	public void withoutTheNavigationAppTheMapButtonOpensTheMapsApp() throws Exception
	{
		// With the app stopped before login, the nav manager starts disabled and the map button
		// sends an intent to the maps app's package.
		nav.stop();
		logIn("JSMITH");
		assertFalse(Session.navManager.isNavEnabled());
		click("Deliver generator, mixer and lighting tower");
		map();
		assertEquals("com.google.android.apps.maps", StartApp.outside.getComponent().getPackageName());
	}

	@Test
	public void dataObjectsReadTheirFieldsAtBothProtocolLevels() throws Throwable
	{
		StartApp.launch();
		final List<Routeable> got = new ArrayList<>();
		Routeable.ListListener listener = new Routeable.ListListener()
		{
			@Override
			public void onRoutable(List<Routeable> routeables)
			{
				got.addAll(routeables);
			}
		};
		String address = "{\"postal_code\":\"HX1 1XY\",\"city\":\"Halifax\"}";
		// The new protocol nests data objects and carries its level; the old one nests them as text.
		String fresh = "{\"api_level\":2,\"getLatitude\":53.7198,\"getAddress\":{\"api_level\":2,\"getAddress\":" + address + "}}";
		// The old form puts the nested address object into getAddress as a string, not as an
		// object.
		String old = new JSONObject().put("getLatitude", 53.7198).put("getAddress", new JSONObject().put("getAddress", new JSONObject(address)).toString()).toString();
		for (String routeable : new String[] {fresh, old})
		{
			got.clear();
			// Dispatches an onRoutable request with id 7 whose one argument is a list holding one
			// Routeable, at protocol level 2.
			ReflectionInvoker.invokeRequest(listener, Routeable.ListListener.class.getName(), new JSONObject("{\"interface\":\"com.obsatro.navapp.Routeable$ListListener\","
					+ "\"method\":\"onRoutable\",\"request_id\":7,\"args\":[{\"java.util.List\":[{\"com.obsatro.navapp.Routeable\":" + routeable + "}]}]}"), null, 2);
			assertEquals(53.7198, got.get(0).getLatitude(), 0);
			// Neither form carries getLongitude, so it reads as 0.
			assertEquals(0, got.get(0).getLongitude(), 0);
			assertEquals("Halifax", got.get(0).getAddress().getAddress().optString("city"));
		}

		// Made with no error callback; makeRouteable builds objects that carry level 2 and compare
		// and hash by their coordinates, so equal coordinates give equal objects and a changed
		// longitude does not.
		NavAppClient client = NavAppClient.Factory.make(RuntimeEnvironment.getApplication(), null);
		Routeable a = client.makeRouteable(1.5, -2.5);
		assertEquals(-2.5, a.getLongitude(), 0);
		assertTrue(a.toString().contains("\"api_level\":2"));
		assertEquals(a, client.makeRouteable(1.5, -2.5));
		assertEquals(a.hashCode(), client.makeRouteable(1.5, -2.5).hashCode());
		assertNotEquals(a, client.makeRouteable(1.5, 2.5));
		client.close();

		// A listener proxy is equal to no object but a listener proxy of the same request.
		Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Routeable.ListListener.class},
				new ListenerInvocationHandler(7, null, Routeable.ListListener.class, 2));
		// Neither null nor a Routeable equals the proxy.
		assertFalse(proxy.equals(null));
		assertFalse(proxy.equals(a));
	}

	@Test
	public void callbacksReachTheirListenerOnTheMainThreadAndFailuresTheErrorCallback() throws Exception
	{
		StartApp.launch();
		final List<Object> heard = new ArrayList<>();
		NavAppClient client = NavAppClient.Factory.make(RuntimeEnvironment.getApplication(), new ErrorCallback()
		{
			@Override
			public void onError(NavAppError navAppError)
			{
				heard.add(navAppError);
			}
		});
		Routeable.ListListener listener = new Routeable.ListListener()
		{
			@Override
			public void onRoutable(List<Routeable> routeables)
			{
				// Records the list only when called on the main looper, otherwise null, so the
				// size check below fails for a call from another thread.
				heard.add(Looper.myLooper() == Looper.getMainLooper() ? routeables : null);
			}
		};
		// The lowercase postcode without its space still resolves to BD7 1DP.
		client.getGeoCoder().getRouteableFromLocationName("bd71dp", 1, listener);
		settle(1);
		assertEquals(1, ((List<?>) heard.get(0)).size());
		assertEquals("BD7 1DP", ((Routeable) ((List<?>) heard.get(0)).get(0)).getAddress().getAddress().optString("postal_code"));

		// The navigation app fails a call without a name.
		client.getGeoCoder().getRouteableFromLocationName(null, 1, listener);
		settle(1);
		// The failed call reached the error callback as a second entry, and the listener heard
		// nothing more.
		assertEquals(2, heard.size());
		assertTrue(heard.get(1) instanceof NavAppError);
		client.close();
	}
}
