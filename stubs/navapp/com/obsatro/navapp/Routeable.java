// Stand-in for the navigation app's client SDK (not available): a routeable location (JSON-backed data object).
package com.obsatro.navapp;

import java.util.List;

public interface Routeable extends Data {

    double getLatitude();

    double getLongitude();

    Address getAddress();

    interface ListListener {
        void onRoutable(List<Routeable> routeables);
    }
}
