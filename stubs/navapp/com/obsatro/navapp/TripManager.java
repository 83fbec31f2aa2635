// Stand-in for the navigation app's client SDK (not available): trip manager, served by the navigation app.
package com.obsatro.navapp;

public interface TripManager {
    void planTrip(Routeable destination, Trip.PlanListener listener);
}
