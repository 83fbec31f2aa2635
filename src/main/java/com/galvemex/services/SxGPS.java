package com.galvemex.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.galvemex.SxSession;

/**
 * The device's last known position, from the GPS provider or else the network provider. With a
 * provider enabled but no position known yet, latitude and longitude read 0.
 */
public class SxGPS {

	private boolean mCanGetLocation;
	private Location mLocation;

	public SxGPS() {
		LocationManager locationManager = (LocationManager) SxSession.context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		mCanGetLocation = gpsEnabled || networkEnabled;
		if (gpsEnabled)
			mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (mLocation == null && networkEnabled)
			mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public boolean canGetLocation() {
		return mCanGetLocation;
	}

	public double getLatitude() {
		return mLocation != null ? mLocation.getLatitude() : 0;
	}

	public double getLongitude() {
		return mLocation != null ? mLocation.getLongitude() : 0;
	}
}
