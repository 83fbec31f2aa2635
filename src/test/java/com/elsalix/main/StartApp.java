package com.elsalix.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvemex.SxSession;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, its host here: the launcher activity that the manifest names
 * opens and what the screen shows is printed. Lines on standard input then drive it as a person would:
 * click LABEL (a view's text or id name, a list row's text, an action-bar item's id), type ID TEXT,
 * back, drawer (opens the side menu), draw (a stroke across the top window), select ID TEXT (an entry of a drop-down list), photo PATH and pick PATH (the camera
 * or the gallery hands back the image file PATH), tick TEXT (a list row's check box), scan CODE (the scanner's camera sees
 * that barcode), nfc HEX (a tag with that id is held to the phone), leave and return (the person leaves the app and comes back),
 * alarm (the alarms the app set go off while away), wait SECONDS, show; row TEXT (the command after it acts only in the list row
 * that shows TEXT), location on|off and network on|off (as in the phone's settings). Tests drive the app through the same steps.
 * The start draws with Robolectric's native graphics, so that a drawn stroke has its pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	public static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private static final Deque<Intent> intents = new ArrayDeque<>();
	private static int toastsSeen;
	/** The newest intent for another app (the camera, the gallery), until photo or pick answers it. */
	public static Intent outside;
	/** The Bluetooth devices in range, found by a discovery: a label printer and a phone unless a run sets others. */
	public static final List<BluetoothDevice> nearby = new ArrayList<>();
	/** Runs the app's background tasks one at a time, as AsyncTask does, where settle can see them. */
	private static final ThreadPoolExecutor background = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	/** The list row that "row TEXT" set for the next command, and the one that the current command looks in (else the top window). */
	private static View nextRow, within;

	public static void main(String[] args)
	{
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void run() throws Exception
	{
		launch();
		System.out.println(screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
		{
			if (line.trim().isEmpty())
				continue;
			System.out.println("> " + line);
			try
			{
				step(line.trim());
			}
			catch (RuntimeException e)
			{
				System.out.println("(could not: " + e + ")");
			}
			System.out.println(screen());
		}
	}

	/** Starts the launcher activity that the manifest names. */
	public static Activity launch() throws Exception
	{
		// A new start: no dialog of an earlier run is left open.
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
		// Nor the app's record of its open dialog, which belongs to the earlier run.
		Field open = com.galvemex.SxDialog.class.getDeclaredField("mAlertDialog");
		open.setAccessible(true);
		open.set(null, null);
		SxSession.mNumberOfActiveDialogs = 0;
		// Nor a receiver of its local broadcasts, as in a new process.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Nor the jobs of an earlier run, which the app would otherwise write out and send again,
		// nor its navigation client.
		SxSession.setJobLists(null);
		Session.navManager = null;
		ShadowPausedAsyncTask.overrideExecutor(background);
		stack.clear();
		intents.clear();
		nearby.clear();
		nearby.add(bluetoothDevice("Label printer", "AC:3F:A4:52:10:07", BluetoothClass.Device.Major.IMAGING | 0x80));
		nearby.add(bluetoothDevice("Phone", "5C:F7:E6:31:22:0A", BluetoothClass.Device.PHONE_SMART));
		toastsSeen = 0;
		Application app = RuntimeEnvironment.getApplication();
		// The person allows what the app asks for.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// The device has an id, as every device has.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// The device has a camera app and its media store.
		ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// A new run reads the FileProvider's folders again: each run has its own.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// It has NFC and a back camera, mounted as on phones (turned 90 degrees).
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		outside = null;
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle(0.5);
		return current();
	}

	/** A Bluetooth device in range with this name, address and class of device. */
	public static BluetoothDevice bluetoothDevice(String name, String address, int deviceClass)
	{
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(name);
		shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
		return d;
	}

	public static Activity current()
	{
		return stack.isEmpty() ? null : stack.peek().get();
	}

	private static void start(Intent intent) throws Exception
	{
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty())
			windowStopped(stack.peek().pause().stop().get(), true);
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		intents.push(intent);
	}

	/** Runs the main looper for a while and then until background calls are done, so that their replies land; follows activity starts and finishes and runs started services. */
	public static void settle(double seconds) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + (long) (seconds * 1000), limit = end + 30000;
		boolean more;
		do
		{
			// Decided before this round, so that a reply posted by a task that just ended is still run.
			more = System.currentTimeMillis() < end || System.currentTimeMillis() < limit && (background.getActiveCount() > 0 || !background.getQueue().isEmpty());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// A drawer sliding open or shut moves on, as drawn frames would move it.
			View drawer = current() == null ? null : current().findViewById(R.id.drawer_layout);
			if (drawer != null)
				drawer.computeScroll();
			Thread.sleep(20);
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
			{
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
					start(next);
				else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction()))
				{
					// The person allows Bluetooth to be turned on.
					shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
					shadowOf(current()).receiveResult(next, Activity.RESULT_OK, null);
				}
				else
				{
					outside = next;
					System.out.println("(intent for another app: " + next + ")");
				}
			}
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			if (bt != null && bt.isDiscovering())
			{
				// The devices in range answer a discovery, then it finishes.
				for (BluetoothDevice d : nearby)
					app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
				bt.cancelDiscovery();
				app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
			while ((next = shadowOf(app).getNextStartedService()) != null)
				Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1);
			while (current() != null && current().isFinishing())
			{
				Activity done = stack.pop().pause().stop().destroy().get();
				Intent startedWith = intents.pop();
				if (!stack.isEmpty())
				{
					// As on a device: the activity behind starts again, gets a result if it asked for one, then resumes.
					windowStopped(stack.peek().restart().start().get(), false);
					if ((int) ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
						"getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, startedWith)), "requestCode") >= 0)
						shadowOf(current()).receiveResult(startedWith, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
					stack.peek().resume();
				}
			}
			if (current() != null)
				frame(current().getWindow().getDecorView());
		}
		while (more);
	}

	/** As the system tells a window whose activity stops or starts: a stopped window is not measured or laid out. */
	private static void windowStopped(Activity a, boolean stopped)
	{
		if (a.getWindow().getDecorView().getViewRootImpl() != null)
			ReflectionHelpers.callInstanceMethod(a.getWindow().getDecorView().getViewRootImpl(), "setWindowStopped", ReflectionHelpers.ClassParameter.from(boolean.class, stopped));
	}

	/** What drawing a frame does besides painting: scrolls in motion (a pager turning to a page) move on. */
	private static void frame(View v)
	{
		v.computeScroll();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				frame(((ViewGroup) v).getChildAt(i));
	}

	public static void step(String line) throws Exception
	{
		String[] w = line.split(" ", 3);
		within = nextRow;
		nextRow = null;
		switch (w[0])
		{
			case "row": nextRow = listRow(line.substring(4)); break;
			case "location": location(w[1].equals("on")); break;
			case "network": network(w[1].equals("on")); break;
			case "click": click(line.substring(6)); break;
			case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
			case "back": back(); break;
			case "drawer": drawer(); break;
			case "leave": stack.peek().pause().stop(); break;
			case "alarm": alarm(); break;
			case "return": stack.peek().restart().start().resume(); settle(0.5); break;
			case "wait": settle(Double.parseDouble(w[1])); break;
			case "draw": draw(); break;
			case "select": select(w[1], w.length > 2 ? w[2] : ""); break;
			case "photo": photo(line.substring(6)); break;
			case "pick": pick(line.substring(5)); break;
			case "tick": tick(line.substring(5)); break;
			case "scan": scan(w[1]); break;
			case "nfc": nfc(w[1]); break;
			case "show": break;
			default: System.out.println("? commands: click LABEL, type ID TEXT, back, drawer, draw, select ID TEXT, photo PATH, pick PATH, tick TEXT, scan CODE, nfc HEX, row TEXT, location on|off, network on|off, leave, alarm, return, wait SECONDS, show");
		}
	}

	/** The window a person sees on top: the newest showing dialog, else the current activity. */
	public static View top()
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				return dialogs.get(i).getWindow().getDecorView();
		return current().getWindow().getDecorView();
	}

	public static View find(String label)
	{
		return find(within != null ? within : top(), label);
	}

	/** Shown, and on the screen (not a pager's page beside the current one). */
	private static boolean seen(View v)
	{
		return v.getVisibility() == View.VISIBLE && (v.getWidth() == 0 || v.getGlobalVisibleRect(new Rect()));
	}

	private static View find(View v, String label)
	{
		if (!seen(v))
			return null;
		if (label.equals(idName(v)) || v instanceof TextView && label.equalsIgnoreCase(((TextView) v).getText().toString().trim()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null)
					return f;
			}
		return null;
	}

	public static void click(String label) throws Exception
	{
		tap(label);
		settle(0.5);
	}

	private static void tap(String label) throws Exception
	{
		View v = find(label);
		int id = current().getResources().getIdentifier(label, "id", current().getPackageName());
		// An action-bar item: its action view, from the menu items the activity keeps.
		for (Field f : current().getClass().getDeclaredFields())
			if (v == null && id != 0 && MenuItem.class.isAssignableFrom(f.getType()))
			{
				f.setAccessible(true);
				MenuItem item = (MenuItem) f.get(current());
				if (item != null && item.getItemId() == id && item.isVisible())
					v = MenuItemCompat.getActionView(item);
			}
		if (v == null)
			throw new IllegalArgumentException("nothing on screen called " + label + "\n" + screen());
		// A tab title beside the current one: the strip turns its pager one page towards it.
		if (v.getParent() instanceof PagerTitleStrip)
		{
			ViewPager pager = (ViewPager) ((View) v.getParent()).getParent();
			pager.setCurrentItem(pager.getCurrentItem() + ((ViewGroup) v.getParent()).indexOfChild(v) - 1, false);
			return;
		}
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent())
			if (row.getParent() instanceof AdapterView && !(v instanceof CompoundButton) && !v.hasOnClickListeners())
			{
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int pos = list.getPositionForView(row);
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				return;
			}
		v.performClick();
	}

	/** Picks the entry TEXT of the drop-down list ID, as a tap on the list and then on the entry do. */
	public static void select(String id, String text) throws Exception
	{
		Spinner list = (Spinner) find(id);
		for (int i = 0; i < list.getCount(); i++)
		{
			View row = list.getAdapter().getDropDownView(i, null, list);
			if (row instanceof TextView && text.equals(((TextView) row).getText().toString().trim()))
				list.setSelection(i);
		}
		settle(0.5);
	}

	/** A finger's stroke across the middle of the top window, as on a signature pad. */
	public static void draw() throws Exception
	{
		View w = top();
		float x = w.getWidth() / 4f, y = w.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 2 * x, y - 20, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 3 * x, y + 20, 0));
		settle(0.5);
	}

	/** The camera app takes the image in the file PATH as its photo: it writes it where the app's camera intent (or its chooser's camera choice) asks, and returns. */
	public static void photo(String path) throws Exception
	{
		Intent camera = outside;
		if (Intent.ACTION_CHOOSER.equals(camera.getAction()))
			for (Parcelable p : camera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
				if (MediaStore.ACTION_IMAGE_CAPTURE.equals(((Intent) p).getAction()))
					camera = (Intent) p;
		try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
		{
			Files.copy(Paths.get(path), out);
		}
		answer(null);
	}

	/** The gallery hands back the image file PATH, as the media store holds it. */
	public static void pick(String path) throws Exception
	{
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DATA, new File(path).getAbsolutePath());
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		answer(new Intent().setData(RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image)));
	}

	private static void answer(Intent data) throws Exception
	{
		shadowOf(current()).receiveResult(outside, Activity.RESULT_OK, data);
		outside = null;
		settle(0.5);
	}

	/** Taps the check box of the list row that shows TEXT. */
	public static void tick(String text) throws Exception
	{
		checkBox(listRow(text)).performClick();
		settle(0.5);
	}

	/** The list row that shows TEXT. */
	private static View listRow(String text)
	{
		View row = find(text);
		if (row == null)
			throw new IllegalArgumentException("nothing on screen called " + text + "\n" + screen());
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		return row;
	}

	/** The device's location (its GPS and network providers) switched on or off, as in the phone's settings. */
	public static void location(boolean on)
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** The device's network (Wi-Fi) connected or switched off, as in the phone's settings. */
	public static void network(boolean on)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static CompoundButton checkBox(View v)
	{
		if (v instanceof CompoundButton)
			return (CompoundButton) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (checkBox(((ViewGroup) v).getChildAt(i)) != null)
				return checkBox(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** The open scanner screen's camera sees the barcode CODE (Code 128) in the middle of the picture, upright as the person holds the phone. */
	public static void scan(String code) throws Exception
	{
		View scanner = ((ViewGroup) current().findViewById(android.R.id.content)).getChildAt(0);
		Field f = me.dm7.barcodescanner.core.BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
		f.setAccessible(true);
		// The camera opens in the background: the person waits for its picture.
		for (int i = 0; i < 40 && f.get(scanner) == null; i++)
			settle(0.25);
		Camera camera = ((me.dm7.barcodescanner.core.CameraWrapper) f.get(scanner)).mCamera;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The camera's frame (NV21: grey levels, then colour at half size) is the upright picture turned a quarter.
		int w = size.height, h = size.width;
		BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, w / 2, h / 4);
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
			{
				int bx = x - (w - bars.getWidth()) / 2, by = y - (h - bars.getHeight()) / 2;
				boolean dark = bx >= 0 && by >= 0 && bx < bars.getWidth() && by < bars.getHeight() && bars.get(bx, by);
				frame[y + (w - 1 - x) * h] = (byte) (dark ? 0 : 255);
			}
		// Robolectric's surfaces never get ready, so the preview that would pass frames on isn't running: the frame goes where the camera hands it.
		((Camera.PreviewCallback) scanner).onPreviewFrame(frame, camera);
		settle(0.5);
	}

	/** An NFC tag with the id HEX is held to the phone: the activity that asked for tags while in front gets it, as the system hands it over. */
	public static void nfc(String hex) throws Exception
	{
		byte[] id = new byte[hex.length() / 2];
		for (int i = 0; i < id.length; i++)
			id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(current());
		if (nfc == null || shadowOf(nfc).getEnabledActivity() != current())
			throw new IllegalStateException("no app on screen reads NFC tags");
		Intent tag = new Intent(shadowOf(shadowOf(nfc).getIntent()).getSavedIntent()).setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
			.putExtra(NfcAdapter.EXTRA_ID, id).putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0));
		stack.peek().newIntent(tag);
		settle(0.5);
	}

	public static void type(String id, String text)
	{
		if (find(id) == null)
			throw new IllegalArgumentException("nothing on screen called " + id + "\n" + screen());
		((EditText) find(id)).setText(text);
	}

	public static void back() throws Exception
	{
		press();
		settle(0.5);
	}

	private static void press()
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
			{
				dialogs.get(i).cancel();
				return;
			}
		current().onBackPressed();
	}

	public static void drawer()
	{
		((DrawerLayout) current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
	}

	/** The alarms the app set go off (time passes while the person is away). */
	public static void alarm() throws Exception
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) current().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			alarms.fireAlarm(a);
		settle(1);
		for (Notification n : shadowOf((NotificationManager) current().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
	}

	/** What the screen shows: activity, title, the top window's visible texts and the newest toast. */
	public static String screen()
	{
		StringBuilder sb = new StringBuilder();
		if (current() == null)
			return "(the app has closed)";
		sb.append("== ").append(current().getClass().getSimpleName()).append(": ").append(current().getTitle()).append('\n');
		texts(top(), sb);
		if (ShadowToast.shownToastCount() > toastsSeen)
			sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		toastsSeen = ShadowToast.shownToastCount();
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb)
	{
		if (!seen(v))
			return;
		if (v instanceof TextView)
		{
			TextView t = (TextView) v;
			String text = t.getText().toString().trim();
			String mark = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
			if (!text.isEmpty() || v instanceof EditText || v instanceof CompoundButton || t.getHint() != null && t.getHint().length() > 0)
				sb.append("  ").append(mark).append(text.isEmpty() && t.getHint() != null ? "(" + t.getHint() + ")" : text)
					.append(idName(v) == null ? "" : "  #" + idName(v)).append('\n');
		}
		else if (v instanceof ImageButton && v.getContentDescription() != null)
			sb.append("  [").append(v.getContentDescription()).append("]").append(idName(v) == null ? "" : "  #" + idName(v)).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	private static String idName(View v)
	{
		try
		{
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}
}
