/*
 * Creates Routeable data objects backed by DataObjectInvocationHandler and converts between
 * degrees and integer micro-degrees, at one million per degree.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navapp.Routeable;

public class NavAppClientUtils {
    private static final int MICRO_DEGREES_PER_DEGREE = 1000000;

    static Routeable makeRouteable(double latitude, double longitude, int apiLevel) {

        final DataObjectInvocationHandler handler = new DataObjectInvocationHandler(Routeable.class, apiLevel);
        // Keys are getter names; the double is boxed and stored as the JSON value read back by
        // getLatitude.
        handler.setter("getLatitude", latitude);
        handler.setter("getLongitude", longitude);
        return (Routeable) handler.createProxyInstance();

    }

    public static Routeable makeRouteableFromMicroDegrees(int latitude, int longitude, int apiLevel) {
        DataObjectInvocationHandler handler = new DataObjectInvocationHandler(Routeable.class, apiLevel);
        handler.setter("getLatitude", degreeFromMicroDegree(latitude));
        handler.setter("getLongitude", degreeFromMicroDegree(longitude));
        return (Routeable) handler.createProxyInstance();
    }

    static double degreeFromMicroDegree(int microDegree) {
        // The double division keeps the fraction: 59329000 becomes 59.329.
        return microDegree / (double) MICRO_DEGREES_PER_DEGREE;
    }

    public static int microDegreeFromDegree(double degree) {
        // The cast truncates toward zero, so 12.3456789 gives 12345678.
        return (int) (degree * MICRO_DEGREES_PER_DEGREE);
    }
}
