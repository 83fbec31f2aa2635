/*
 * Builds the client entry object: one ClientInvocationHandler is created per instance and shared
 * by six dynamic proxies, one per manager interface, so a call on any manager goes through that
 * single handler. The getters return the same proxy on every call. close() goes only to the shared
 * handler, which the proxies already handed out still use. makeRouteable does not use the handler
 * at all; it builds a local data object at this library's own API level.
 */
package com.obsatro.navapp.internals;

import android.content.Context;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.Debug;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.GeoCoder;
import com.obsatro.navapp.LocationManager;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.TripEventManager;
import com.obsatro.navapp.TripManager;
import com.obsatro.navapp.Utils;
import com.obsatro.navui.api.util.Log;
import com.obsatro.navui.api.util.LogUtils;

import java.lang.reflect.Proxy;

/**
 * NavAppClientImpl implements the NavAppClient API.
 *
 */
public class NavAppClientImpl implements NavAppClient {

    private static final String TAG = "NavAppClientImpl";

    private final Utils mUtils;
    private final TripManager mTripManager;
    private final LocationManager mLocationManager;
    private final GeoCoder mGeoCoder;
    private final TripEventManager mTripEventManager;
    private final Debug mDebug;
    private final ClientInvocationHandler mClientInvocationHandler;

    /**
     * Creates NavAppClientImpl instance.
     * @param context The context passed to the client invocation handler.
     * @param errorCallback the error-callback will get called upon error conditions.
     */
    public NavAppClientImpl(final Context context, final ErrorCallback errorCallback) {
        if (Log.D) {
            Log.d(TAG, "constructor");
        }

        LogUtils.setupLogs();

        // The handler has to be created before the proxies below, because createProxyInstance
        // passes mClientInvocationHandler, and Proxy.newProxyInstance rejects a null handler.
        mClientInvocationHandler = new ClientInvocationHandler(context, errorCallback);

        mUtils = (Utils) createProxyInstance(Utils.class);
        mTripManager = (TripManager) createProxyInstance(TripManager.class);
        mLocationManager = (LocationManager) createProxyInstance(LocationManager.class);
        mGeoCoder = (GeoCoder) createProxyInstance(GeoCoder.class);
        mTripEventManager = (TripEventManager) createProxyInstance(TripEventManager.class);
        mDebug = (Debug) createProxyInstance(Debug.class);
    }

    @Override
    public void close() {
        if (Log.D) {
            Log.d(TAG, "close");
        }

        // Only the shared handler is closed; the manager proxies stay referenced and keep routing
        // calls to it.
        mClientInvocationHandler.close();
    }

    @Override
    public Utils getUtils() {
        return mUtils;
    }

    @Override
    public TripManager getTripManager() {
        return mTripManager;
    }

    @Override
    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    @Override
    public GeoCoder getGeoCoder() {
        return mGeoCoder;
    }

    @Override
    public TripEventManager getTripEventManager() {
        return mTripEventManager;
    }

    @Override
    public Debug getDebug() {
        return mDebug;
    }

    @Override
    public Routeable makeRouteable(double latitude, double longitude) {
        // The level comes from Build.Version.API_LEVEL, not from the server, and it decides
        // whether the created data object stores an api_level entry.
        return NavAppClientUtils.makeRouteable(latitude, longitude, Build.Version.API_LEVEL);
    }

    /**
     * Each proxy implements just the one given interface and is defined through that interface's
     * class loader.
     */
    private Object createProxyInstance(final Class<?> clz) {
        return Proxy.newProxyInstance(clz.getClassLoader(), new Class[] {
            clz
        }, mClientInvocationHandler);
    }

}
