// Stand-in for the navigation app's client SDK (not available): geocoding manager, served by the navigation app.
package com.obsatro.navapp;

public interface GeoCoder {
    void getRouteableFromLocationName(String locationName, int maxResults, Routeable.ListListener listener);
}
