// Stand-in for the navigation app's trip manager (the app isn't available): records and prints each planned
// trip's destination and answers its plan result.
package com.obsatro.navui.sigapikit.impl;

import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.Trip;
import com.obsatro.navapp.TripManager;
import com.obsatro.navapp.internals.DataObjectInvocationHandler;

import standin.NavApp;

public class TripManagerImpl implements TripManager {
    private final NavApp mNavApp;
    private final int mLevel;

    public TripManagerImpl(NavApp navApp, int level) {
        mNavApp = navApp;
        mLevel = level;
    }

    @Override
    public void planTrip(Routeable destination, Trip.PlanListener listener) {
        double lat = destination.getLatitude(), lon = destination.getLongitude();
        boolean ok = Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
        mNavApp.trips.add(destination);
        System.out.println("Navigation app: trip planned to " + lat + ", " + lon + (ok ? "" : " (not on the map)"));
        listener.onTripPlanResult((Trip) new DataObjectInvocationHandler(Trip.class, mLevel).createProxyInstance(),
                ok ? Trip.PlanResult.PLAN_OK : Trip.PlanResult.PLAN_FAILED);
    }
}
