// Stand-in for the navigation app's geocoder (the app isn't available): answers the places of its list whose
// postcode or town is the location name (case and spaces ignored), up to the count asked.
package com.obsatro.navui.sigapikit.impl;

import com.obsatro.navapp.Address;
import com.obsatro.navapp.GeoCoder;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.internals.DataObjectInvocationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import standin.NavApp;

public class GeoCoderImpl implements GeoCoder {
    private final NavApp mNavApp;
    private final int mLevel;

    public GeoCoderImpl(NavApp navApp, int level) {
        mNavApp = navApp;
        mLevel = level;
    }

    @Override
    public void getRouteableFromLocationName(String locationName, int maxResults, Routeable.ListListener listener) {
        List<Routeable> found = new ArrayList<Routeable>();
        for (int i = 0; i < mNavApp.places.length() && found.size() < maxResults; i++) {
            JSONObject place = mNavApp.places.optJSONObject(i);
            JSONObject adr = place.optJSONObject("address");
            if (!key(locationName).equals(key(adr.optString("postal_code"))) && !key(locationName).equals(key(adr.optString("city"))))
                continue;
            DataObjectInvocationHandler address = new DataObjectInvocationHandler(Address.class, mLevel);
            address.setter("getAddress", adr);
            DataObjectInvocationHandler routeable = new DataObjectInvocationHandler(Routeable.class, mLevel);
            routeable.setter("getLatitude", place.optDouble("latitude"));
            routeable.setter("getLongitude", place.optDouble("longitude"));
            routeable.setter("getAddress", address.createProxyInstance());
            found.add((Routeable) routeable.createProxyInstance());
        }
        System.out.println("Navigation app: " + found.size() + " place(s) for '" + locationName + "'");
        listener.onRoutable(found);
    }

    private static String key(String s) {
        return s.replace(" ", "").toUpperCase(Locale.ROOT);
    }
}
