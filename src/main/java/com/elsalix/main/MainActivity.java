/*
 * Runs the main screen: a navigation drawer plus one content fragment tracked in
 * Session.currentFragment, from which synch, off hire, vehicle defect, custom checklist, completed
 * checks, scanning, NFC and logoff start. Web calls go through SxCallWebMethod with a call id that
 * getResult dispatches on; dialogs answer through the Dialog, TextPrompt and ListPrompt callbacks
 * with an alert id. The Synchronise service reports by broadcast to SynchroniseReceiver, which
 * rebuilds the session job data, keeps locally completed jobs that still have unsynched photos,
 * and tells the job list to refresh. Drawer positions shift with mWsVersion, so onCreate,
 * loadFragment and the click listener must agree.
 */
package com.elsalix.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvemex.BarcodeReader_ZXing;
import com.galvemex.Sx;
import com.galvemex.SxDb;
import com.galvemex.SxDialog;
import com.galvemex.SxJobHelper;
import com.galvemex.SxNavManager;
import com.galvemex.SxOpt;
import com.galvemex.SxPref;
import com.galvemex.SxSession;
import com.galvemex.adapters.SxMenuAdapter;
import com.galvemex.adapters.SxSelectableListAdapter;
import com.galvemex.dataobjects.SxChecklistQuestion;
import com.galvemex.dataobjects.SxEmailContact;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxLogoffModel;
import com.galvemex.dataobjects.SxMenuItem;
import com.galvemex.dataobjects.SxPhotoListObject;
import com.galvemex.dataobjects.SxProcessItem;
import com.galvemex.dataobjects.SxReturnModel;
import com.galvemex.dataobjects.SxReturnSqlResultsModel;
import com.galvemex.dataobjects.SxReturnSynchDAWorkItemsModel;
import com.galvemex.dataobjects.SxSelectableObject;
import com.galvemex.dataobjects.SxSqlProcModel;
import com.galvemex.dataobjects.SxSqlRow;
import com.galvemex.dataobjects.SxUnsynchedPhotoList;
import com.galvemex.fragments.SxPrintSettingsFragment;
import com.galvemex.fragments.SxUnsynchedPhotosFragment;
import com.galvemex.interfaces.SxDialogListener;
import com.galvemex.interfaces.SxListPromptListener;
import com.galvemex.interfaces.SxNfcListener;
import com.galvemex.interfaces.SxProgressListener;
import com.galvemex.interfaces.SxServiceListener;
import com.galvemex.interfaces.SxTextPromptListener;
import com.galvemex.interfaces.SxTextPromptListener2;
import com.galvemex.services.SxCallWebMethod;
import com.galvemex.services.SxNfcScan;
import com.elsalix.adapters.OffHireListAdapter;
import com.elsalix.adapters.OffHireStockListAdapter;
import com.elsalix.dataobjects.HireInfo;
import com.elsalix.dataobjects.HireInfoModel;
import com.elsalix.dataobjects.NewCustomChecklistModel;
import com.elsalix.dataobjects.OffHireModel;
import com.elsalix.dataobjects.ReturnHireInfoModel;
import com.elsalix.dataobjects.ReturnOffHireModel;
import com.elsalix.dataobjects.ReturnStockInfoModel;
import com.elsalix.dataobjects.ReturnVehicleDefect;
import com.elsalix.dataobjects.StockInfo;
import com.elsalix.dataobjects.StockInfoModel;
import com.elsalix.dataobjects.VehicleDefect;
import com.elsalix.services.AutoSynchManager;
import com.elsalix.services.Synchronise;

import java.util.ArrayList;

/**
 * Implements the prompt, dialog, service and progress listener interfaces so that every dialog and
 * web call started here reports back to this activity, which then tells the requests apart by the
 * string id passed when they were started.
 */
public class MainActivity extends AppCompatActivity implements SxTextPromptListener,SxTextPromptListener2,SxDialogListener,SxServiceListener,SxListPromptListener,SxProgressListener {

	/**
	 * Each value maps to exactly one fragment class in loadFragment; drawer positions are turned
	 * into one of these when loadFragment is called without a destination.
	 */
	public static enum MenuDestination {
		JOBLIST,
		JOBDETAIL,
		ITEMDETAIL,
		SETTINGS,
		UNSYNCHED,
		COMPLETEDJOBS
	}
		
	/**
	 * Registered in onCreate for the synch-complete broadcast and unregistered in onDestroy, so it
	 * only receives results while this activity exists.
	 */
	SynchroniseReceiver synchReceiver;
	private static String tags;
	
	/**
	 * Null on a device without NFC; onResume, onPause and onNewIntent all check it before touching
	 * foreground dispatch or scanning.
	 */
	private NfcAdapter mNfcAdapter;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * mDrawerTitle is shown while the drawer is open; mTitle holds the screen title, is updated by
	 * setTitle and is put back when the drawer closes.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Entry 0 is the non-clickable "MENU" header, so drawer positions of real entries start at 1.
	 */
	private SxMenuItem[] mMenuItems;
	/**
	 * Spinning animation for the synch icon; it repeats without end until resetSynch cancels it.
	 */
	private Animation rotation;
	
	private int mWsVersion;
	/**
	 * Contract chosen for off hire; it is kept between the confirmation dialogs because
	 * DialogPositiveButtonPressed and DialogNegativeButtonPressed receive only an alert id.
	 */
	private HireInfo mCurrentHireInfo = null;

	/**
	 * The three action views are cached by onCreateOptionsMenu and stay null until the menu has
	 * been built, so code that can run earlier checks them for null.
	 */
	private MenuItem synchItem = null;
	private MenuItem checklistItem = null;
	private MenuItem scanItem = null;

	/**
	 * True from the moment a synch starts until SynchroniseReceiver calls resetSynch; the synch
	 * button is ignored while it is set so a second synch cannot be started.
	 */
	private boolean isSynching = false;
	/**
	 * Set when an auto-synch result arrives while the screen is in the background; onResume then
	 * rebuilds the job screen from the new data and clears it.
	 */
	private boolean mAutoSynched = false;
	private AlertDialog PromptDialog = null;
	
	/**
	 * Scanned value kept by showScanResultOffHirePrompt until the user answers; mBarcodeScanned
	 * decides whether it is sent as a barcode or as an RFID value.
	 */
	private String ScanValue = null;

	/**
	 * These all point at this activity; they are passed to SxDialog so prompt answers come back to
	 * the callbacks below.
	 */
	private SxTextPromptListener mTextPromptListener;
	private SxTextPromptListener2 mTextPromptListener2;
	private SxListPromptListener mListPromptListener;

	/**
	 * Pending navigation targets for the job list: -1 means none. They ride on the refresh
	 * broadcast after the next successful synch and are reset there, so each target is used once.
	 */
	private int mGoToDoc = -1;
	private int mGoToMbw = -1;
	private boolean mGoToChecklist = false;
	
	/**
	 * True only for the first StartJobService after login, which is the one call that offers to
	 * upload unsynched photos before synching.
	 */
	private boolean fromLogin = false;
	private boolean reqSynch = false;
	private boolean mBarcodeScanned;
	/**
	 * Id handed to NotificationManager.notify; a later notification with the same id replaces the
	 * earlier one rather than adding a second.
	 */
	private int NOTIFICATION_ID;
	private int currentlyProcessedPhoto;

	
	/**
	 * Builds the drawer and first fragment, starts a synch when needed, registers the synch
	 * receiver and requests runtime permissions; setContentView must come before any findViewById
	 * below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		
		setContentView(R.layout.activity_main);



		// Set before any dialog can open, since dialogs started from the drawer or menu hand these
		// fields to SxDialog.
		mTextPromptListener = this;
		mTextPromptListener2 = this;
		mListPromptListener = this;

		Session.setContext(this);

		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (SxSession.wsVersion!=null)
			mWsVersion = Integer.parseInt(SxSession.wsVersion.replace(".", ""));
		
		// LoginSynch and GoToDoc are removed after reading so that getIntent().getExtras(), passed
		// to the first JobListFragment below, no longer carries them; GoToMbw and GoToChecklist
		// stay in the intent.
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			fromLogin = extras.getBoolean("LoginSynch");
			mGoToDoc = extras.getInt("GoToDoc",-1);
			mGoToMbw = extras.getInt("GoToMbw",-1);
			mGoToChecklist = extras.getBoolean("GoToChecklist",false);
			getIntent().removeExtra("LoginSynch");
			getIntent().removeExtra("GoToDoc");
		}
		

		// A synch runs when arriving from login or when the session has no job list yet;
		// setIsSynching is called first so the icon spins once the menu exists.
		if (fromLogin || Session.getJobLists()==null || reqSynch)  {
			setIsSynching(true);
			StartJobService();		
		}

		
		// The index of each entry is its drawer position, which DrawerItemClickListener and
		// loadFragment decode; inserting Completed Veh. Checks at 4 pushes every later entry down
		// by one.
		if (mWsVersion>=4370)  {
			mMenuItems = new SxMenuItem[9];
			mMenuItems[0] = new SxMenuItem("MENU",0,true);					
			mMenuItems[1] = new SxMenuItem("Job List",R.drawable.menu_joblist_icon,false);
			mMenuItems[2] = new SxMenuItem("Create Off Hire",R.drawable.menu_offhire_icon,false);
			mMenuItems[3] = new SxMenuItem("Create Vehicle Defect",R.drawable.menu_vehicle_defect,false);
			mMenuItems[4] = new SxMenuItem("Completed Veh. Checks",R.drawable.menu_completed_jobs,false);
			mMenuItems[5] = new SxMenuItem("Unsynched Photos",R.drawable.menu_unsynched_photos,false);
			mMenuItems[6] = new SxMenuItem("Print Settings",R.drawable.menu_print_settings_icon,false);
			mMenuItems[7] = new SxMenuItem("About",R.drawable.menu_about_icon,false);
			mMenuItems[8] = new SxMenuItem("Logout",R.drawable.menu_logout_icon,false);
		} else {
			mMenuItems = new SxMenuItem[8];
			mMenuItems[0] = new SxMenuItem("MENU",0,true);					
			mMenuItems[1] = new SxMenuItem("Job List",R.drawable.menu_joblist_icon,false);
			mMenuItems[2] = new SxMenuItem("Create Off Hire",R.drawable.menu_offhire_icon,false);
			mMenuItems[3] = new SxMenuItem("Create Vehicle Defect",R.drawable.menu_vehicle_defect,false);
			mMenuItems[4] = new SxMenuItem("Unsynched Photos",R.drawable.menu_unsynched_photos,false);
			mMenuItems[5] = new SxMenuItem("Print Settings",R.drawable.menu_print_settings_icon,false);
			mMenuItems[6] = new SxMenuItem("About",R.drawable.menu_about_icon,false);
			mMenuItems[7] = new SxMenuItem("Logout",R.drawable.menu_logout_icon,false);
		}
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Drawer takes two thirds of the screen width; the division comes first in integer
		// arithmetic, so 1080 px gives 1080 / 3 * 2 = 720 and 1000 px gives 333 * 2 = 666.
		int width = getResources().getDisplayMetrics().widthPixels / 3 * 2;
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mDrawerList.getLayoutParams();
		params.width = width;
		mDrawerList.setLayoutParams(params);

		mDrawerList.setAdapter(new SxMenuAdapter(this, mMenuItems));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The toggle swaps the action bar title between the screen title and the drawer title as
		// the drawer settles open or closed.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.lib_Menu_Open, R.string.lib_Menu_Close) {
			/** Called when a drawer has settled in a completely closed state */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(mTitle);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(mDrawerTitle);
				this.setHomeAsUpIndicator(0);
			} 
		};
		// Called here and again in onPostCreate, after any saved state has been restored, so the
		// indicator matches the drawer's real state.
		mDrawerToggle.syncState();

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		// One navigation manager lives in Session across activity instances; an existing one that
		// is enabled gets its client set again for this activity.
		if (Session.navManager==null)  {
			Session.navManager = new SxNavManager();
		} else {
			if (Session.navManager.isNavEnabled())
				Session.navManager.setNavAppClient();		
		}
		
		// On recreation the session variables are restored first, because setMenuTitle reads the
		// current job; on first launch a JobListFragment fills the frame without a back-stack
		// entry, so popping the back stack later always returns to it.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
			setMenuTitle();
		} else {
			// on first time display view for first nav item
			Fragment f = new JobListFragment();
			f.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
			Session.currentFragment = f;
			setMenuTitle();
		}
		
		// Loaded once and reused by every synch; INFINITE repeats make it spin until resetSynch
		// cancels it.
		rotation = AnimationUtils.loadAnimation(getApplication(), R.anim.rotate);
		rotation.setRepeatCount(Animation.INFINITE);

		// Only the local broadcast with this action reaches SynchroniseReceiver.
		IntentFilter intentFilter = new IntentFilter("com.elsalix.SynchroniseComplete");
		synchReceiver = new SynchroniseReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(synchReceiver, intentFilter);

		// If any one of the four permissions is missing, all four are requested together under
		// request code 1.
		String[] permList = new String[4];
		permList[0] = Manifest.permission.CAMERA;
		permList[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
		permList[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		permList[3] = Manifest.permission.ACCESS_FINE_LOCATION;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			int permissionRequestCode = 1;
			ActivityCompat.requestPermissions(this, permList, permissionRequestCode);
		}


	}
	
	/**
	 * Re-enables NFC dispatch while in front and stops any scheduled auto synch; if an auto synch
	 * finished in the background, the back stack is cleared and the current job's screen is
	 * rebuilt from the refreshed data.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mNfcAdapter!=null) 
			setupForegroundDispatch(this,mNfcAdapter);		
		
		AutoSynchManager.cancel(this);		
		// The current job is looked up again by its id because SynchroniseReceiver replaced the
		// session job list with new objects; a job no longer present leaves mCurrentJob null and
		// no detail screen is reloaded.
		if (mAutoSynched && Session.getCurrentJob()!=null) {
			SxJob mCurrentJob = null;
			for (SxJob j:Session.getJobLists()) {
				if (j.getSyrinxMbwId() == Session.getCurrentJob().getSyrinxMbwId()) {
					mCurrentJob = j;
					break;
				}
			}
			// popBackStack throws IllegalStateException once the state has been saved; the catch
			// then loads a fresh job list instead.
			try  {
				for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 0; i--) {
					getSupportFragmentManager().popBackStack();
				}
			} catch (RuntimeException ex) {
				loadFragment(null, MenuDestination.JOBLIST, null);
			}				
			if (mCurrentJob!=null)
				reloadJobSummaryForJob(mCurrentJob,null);
		}
		// Cleared on every resume so a single auto synch triggers at most one reload.
		mAutoSynched = false;
	}
	
	/**
	 * Foreground dispatch must be turned off before the activity leaves the front; auto synch is
	 * scheduled only when the THG01-AutoSynchDARefresh option exists, no dialog is showing and
	 * SxSession.allowAutoSynch is set.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mNfcAdapter!=null) 
			stopForegroundDispatch(this,mNfcAdapter);		
		if (SxOpt.getSystemOptionIntValueExact("THG01-AutoSynchDARefresh")!=null && !SxDialog.hasActiveDialog() && SxSession.allowAutoSynch) {
			AutoSynchManager.start(this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Session.createJsonFile(null) runs on every stop, as it also does at the end of a
		// successful synch.
		Session.createJsonFile(null);
	}

	/**
	 * Undoes onCreate's setup: closes the navigation client when enabled, cancels auto synch and
	 * unregisters the receiver registered there.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Session.navManager.isNavEnabled()) {
			Session.navManager.getNavAppClient().close();
		}
		AutoSynchManager.cancel(this);	
		LocalBroadcastManager.getInstance(this).unregisterReceiver(synchReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Session state goes into the bundle so onRestoreInstanceState can rebuild it after the
		// process or activity is recreated.
		Session.addSessionVariablesToBundle(outState);
	}
	
	/**
	 * onCreate calls this directly so session variables exist before setMenuTitle reads them; the
	 * framework calls it again after onStart, so recreateSessionVariables runs twice on
	 * recreation.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);					    
		Session.recreateSessionVariables(savedInstanceState);
	}

	/**
	 * Routes NFC tags to this activity while it is in front: the PendingIntent targets this same
	 * activity with SINGLE_TOP, so a tag arrives through onNewIntent instead of starting a new
	 * instance. Must be called while the activity is resumed.
	 */
	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
	    final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

	    IntentFilter[] filters = new IntentFilter[1];
	    // Only tags exposing the Ndef technology match, discovered through ACTION_TAG_DISCOVERED
	    // in the default category.
	    String[][] techList = new String[][]{ new String[]{ Ndef.class.getName()}};

	    filters[0] = new IntentFilter();
	    filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
	    filters[0].addCategory(Intent.CATEGORY_DEFAULT);

	    adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
	}
	
	public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		adapter.disableForegroundDispatch(activity);
	}

	/**
	 * Runs after onRestoreInstanceState, so the toggle picks up the restored drawer state.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync drawer toggle state after onRestoreInstanceState
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle adjust its indicator after rotation or other configuration changes.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows a fragment, chosen by destination or, when destination is null, decoded from a drawer
	 * position, which must then be non-null. Position 4 gives Completed Veh. Checks from version
	 * 4370, else Unsynched Photos; position 5 gives Unsynched Photos or Print Settings; any other
	 * position gives Print Settings, for example 6 from 4370.
	 */
	public void loadFragment(Integer position, MenuDestination destination, Bundle extras) {
		Session.currentFragment = null;

		if (destination==null) {
			if (position==1) destination = MenuDestination.JOBLIST;
			else if (position==4 && mWsVersion>=4370) destination = MenuDestination.COMPLETEDJOBS;
			else if (position==4 && mWsVersion<4370) destination = MenuDestination.UNSYNCHED;
			else if (position==5 && mWsVersion>=4370) destination = MenuDestination.UNSYNCHED;
			else if (position==5 && mWsVersion<4370) destination = MenuDestination.SETTINGS;
			else destination = MenuDestination.SETTINGS;
		}
		
		// Every MenuDestination value has a branch, so currentFragment is never left null here.
		if (destination == MenuDestination.JOBLIST )
			Session.currentFragment = new JobListFragment();
		else if (destination == MenuDestination.JOBDETAIL)
			Session.currentFragment = new Job_TabFragment();
		else if (destination == MenuDestination.ITEMDETAIL)
			Session.currentFragment = new Item_TabFragment();
		else if(destination == MenuDestination.SETTINGS )
			Session.currentFragment = new SxPrintSettingsFragment();
		else if(destination == MenuDestination.UNSYNCHED)
			Session.currentFragment = new SxUnsynchedPhotosFragment();
		else if(destination == MenuDestination.COMPLETEDJOBS)
			Session.currentFragment = new CompletedJobsFragment();

		if (extras!=null)
			Session.currentFragment.setArguments(extras);
		
		// commitAllowingStateLoss lets this run after onSaveInstanceState, as happens when a web
		// result arrives late, without throwing; the transaction may then be lost on restore. Each
		// load adds a back-stack entry, so Back returns to the previous screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,  Session.currentFragment).addToBackStack(Session.currentFragment.getTag()).commitAllowingStateLoss();
		// Only drawer-driven loads carry a position; those mark the entry as checked and close the
		// drawer.
		if (position!=null) {
			mDrawerList.setItemChecked(position, true);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		setMenuTitle();
	}
	
	/**
	 * Clears the back stack one entry at a time, then opens the job detail screen with the job's
	 * id under "JobId" in the arguments, keeping any extras the caller passed.
	 */
	public void reloadJobSummaryForJob(SxJob job, Bundle extras) {
		for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 0; i--) {
			getSupportFragmentManager().popBackStack();
		}
		Session.currentFragment = new Job_TabFragment();
		if (extras==null) 
			extras = new Bundle();
		
		extras.putInt("JobId", job.getSyrinxMbwId());
		loadFragment(null,MenuDestination.JOBDETAIL,extras);
	}
	
	/**
	 * Sets the action bar title from the current fragment's type; the job and item tab screens use
	 * the company name of Session.getCurrentJob, which must be non-null when either is showing.
	 */
	public void setMenuTitle() {
		if (Session.currentFragment instanceof Job_TabFragment || Session.currentFragment instanceof Item_TabFragment) {			
			SxJob job = Session.getCurrentJob();
			setTitle(job.getCompanyName());
		} else if (Session.currentFragment instanceof SxPrintSettingsFragment) {
			setTitle("Print Settings");
		} else if (Session.currentFragment instanceof JobListFragment) {
			setTitle("Job List");
		} else if(Session.currentFragment instanceof SxUnsynchedPhotosFragment) {
			setTitle("Unsynched Photos");		
		} else if(Session.currentFragment instanceof CompletedJobsFragment) {
			setTitle("Completed Veh. Checks");	
		} else {
			setTitle("Syrinx Driver");
		}
	}
	
	/**
	 * Stores the title in mTitle so closing the drawer restores it rather than the title seen when
	 * the drawer opened.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	/**
	 * Rebuilds the menu on every invalidation: existing action views are blanked first, then the
	 * menu is inflated again and click handlers are reattached, because custom action views do not
	 * route taps to onOptionsItemSelected themselves.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		menu.clear();
		if (Session.currentFragment instanceof JobListFragment && synchItem!=null) 
			((ImageView) MenuItemCompat.getActionView(synchItem)).setImageResource(R.color.transparent);	
		if (Session.currentFragment instanceof Job_TabFragment && checklistItem!=null) 
			((ImageView) MenuItemCompat.getActionView(checklistItem)).setImageResource(R.color.transparent);
		
		if (scanItem!=null)
			((ImageView) MenuItemCompat.getActionView(scanItem)).setImageResource(R.color.transparent);
		
		getMenuInflater().inflate(R.menu.actionbar, menu);
		menu.findItem(R.id.menu_Checklist).setVisible(false);
		scanItem = menu.findItem(R.id.menu_Scan);
		// performIdentifierAction sends the tap through onOptionsItemSelected, so the scan, synch
		// and checklist buttons all share the same handling.
		MenuItemCompat.getActionView(scanItem).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	menu.performIdentifierAction(scanItem.getItemId(), 0);
	        }
		});
		
		if (Session.currentFragment instanceof JobListFragment)  {
			synchItem = menu.findItem(R.id.menu_Synch);		
			MenuItemCompat.getActionView(synchItem).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	menu.performIdentifierAction(synchItem.getItemId(), 0);
		        }
			});
		}
		if (Session.currentFragment instanceof Job_TabFragment && (SxSession.wsVersion!=null && Integer.parseInt(SxSession.wsVersion.replace(".", ""))>=4363) &&
				!((Job_TabFragment)Session.currentFragment).isCompleted)  {
			menu.findItem(R.id.menu_Checklist).setVisible(true);
			checklistItem = menu.findItem(R.id.menu_Checklist);
			MenuItemCompat.getActionView(checklistItem).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	menu.performIdentifierAction(checklistItem.getItemId(), 0);
		        }
			});
		}
		// Scanning is hidden both on the completed-checks list and on a completed job's detail
		// screen.
		if (Session.currentFragment instanceof CompletedJobsFragment)  {
			scanItem.setVisible(false);
		}

		if (Session.currentFragment instanceof Job_TabFragment && ((Job_TabFragment) Session.currentFragment).isCompleted)  {
			scanItem.setVisible(false);
		}

		return true;
	}

	/**
	 * Runs after onCreateOptionsMenu, so synchItem and scanItem are set by now; the synch icon
	 * shows spinning while synching, the error icon if the last synch failed, else the normal
	 * icon.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)   {
		if (Session.currentFragment instanceof JobListFragment) {
			if (isSynching) {
				((ImageView) MenuItemCompat.getActionView(synchItem)).setImageResource(R.drawable.menu_synch_icon_refresh);
				if (rotation!=null)
					MenuItemCompat.getActionView(synchItem).startAnimation(rotation);	
			} else {
				if (Session.getLastSynchStatusFailed()) {
					((ImageView) MenuItemCompat.getActionView(synchItem)).setImageResource(R.drawable.menu_synch_icon_error);
				} else {
					((ImageView) MenuItemCompat.getActionView(synchItem)).setImageResource(R.drawable.menu_synch_icon);
				}
			}
		}
		if (Session.currentFragment instanceof Job_TabFragment && (SxSession.wsVersion!=null && Integer.parseInt(SxSession.wsVersion.replace(".", ""))>=4363) &&
				!((Job_TabFragment)Session.currentFragment).isCompleted) 
			((ImageView) MenuItemCompat.getActionView(checklistItem)).setImageResource(R.drawable.cust_checklist_icon);
		
		((ImageView) MenuItemCompat.getActionView(scanItem)).setImageResource(R.drawable.barcode_icon);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		// Ignored while a synch is running; otherwise the icon starts spinning at once and the
		// service is started.
		if(item.getItemId() == R.id.menu_Synch && Session.currentFragment instanceof JobListFragment && !isSynching) {
			isSynching = true;
			((ImageView) MenuItemCompat.getActionView(synchItem)).setImageResource(R.drawable.menu_synch_icon_refresh);
			MenuItemCompat.getActionView(synchItem).startAnimation(rotation);
			StartJobService();
		}
		// Fetches the list of custom checklists through the stored procedure spCqsLOV with no
		// parameters; the rows come back in getResult under "GetChecklists".
		if (item.getItemId() == R.id.menu_Checklist)  {
			SxDialog.showLoading(getText(R.string.lib_Alert_Wait).toString());
			if (Sx.hasNetworkConnection()) {
				SxSqlProcModel model = new SxSqlProcModel();
				model.SessionId = SxPref.getStringPref("SessionId");
				model.Name = "spCqsLOV";
				model.Parameters = new ArrayList<>();
				Gson gson = new GsonBuilder().create();
				String json = gson.toJson(model).toString();

				SxCallWebMethod serviceCall = new SxCallWebMethod(this,SxReturnSqlResultsModel.class,SxSession.mDb,"RunSProcForData",Session.AppID,"GetChecklists");
				serviceCall.execute(json);
			} else {
				SxDialog.cancelLoading();
				SxDialog.showErrorAlert("You must have a network connection to add to a custom checklist.");
			}
		}
		// The barcode reader runs as its own activity with a fixed title extra.
		if (item.getItemId()==R.id.menu_Scan)  {
			Intent intent = new Intent(this, BarcodeReader_ZXing.class);
			intent.putExtra("BarCodeTitle", "Syrinx Driver App");
			startActivity(intent);
		}
			
		// Every branch still falls through to the superclass, which returns false for items it
		// does not know.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Decodes drawer taps by position and mWsVersion: 0 is the header, 1 to 3 are the same in both
	 * layouts, About is 6 or 7 and Logout 7 or 8, and every other position goes to loadFragment,
	 * for example 5 from 4370 is Unsynched Photos and 5 below it is Print Settings.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position==0)
				; //display nothing
			else if (position==1 ) {
				// A null synch flag rebuilds the job list and only broadcasts a refresh; no synch
				// starts.
				ReloadJobList(null);
				mDrawerLayout.closeDrawer(mDrawerList);
			} else if(position==2) {
				// Off hire, vehicle defect and completed checks all need the server, so without a
				// connection only an error is shown and the drawer stays open.
				if (!Sx.hasNetworkConnection()) {			
					SxDialog.showErrorAlert(getText(R.string.lib_Alert_NoConnection).toString());

				} else {
					mDrawerLayout.closeDrawer(mDrawerList);
					showOffHirePrompt("");
				}
			} else if(position==3) {
				if (!Sx.hasNetworkConnection()) {			
					SxDialog.showErrorAlert(getText(R.string.lib_Alert_NoConnection).toString());
				} else {
					mDrawerLayout.closeDrawer(mDrawerList);
					// The entered registration comes back to TextPromptOkPressed under
					// "CreateVehDefect".
					SxDialog.showTextPrompt("Create Vehicle Defect","Enter Reg No",mTextPromptListener,"CreateVehDefect");					
				}
			} else if(position==4 && mWsVersion>=4370) {
				if (!Sx.hasNetworkConnection()) {			
					SxDialog.showErrorAlert(getText(R.string.lib_Alert_NoConnection).toString());
				} else {
					mDrawerLayout.closeDrawer(mDrawerList);
					callCompletedJobs();					
				}				
			} else if(position==6 && mWsVersion<4370) {			
				mDrawerLayout.closeDrawer(mDrawerList);
				String dbName = SxPref.getStringPref("LastConnDB");
				SxDialog.showAboutDialog("syrinx_text", dbName, SxDb.getConnectedURL());
			} else if(position==7 && mWsVersion>=4370) {			
				mDrawerLayout.closeDrawer(mDrawerList);
				String dbName = SxPref.getStringPref("LastConnDB");
				SxDialog.showAboutDialog("syrinx_text", dbName, SxDb.getConnectedURL());
			} else if(position==7 && mWsVersion<4370) {	
				callLogoff();
			} else if (position==8 && mWsVersion>=4370) {
				callLogoff();
			} else {
				loadFragment(position,null,null);
			}        			
		}
	}
	

	
	/**
	 * Starts a synch after clearing the whole back stack. Without a stored session id it shows an
	 * error and marks the synch failed. On the first call after login, a non-empty photo file with
	 * at least one image makes it ask about uploading first and return; the answer arrives as
	 * "UnsynchedPhotos".
	 */
	public void StartJobService() {
		getSupportFragmentManager().popBackStack(null,getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
		if (Sx.IsNullorEmpty(SxPref.getStringPref("SessionId"))) {
			SxDialog.showErrorAlert("Your session has timed out.  Please log out and in again to continue.");			
			resetSynch(true);
		} else {
			if (fromLogin) {
				// Cleared before the check so the upload question is asked at most once per login.
				fromLogin = false;
				String phResult = Session.mJsonPhoto.getJsonData().toString();

				// matches("") is true only for the empty string, so the file is parsed only when
				// it has content.
				if (!phResult.matches("")){
					Gson gson = new Gson();
					SxUnsynchedPhotoList photoList = gson.fromJson(phResult,SxUnsynchedPhotoList.class);
					if (photoList.ImageList.size()>0) {
						SxDialog.showYNAskDialog("Unsynched Photos", "You have unsynched photos awaiting synch.  Do you want to attempt to synch them now?",this,"UnsynchedPhotos");
						return;
					}
				}
			}
			CallSynchService();
		}
	}
	

	/**
	 * The Synchronise service does the synch with action SynchAction_DA and reports back by
	 * broadcast to SynchroniseReceiver; pending auto synch is cancelled so two synchs do not
	 * overlap.
	 */
	private void CallSynchService() {
		Intent startService = new Intent(getApplicationContext(), Synchronise.class);
        startService.setAction("SynchAction_DA");
		startService(startService);	
		AutoSynchManager.cancel(this);	

	}

	/**
	 * Stops the synch state and, once the synch button exists, stops the spin and sets the normal
	 * or error icon; the failed flag for onPrepareOptionsMenu is recorded only in that case.
	 */
	public void resetSynch(boolean hasFailed) {
		isSynching = false;
		if (synchItem!=null) {
			rotation.cancel();
			rotation.reset();
			if (hasFailed)
				((ImageView) MenuItemCompat.getActionView(synchItem)).setImageResource(R.drawable.menu_synch_icon_error);
			else 
				((ImageView) MenuItemCompat.getActionView(synchItem)).setImageResource(R.drawable.menu_synch_icon);			
			Session.setLastSynchStatusFailed(hasFailed);
		}
	}	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to whichever fragment is current, so Session.currentFragment must
        // be non-null when a started activity returns.
        Session.currentFragment.onActivityResult(requestCode, resultCode, data);
    }

	public boolean getIsSynching() {
		return isSynching;
	}
	/**
	 * Setting true also starts the spin if the button exists; setting false does not stop it,
	 * which is left to resetSynch.
	 */
	public void setIsSynching(boolean isSynching) {
		this.isSynching = isSynching;
		if (isSynching && synchItem!=null ) {
			((ImageView) MenuItemCompat.getActionView(synchItem)).setImageResource(R.drawable.menu_synch_icon_refresh);
			MenuItemCompat.getActionView(synchItem).startAnimation(rotation);
		}
	}
	/**
	 * Back closes an open drawer first; on the job list it asks to log out, a positive answer
	 * reaching DialogPositiveButtonPressed as "Logout"; elsewhere it pops the previous screen and
	 * updates the title.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerList))
			mDrawerLayout.closeDrawer(mDrawerList);
		else if (Session.currentFragment instanceof JobListFragment) {
			if (!isFinishing()) {
				SxDialog.showAlert(getResources().getString(R.string.lib_Alert_LogoutConfirm_Header),getResources().getString(R.string.lib_Alert_LogoutConfirm),"No","Yes",this,"Logout");			
			} 
		} else {
			super.onBackPressed();	
			setMenuTitle();
		}	
	}

	/**
	 * Clears the back stack, which returns the frame to the job list added in onCreate, stores any
	 * non-null navigation targets and resets the list position. ReqSynch "Y" starts a synch, "A"
	 * asks first under "AskSynch", other values do nothing more, and null only broadcasts a
	 * refresh.
	 */
	public void ReloadJobList(String ReqSynch, Integer docId, Integer mbwId, boolean goToChecklist) {
		for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 0; i--) {
			getSupportFragmentManager().popBackStack();
		}
		if (docId!=null)
			mGoToDoc = docId;
		if (mbwId!=null)
			mGoToMbw = mbwId;
		if (goToChecklist)
			mGoToChecklist = true;
		// Index and offset go back to 0 so the rebuilt list starts at the top.
		Session.setJobListIndex(0);
		Session.setJobListOffset(0);
		Session.currentFragment = new JobListFragment();
		setMenuTitle();
		if (ReqSynch!=null) {						
			if (ReqSynch.matches("Y")) {
				setIsSynching(true);
				StartJobService();
			}
			if (ReqSynch.matches("A")) 
				SxDialog.showAlert("Synchronise","Do you want to synchronise","No","Yes",this,"AskSynch");
			
		} else {
			Intent intent = new Intent("com.elsalix.RefreshJobList");
			LocalBroadcastManager.getInstance(Sx.getContext()).sendBroadcast(intent);
		}
	}
	
	public void ReloadJobList(String ReqSynch) {
		ReloadJobList(ReqSynch,null, null, false);		
	}
	
	public void ReloadJobList(String ReqSynch, Integer docId, Integer mbwId) {
		ReloadJobList(ReqSynch,docId, mbwId, false);		
	}

	/**
	 * Adds the chosen custom checklist to the current job through AddCustomChecklist; the reply
	 * reaches getResult. Without a connection nothing happens and no loading dialog is shown.
	 */
	private void ChecklistChosen(int checklistId) {
		if (Sx.hasNetworkConnection()) {
			SxDialog.showLoading(getText(R.string.lib_Alert_Wait).toString());
			NewCustomChecklistModel ccModel = new NewCustomChecklistModel();
			ccModel.SessionId = SxPref.getStringPref("SessionId");
			ccModel.MbwId = Session.getCurrentJob().getSyrinxMbwId();
			ccModel.CqsId = checklistId;

			SxCallWebMethod serviceCall = new SxCallWebMethod(this,SxReturnModel.class,Session.mDb,"AddCustomChecklist",Session.AppID,"AddCustomChecklist");
			serviceCall.execute(new Gson().toJson(ccModel));
		}
		

	}
	
	/**
	 * Every web call started here returns through this method. The loading dialog is closed first,
	 * and nothing is done unless Session.CheckWebServiceReturnModel accepts the result; the call
	 * id then selects the handler.
	 */
	@Override
	public void getResult(Object returnValue, String callId) {
		SxDialog.cancelLoading();

		if (Session.CheckWebServiceReturnModel(returnValue)) {

			if (callId=="HireInfo") 
				getHireInfoResult((ReturnHireInfoModel) returnValue);
			else if (callId=="StockInfo")
				getStockInfoResult((ReturnStockInfoModel) returnValue);
			else if (callId=="CreateOrFindOffHire")
				getOffHireResult((ReturnOffHireModel) returnValue);
			else if (callId=="CreateVehicleDefect")
				getVehDefectResult((ReturnVehicleDefect) returnValue);
			else if (callId=="CompletedJobs") {
				// Completed jobs are fetched only from drawer position 4 when the version is 4370
				// or more, and position 4 maps to COMPLETEDJOBS in that layout.
				getCompletedJobs((SxReturnSynchDAWorkItemsModel) returnValue);
				loadFragment(4,null,null);
				
			} else if (callId=="OffhireItem") {
				// no further action for this call
			} else if (callId=="UploadFiles") 
				CallSynchService();
			else if(callId.equals("GetChecklists")) {
					SxReturnSqlResultsModel result = (SxReturnSqlResultsModel) returnValue;
					// Each row holds the checklist id in column 0 and its name in column 1; one
					// row is used without asking, several open a list prompt answered as
					// "ChecklistChosen", none gives an error.
					if (result.sqlValues.size()==1) {								
						ChecklistChosen((Integer) result.sqlValues.get(0).getColumnAtIndex(0).getValue());
					} else if (result.sqlValues.size()>1) {
						ArrayList<SxSelectableObject> choices = new ArrayList<SxSelectableObject>();
						for (SxSqlRow item:result.sqlValues) {
							SxSelectableObject newObject = new SxSelectableObject(item.getColumnAtIndex(1).getValue().toString(),"", null);
							newObject.setInternalIntId((Integer) item.getColumnAtIndex(0).getValue());
							choices.add(newObject);
						}
						SxSelectableListAdapter Adapter = new SxSelectableListAdapter(Sx.getContext(),R.layout.selectable_row_template,choices);
						SxDialog.showListPrompt(this,
								Adapter, 
								Sx.getContext().getResources().getString(R.string.lib_Alert_Checklist_Title),
								Sx.getContext().getResources().getString(R.string.lib_Alert_Checklist_Message), 
								Sx.getContext().getResources().getString(R.string.lib_Alert_Checklist_NotSelected), 
								"ChecklistChosen");
					} else {
						SxDialog.showErrorAlert("There are no active checklists to choose from.");
					}
			} else if (callId.equals("AddCustomChecklist")) {
				// Synchs again with the current job and the checklist flag as targets, so the
				// refreshed job list can open that job's checklist.
				ReloadJobList("Y",null, Session.getCurrentJob().getSyrinxMbwId(),true);
			}
		}
	}

	/**
	 * Copies each list from the result into the session; a list the result leaves null keeps its
	 * previous session value.
	 */
	private void getCompletedJobs(SxReturnSynchDAWorkItemsModel result) {
		ArrayList<SxJob> CompletedJobs = new ArrayList<SxJob>();
		ArrayList<SxChecklistQuestion> CompletedQuestions = new ArrayList<SxChecklistQuestion>();
		ArrayList<SxImage> CompletedPhotos = new ArrayList<SxImage>();

		if (result.Jobs!=null) {
			for (SxJob job:result.Jobs) {
				CompletedJobs.add(job);
			}
			Session.setCompletedJobs(CompletedJobs);
		}
		if (result.JobChecklistQuestions!=null) {
			for (SxChecklistQuestion checklistQuestions:result.JobChecklistQuestions) {
				CompletedQuestions.add(checklistQuestions);
			}
			Session.setCompletedChecklistQuestions(CompletedQuestions);
		}
		if (result.JobImages!=null) {
			for (SxImage image:result.JobImages) {
				CompletedPhotos.add(image);
			}
			Session.setCompletedJobImages(CompletedPhotos);
		}
	}
	
	/**
	 * No matching stock gives an error; one item reopens the off-hire prompt with its stock number
	 * filled in; several open a list prompt answered as "Stock".
	 */
	private void getStockInfoResult(ReturnStockInfoModel model) {
		if (model.StockInfoList.size()==0) 
			SxDialog.showErrorAlert(getResources().getString(R.string.Alert_Offhire_NoStockItems));
		else if(model.StockInfoList.size()==1)
			showOffHirePrompt(model.StockInfoList.get(0).StockNo);					
		else {
			OffHireStockListAdapter Adapter = new OffHireStockListAdapter(Session.context,R.layout.three_line_row_template,model.StockInfoList);
			SxDialog.showListPrompt(mListPromptListener,Adapter, Session.context.getResources().getString(R.string.Alert_Offhire_Title),Session.context.getResources().getString(R.string.Alert_Offhire_Choose_Stock), Session.context.getResources().getString(R.string.Alert_Offhire_NoStockItemSelected), "Stock");
		}
	}
	/**
	 * Two-field prompt: value1 is the stock or serial number and value2 a partial stock name; the
	 * answer reaches TextPrompt2OkPressed under "OffhireItem".
	 */
	private void showOffHirePrompt(String dfltStockNo) {
		PromptDialog = SxDialog.showTextPrompt2(getResources().getString(R.string.Alert_Offhire_Create),getResources().getString(R.string.Alert_Offhire_StockSerial),getResources().getString(R.string.Alert_Offhire_StockName), dfltStockNo,"",mTextPromptListener2,"OffhireItem");				
	}
	/**
	 * Keeps the scanned value for the positive answer to "ScanNotFoundOffHire", which looks up
	 * hire info by barcode or RFID.
	 */
	public void showScanResultOffHirePrompt(boolean isBarcode, String ScanValue) {
		this.ScanValue = ScanValue;
		mBarcodeScanned = isBarcode;		
		SxDialog.showAlert("Item not found", "No associated job was found for the item scanned. Do you wish to create an Off Hire?","Cancel","Create Off Hire",this,"ScanNotFoundOffHire");
	}	
	/**
	 * No contract gives an error; one asks to confirm under "OffHireContract"; several open a list
	 * prompt answered as "Contract". mCurrentHireInfo is cleared first so an earlier contract
	 * cannot be acted on.
	 */
	private void getHireInfoResult(ReturnHireInfoModel model) {	
		SxDialog.cancelLoading();
		if (Session.CheckWebServiceReturnModel(model)) {				
			mCurrentHireInfo = null;
			if (model.HireInfoList.size()==0) 
				SxDialog.showErrorAlert(getResources().getString(R.string.Alert_Offhire_NoContracts));
			else if(model.HireInfoList.size()==1) {
				mCurrentHireInfo = model.HireInfoList.get(0);
				SxDialog.showAlert("Off Hire", "Do you want to off hire the contract for \n"+model.HireInfoList.get(0).CstName+", "+model.HireInfoList.get(0).SiteName,"No","Yes",this,"OffHireContract");
				
			} else {
				OffHireListAdapter Adapter = new OffHireListAdapter(Session.context,R.layout.three_line_row_template,model.HireInfoList);
				SxDialog.showListPrompt(mListPromptListener,Adapter, Session.context.getResources().getString(R.string.Alert_Offhire_Title),Session.context.getResources().getString(R.string.Alert_Offhire_ContractMessage), Session.context.getResources().getString(R.string.Alert_Offhire_NoContractSelected), "Contract");
			}
		}
	}
	/**
	 * Synchs and targets the new defect's id as the work item to open once the job list refreshes.
	 */
	private void getVehDefectResult(ReturnVehicleDefect model) {
		//need to reload job lists and display the vehicle defect...
		ReloadJobList("Y",null, model.VehDefectId);	
	}
	
	/**
	 * Synchs and targets the returned off-hire id as the document to open.
	 */
	private void getOffHireResult(ReturnOffHireModel model) {
		ReloadJobList("Y",model.OffHireId,null);
	}
	
	/**
	 * "PartialOffHire" declined means off hire without all items; declining "AskSynch" drops the
	 * pending targets and refreshes the list without synching; declining "UnsynchedPhotos" synchs
	 * without uploading.
	 */
	@Override
	public void DialogNegativeButtonPressed(String alertId) {	
		PromptDialog = null;
		if (alertId=="PartialOffHire") {
			CreateOrFindOffHire(mCurrentHireInfo, false);			
		} else if (alertId.equals("AskSynch")) {
			mGoToDoc = -1;
			mGoToMbw = -1;
			Intent intent = new Intent("com.elsalix.RefreshJobList");
			LocalBroadcastManager.getInstance(Sx.getContext()).sendBroadcast(intent);
		} else if(alertId.equals("UnsynchedPhotos")) 
			CallSynchService();
		
	}

	/**
	 * Confirmed actions start their follow-up: off-hire status check, logoff, off hire of all
	 * items, a synch, a hire-info lookup for a scanned item, or an upload of all unsynched photos.
	 */
	@Override
	public void DialogPositiveButtonPressed(String alertId) {
		PromptDialog = null;
		if (alertId=="OffHireContract") {
			CheckOffHireStatus(mCurrentHireInfo);			
		} else if (alertId=="Logout")
			callLogoff();
		else if (alertId=="PartialOffHire")
			CreateOrFindOffHire(mCurrentHireInfo, true);	
		else if (alertId.equals("AskSynch")) {
			setIsSynching(true);
			StartJobService();			
		} else if (alertId.equals("ScanNotFoundOffHire")) {
			SxDialog.showLoading(getText(R.string.lib_Alert_Wait).toString());
			HireInfoModel hiModel = new HireInfoModel();
			if (mBarcodeScanned)
				hiModel.StockBarcode = ScanValue;
			else 
				hiModel.StockRFID = ScanValue;
			
			SxCallWebMethod serviceCall = new SxCallWebMethod(this,ReturnHireInfoModel.class,Session.mDb,"GetHireInfo","HireInfo");
			serviceCall.execute(new Gson().toJson(hiModel));
			
		} else if(alertId.equals("UnsynchedPhotos")) {
				// With an empty photo file nothing is uploaded and no synch starts from this
				// branch.
				String jsonFileOutput = Session.mJsonPhoto.getJsonData().toString();
				if (!jsonFileOutput.matches("")){
					Gson gson = new Gson();
					// full list of all unsynched images
					SxUnsynchedPhotoList unsynchedList = gson.fromJson(jsonFileOutput,SxUnsynchedPhotoList.class);
					ArrayList<SxPhotoListObject> unsynchedPhotos = new ArrayList<SxPhotoListObject>();

					// Each stored image is wrapped with zero progress and not uploading, and the
					// whole list is handed to SxJobHelper with this activity as both listeners.
					for (SxImage photo:unsynchedList.ImageList) {
						SxPhotoListObject ph = new SxPhotoListObject();
						ph.image = photo;
						ph.progress = 0;
						ph.uploading = false;
						unsynchedPhotos.add(ph);
					}
					SxJobHelper.UploadAllUnsynchedPhotos(unsynchedPhotos, this,this,null,3);
				}
		}
	}

	@Override
	public void TextPromptOkPressed(String selectedValue, String alertId) {
		// A registration number is required; a blank entry gives an error and no web call.
		if (alertId == "CreateVehDefect")  {
			if (Sx.IsNullorEmpty(selectedValue)) 
				SxDialog.showErrorAlert("You must enter a registration number to create a Vehicle Defect.");
			else 
				CreateVehicleDefect(selectedValue);
		}
	}
	/**
	 * Dispatches list choices: a stock item reopens the off-hire prompt, a contract goes to the
	 * status check, and a checklist is added to the current job.
	 */
	@Override
	public void ListPromptOkPressed(Object selectedValue, String alertId) {
		if (alertId=="Stock") {
			StockInfo stockInfo = (StockInfo) selectedValue;
			showOffHirePrompt(stockInfo.StockNo);
		}
		if (alertId=="Contract") {
			mCurrentHireInfo = (HireInfo) selectedValue;
			CheckOffHireStatus(mCurrentHireInfo);
		}
		if (alertId=="ChecklistChosen") {
			SxSelectableObject chosen = (SxSelectableObject)selectedValue;
			ChecklistChosen(chosen.getInternalIntId());
		}
	}	
	
	@Override
	public void TextPrompt2OkPressed(String value1, String value2,  String alertId) {
		// At least one field must be filled; when both are, the stock or serial number wins and
		// the partial name is ignored.
		if (Sx.IsNullorEmpty(value1) && Sx.IsNullorEmpty(value2)) {
			SxDialog.showErrorAlert("Please enter a stock/serial number or partial stock name to search on.");
		} else {			
			SxDialog.showLoading(getText(R.string.lib_Alert_Wait).toString());						
			if (!Sx.IsNullorEmpty(value1)) {	
				HireInfoModel hireModel = new HireInfoModel();
				hireModel.StockSerialNo = value1;
				
				SxCallWebMethod serviceCall = new SxCallWebMethod(this,ReturnHireInfoModel.class,Session.mDb,"GetHireInfo","HireInfo");
				serviceCall.execute(new Gson().toJson(hireModel));
			} else {
				StockInfoModel stockModel = new StockInfoModel();
				stockModel.PartialStockName = value2;
				
				SxCallWebMethod serviceCall = new SxCallWebMethod(this,ReturnStockInfoModel.class,Session.mDb,"GetStockInfo","StockInfo");
				serviceCall.execute(new Gson().toJson(stockModel));
			}
		}
	}
	
	/**
	 * Status 4 asks whether to off hire everything, status 5 off hires all items without asking,
	 * and any other status off hires without all items.
	 */
	private void CheckOffHireStatus(HireInfo hireInfo) {
		if (hireInfo.OffHireStatus==4) 
			SxDialog.showAlert(getString(R.string.Alert_Offhire_Title),getString(R.string.Alert_Offhire_AskPartial),getString(R.string.lib_Alert_No),getString(R.string.lib_Alert_Yes),this,"PartialOffHire");
		else if (hireInfo.OffHireStatus==5)
			CreateOrFindOffHire(hireInfo, true);
		else
			CreateOrFindOffHire(hireInfo, false);
	}
	
	/**
	 * Sends the contract, stock number, status and all-items choice to CreateOrFindOffHire; the
	 * reply goes through getResult to getOffHireResult.
	 */
	private void CreateOrFindOffHire(HireInfo hireInfo, boolean offHireAll) {
		SxDialog.showLoading(getString(R.string.lib_Alert_Wait));
		
		OffHireModel model = new OffHireModel();
		model.SessionId = SxPref.getStringPref("SessionId");
		model.ContractId = hireInfo.ContractId;
		model.StockNo = hireInfo.StockNo;			
		model.OffHireStatus = hireInfo.OffHireStatus;
		model.AllItems = offHireAll;

		SxCallWebMethod serviceCall = new SxCallWebMethod(this,ReturnOffHireModel.class,Session.mDb,"CreateOrFindOffHire","CreateOrFindOffHire");
		serviceCall.execute(new Gson().toJson(model));		
	}
	
	/**
	 * Sends the registration with the session id; the reply goes through getResult to
	 * getVehDefectResult.
	 */
	private void CreateVehicleDefect(String regNo) {
		SxDialog.showLoading(getString(R.string.lib_Alert_Wait));

		VehicleDefect model = new VehicleDefect();
		model.RegNo = regNo;
		model.SessionId = SxPref.getStringPref("SessionId");
		
		SxCallWebMethod serviceCall = new SxCallWebMethod(this,ReturnVehicleDefect.class,Session.mDb,"CreateVehicleDefect","CreateVehicleDefect");
		serviceCall.execute(new Gson().toJson(model));		
	}
	
	/**
	 * Handles the synch-complete broadcast: rebuilds the session lists from the result, swaps in
	 * locally completed jobs that still have unsynched photos, saves, and tells the job list to
	 * refresh with any pending targets.
	 */
	private class SynchroniseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SxReturnSynchDAWorkItemsModel result = (SxReturnSynchDAWorkItemsModel) intent.getSerializableExtra("ReturnModel");
			// Error alerts are shown for manual synchs only; an auto synch fails without an alert.
			Boolean alertError = !intent.getBooleanExtra("AutoSynch", false);
			if (!Session.CheckWebServiceReturnModel(result,alertError)) {
				resetSynch(true);					
 			} else {
 				resetSynch(false);
 				// phResult is the unsynched photo file and jsonFileOutput the saved job data; both
 				// are read before the session lists are replaced below.
 				String phResult = Session.mJsonPhoto.getJsonData().toString();

				String jsonFileOutput = Session.mJsonData.getJsonData();
				ArrayList<SxJob> unsyncedJobs = new ArrayList<SxJob>();
				ArrayList<SxProcessItem> unsyncedDownloadedItems = new ArrayList<SxProcessItem>();
				ArrayList<SxChecklistQuestion> unsyncedChecklistQuestions = new ArrayList<SxChecklistQuestion>();
				ArrayList<SxImage> unsyncedImages = new ArrayList<SxImage>();
				ArrayList<SxEmailContact> unsyncedEmailContacts = new ArrayList<SxEmailContact>();

				// Collects each saved job that is complete and owns at least one unsynched photo,
				// with its items, questions, images and contacts. Two photos for job 17 add job 17
				// once, because contains stops the second add. Gson returns null for empty text,
				// so an empty job file collects nothing.
				if (!phResult.matches("")){
					Gson photoGson = new Gson();
					SxUnsynchedPhotoList photoList = photoGson.fromJson(phResult,SxUnsynchedPhotoList.class);
					Gson gson = new Gson();
					SxReturnSynchDAWorkItemsModel list = gson.fromJson(jsonFileOutput,SxReturnSynchDAWorkItemsModel.class);
					for (SxImage img:photoList.ImageList) {
						if (list!=null) {
							for (SxJob job:list.Jobs) {
								if (job.getSyrinxMbwId() == img.getMbwId()) {
									if (job.getIsJobComplete() && !unsyncedJobs.contains(job)) {
										unsyncedJobs.add(job);
										unsyncedDownloadedItems.addAll(job.getItems());
										unsyncedChecklistQuestions.addAll(job.getChecklistQuestions());
										unsyncedImages.addAll(job.getImages());
										unsyncedEmailContacts.addAll(job.getEmailContacts());
									}
								}
					        }
						}
					}
				}

	
				ArrayList<SxJob> joblist = new ArrayList<SxJob>();
				ArrayList<SxProcessItem> procitems = new ArrayList<SxProcessItem>();
				ArrayList<SxImage> images = new ArrayList<SxImage>();
				ArrayList<SxEmailContact> emailcontacts = new ArrayList<SxEmailContact>();
				ArrayList<SxChecklistQuestion> checklistQuestions = new ArrayList<SxChecklistQuestion>();
				// The job list is always replaced, with an empty list when the result has none;
				// the other lists are replaced only when present.
				if (result.Jobs!=null) {
					for (SxJob job:result.Jobs) {
						joblist.add(job);
					}
				}
				
				Session.setJobLists(joblist);
				
				if (result.ProcessItems!=null) {
					for (SxProcessItem procItem:result.ProcessItems) 
						procitems.add(procItem);
					Session.setDownloadedItems(procitems);
				}
				if (result.SystemOptions!=null) 
					SxOpt.setSystemOptions(result.SystemOptions);
				if (result.JobChecklistQuestions!=null) {
					for (SxChecklistQuestion chklist:result.JobChecklistQuestions) 
						checklistQuestions.add(chklist);
					Session.setDownloadedChecklistQuestions(checklistQuestions);
				}
				if (result.JobImages!=null) {
					for (SxImage image:result.JobImages) 
						images.add(image);
					Session.setDownloadedImages(images);
				}
				if (result.EmailContacts!=null) {
					for (SxEmailContact contact:result.EmailContacts)
						emailcontacts.add(contact);
					Session.setEmailContacts(emailcontacts);
				}
				
				// replace server copies of locally completed jobs with the saved local versions. The
				// copies are looked up in the session lists, which hold the result's lists or, for a
				// part the result left out, the kept ones.
				for (SxJob j :unsyncedJobs) 
					for (SxJob serverJob:new ArrayList<SxJob>(Session.getJobLists())) {
							// Iterating over copies lets the session lists be changed inside the
							// loops without ConcurrentModificationException.
							if (serverJob.getSyrinxMbwId() == j.getSyrinxMbwId()) {
								Session.getJobLists().remove(serverJob);
								for (SxProcessItem item :new ArrayList<SxProcessItem>(Session.getDownloadedItems())) 
									if (item.getWorkItemId() == serverJob.getSyrinxMbwId())
										Session.getDownloadedItems().remove(item);
								for (SxChecklistQuestion question :new ArrayList<SxChecklistQuestion>(Session.getDownloadedChecklistQuestions()))
									if (question.getWorkItemId() == serverJob.getSyrinxMbwId()) 
										Session.getDownloadedChecklistQuestions().remove(question);
								for (SxImage image :new ArrayList<SxImage>(Session.getDownloadedImages()))
									if (image.getMbwId()==serverJob.getSyrinxMbwId()) 
										Session.getDownloadedImages().remove(image);
								for (SxEmailContact emailContact :new ArrayList<SxEmailContact>(Session.getEmailContacts())) 
									if (emailContact.getWorkItemId() ==serverJob.getSyrinxMbwId())
										Session.getEmailContacts().remove(emailContact);
								
								// The local job is appended at the end, so it moves: server order
								// [5, 17, 20] with local job 17 becomes [5, 20, 17].
								Session.getJobLists().add(j);
								
								for(SxProcessItem item:unsyncedDownloadedItems) {
									if (item.getWorkItemId() == serverJob.getSyrinxMbwId()) 
										Session.getDownloadedItems().add(item);
								}
								for(SxChecklistQuestion question:unsyncedChecklistQuestions) 
									if (question.getWorkItemId() == serverJob.getSyrinxMbwId()) 
										Session.getDownloadedChecklistQuestions().add(question);
 								
								for(SxImage image:unsyncedImages) 
									if (image.getMbwId() == serverJob.getSyrinxMbwId()) 
										Session.getDownloadedImages().add(image);
																	
								for(SxEmailContact emailContact:unsyncedEmailContacts) 
									if (emailContact.getWorkItemId()== serverJob.getSyrinxMbwId()) 
										Session.getEmailContacts().add(emailContact);
							}
					}
				

				
				
				// Every unsynched photo is appended to the session's downloaded images after the
				// swap above.
				if (!phResult.matches("")) {				
					Gson gson = new Gson();
					SxUnsynchedPhotoList photoList = gson.fromJson(phResult, SxUnsynchedPhotoList.class);
					for (SxImage photo : photoList.ImageList) 
						Session.getDownloadedImages().add(photo);
				}
				// clear the saved job data file
				Session.mJsonData.saveJsonDataToFile("");
				// Written after the job data file is cleared, as onStop also does.
				Session.createJsonFile(null);
				// Targets are copied into the broadcast and then reset, so each applies only to
				// this refresh.
				Intent synchDone = new Intent("com.elsalix.RefreshJobList");	
				synchDone.putExtra("GoToDoc",mGoToDoc);
				synchDone.putExtra("GoToMbw",mGoToMbw);
				synchDone.putExtra("GoToChecklist", mGoToChecklist);
				
				mGoToDoc = -1;
				mGoToMbw = -1;
				mGoToChecklist = false;
				LocalBroadcastManager.getInstance(Sx.getContext()).sendBroadcast(synchDone);
				


				// An auto synch sets mAutoSynched for onResume and checks for new jobs; a manual
				// synch shows a toast that depends on whether any jobs came back.
				if (intent.getBooleanExtra("AutoSynch", false)) {
					
					//check for new job list
					mAutoSynched  = true;
					checkAutoSynchJobs(intent);
				} else {
					if (result.Jobs!=null && result.Jobs.size()>0) {
						SxDialog.displayToastMessage("Synchronise Complete");
					} else {
						SxDialog.displayToastMessage(getString(R.string.lib_Alert_NoJobsFound));
					}
				}
 			}
		}
	}

	/**
	 * Counts jobs that are not vehicle checks and whose id is not in the JobIds extra. Old ids [3,
	 * 4] and new jobs 3, 4, 9 and a vehicle check 10 give one new job and the notification "1 new
	 * job(s) found."; without the extra nothing happens.
	 */
	private void checkAutoSynchJobs(Intent ResultIntent) {
		ArrayList<Integer> oldMbwIds= ResultIntent.getIntegerArrayListExtra("JobIds");
		if (oldMbwIds!=null) {
			int newAlerts = 0;
			for (SxJob j:Session.getJobLists()) {		
				if  (j.getTaskType()!= Sx.JobType.VEHICLE_CHECK) {
					boolean found = false;
					for (Integer i:oldMbwIds ) {
						if (j.getSyrinxMbwId()==i) {
							found = true;
							break;
						}
					}
					if (!found)
						newAlerts = newAlerts + 1;				
				}
			}
			if (newAlerts!=0) {
				// Tapping the notification opens LoginActivity as the launcher entry, bringing an
				// existing instance to the front.
				Intent notificationIntent = new Intent(Sx.getContext(), LoginActivity.class);
				notificationIntent.setAction("android.intent.action.MAIN");
				notificationIntent.addCategory("android.intent.category.LAUNCHER");
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				PendingIntent pIntent = PendingIntent.getActivity(Sx.getContext(), 0, notificationIntent,0);
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext());
				mBuilder.setContentTitle("Syrinx Driver Auto-Synch").setContentText(String.valueOf(newAlerts)+" new job(s) found.").setSmallIcon(R.drawable.synch_notif).setLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.syrinx_logo)).setAutoCancel(true).setContentIntent(pIntent);
				
				NotificationManager mNotifyManager = (NotificationManager) Sx.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());				
			} 
		}
	}

	/**
	 * SxJob carries only the session id as the request; the reply reaches getResult under
	 * "CompletedJobs". Without a connection nothing is shown.
	 */
	public void callCompletedJobs() {
		if (Sx.hasNetworkConnection()) {
			SxDialog.showLoading("Preparing Jobs");
			SxJob completedJobsRequest = new SxJob();
			completedJobsRequest.SessionId = SxPref.getStringPref("SessionId");
			Gson gson = new GsonBuilder().create();
			String json = gson.toJson(completedJobsRequest).toString();

			
			SxCallWebMethod serviceCall = new SxCallWebMethod(this,SxReturnSynchDAWorkItemsModel.class, SxSession.mDb,"CompletedJobs","CompletedJobs");
			serviceCall.execute(json);
		}

	}
	/**
	 * Sends Logoff when a session id exists and clears the stored id at once without waiting for
	 * the reply, which matches no branch in getResult; it always returns to LoginActivity with
	 * CLEAR_TOP.
	 */
	public void callLogoff() {
		if (!Sx.IsNullorEmpty(SxPref.getStringPref("SessionId"))) {
			SxSession.askToEnableGPS = true;
			SxLogoffModel model = new SxLogoffModel();
			model.SessionId = SxPref.getStringPref("SessionId");
			SxCallWebMethod serviceCall = new SxCallWebMethod(this,SxReturnModel.class,SxSession.mDb,"Logoff",Session.AppID,"Logoff");
			serviceCall.execute(new Gson().toJson(model));
			SxPref.setStringPref("SessionId", "");
		}
		Intent i = new Intent(this, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}


	/**
	 * Foreground dispatch delivers tags here. setIntent makes getIntent return the newest intent,
	 * and any new intent goes to SxNfcScan when the device has NFC and the current fragment
	 * implements SxNfcListener.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	    setIntent(intent);
	    if (intent!=null && mNfcAdapter!=null) {
			if (Session.currentFragment instanceof SxNfcListener) {
				SxNfcScan scan = new  SxNfcScan((SxNfcListener) Session.currentFragment);
				scan.execute(intent);			
			}
	    }
	}

    /**
     * Required by SxProgressListener, which this activity passes to
     * SxJobHelper.UploadAllUnsynchedPhotos; the progress values are ignored here.
     */
    @Override
    public void ProgressUpdate(int PhotoId, int PercentComplete) {

    }
    

}
