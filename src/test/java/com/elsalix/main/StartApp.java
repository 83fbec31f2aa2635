package com.elsalix.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here: the launcher activity that the manifest names
 * opens and what the screen shows is printed. Lines on standard input then drive it as a person would:
 * click LABEL (a view's text or id name, a list row's text, an action-bar item's id), type ID TEXT,
 * back, drawer (opens the side menu), wait SECONDS, show. Tests drive the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	public static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private static final Deque<Intent> intents = new ArrayDeque<>();
	private static int toastsSeen;

	public static void main(String[] args)
	{
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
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
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
		stack.clear();
		intents.clear();
		toastsSeen = 0;
		Application app = RuntimeEnvironment.getApplication();
		// The person allows what the app asks for.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle(0.5);
		return current();
	}

	public static Activity current()
	{
		return stack.isEmpty() ? null : stack.peek().get();
	}

	private static void start(Intent intent) throws Exception
	{
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty())
			stack.peek().pause().stop();
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		intents.push(intent);
	}

	/** Runs the main looper for a while, so that background calls and their replies land; follows activity starts and finishes and runs started services. */
	public static void settle(double seconds) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
			{
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
					start(next);
				else
					System.out.println("(intent for another app: " + next + ")");
			}
			while ((next = shadowOf(app).getNextStartedService()) != null)
				Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1);
			while (current() != null && current().isFinishing())
			{
				Activity done = stack.pop().pause().stop().destroy().get();
				Intent startedWith = intents.pop();
				if (!stack.isEmpty())
				{
					shadowOf(current()).receiveResult(startedWith, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
					stack.peek().restart().start().resume();
				}
			}
		}
		while (System.currentTimeMillis() < end);
	}

	public static void step(String line) throws Exception
	{
		String[] w = line.split(" ", 3);
		switch (w[0])
		{
			case "click": click(line.substring(6)); break;
			case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
			case "back": back(); break;
			case "drawer": drawer(); break;
			case "wait": settle(Double.parseDouble(w[1])); break;
			case "show": break;
			default: System.out.println("? commands: click LABEL, type ID TEXT, back, drawer, wait SECONDS, show");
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
		return find(top(), label);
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
			throw new IllegalArgumentException("nothing on screen called " + label);
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent())
			if (row.getParent() instanceof AdapterView && !(v instanceof CompoundButton))
			{
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int pos = list.getPositionForView(row);
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				return;
			}
		v.performClick();
	}

	public static void type(String id, String text)
	{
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
			if (!text.isEmpty() || v instanceof EditText)
				sb.append("  ").append(mark).append(text.isEmpty() ? "(" + t.getHint() + ")" : text)
					.append(idName(v) == null ? "" : "  #" + idName(v)).append('\n');
		}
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
