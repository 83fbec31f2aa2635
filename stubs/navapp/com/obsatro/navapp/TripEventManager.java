// Stand-in for the navigation app's client SDK (not available): TripEventManager manager (no members used by this app).
package com.obsatro.navapp;

public interface TripEventManager {
}
