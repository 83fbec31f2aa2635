// Stand-in for the navigation app's client SDK (not available): the client entry point, written from its callers.
package com.obsatro.navapp;

import android.content.Context;

import com.obsatro.navapp.internals.NavAppClientImpl;

public interface NavAppClient {

    void close();

    Utils getUtils();

    TripManager getTripManager();

    LocationManager getLocationManager();

    GeoCoder getGeoCoder();

    TripEventManager getTripEventManager();

    Debug getDebug();

    Routeable makeRouteable(double latitude, double longitude);

    class Factory {
        /** Makes a client connected to the navigation app; errors arrive at errorCallback. */
        public static NavAppClient make(final Context context, final ErrorCallback errorCallback) {
            return new NavAppClientImpl(context, errorCallback);
        }
    }
}
