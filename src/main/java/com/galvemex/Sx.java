package com.galvemex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

public class Sx {
    /**
     * This holds whatever Context was set last and must be updated whenever the active screen
     * changes.
     */
    private static Context currentContext = null;

    /**
     * Obtain the current calling activity context
     *
     * @return The current calling activity context.
     */
    public static Context getContext() {
        // Fails loudly instead of returning null, so a missing setContext call shows up at the
        // first use.
        if (currentContext == null) {
            throw new NullPointerException("Base application must first call Sx.setContext() when the context in the app changes.");

        }
        return currentContext;
    }

    /**
     * Use this to set the current context being used by the calling application.
     *
     * @param context The context calling the syrinx api.
     */
    public static void setContext(Context context) {
        currentContext = context;
    }

    /**
     * An extension method to determine if a string is Null or empty.
     *
     * @param testString The string to test
     * @return True if null or empty.
     */
    public static boolean IsNullorEmpty(String testString) {
        // This uses a regex match against the empty pattern, so it is true only for null or "". A
        // string of spaces counts as non-empty.
        return (testString == null || testString.matches(""));
    }

    /**
     * Determines if the device currently has a network connection
     *
     * @return True if it is connected to a network, false otherwise.
     */
    public static boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager = null;
        connectivityManager = (ConnectivityManager) Sx.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which is reported as not
        // connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Use to define all the Job types that Syrinx has available.
     *
     */
    public enum JobType {
        FLEET_SERVICE(1),
        FLEET_REPAIR(2),
        FLEET_INSPECTION(3),
        CUSTOMER_SERVICE(4),
        HIRE_CONTRACT_DELIVERY(5),
        OFF_HIRE_COLLECTION(6),
        HIRE_DELIVERY(7),
        HIRE_EXCHANGE(8),
        DEPOT_TRANSFER_OUT(9),
        DEPOT_TRANSFER_IN(10),
        MISC(11),
        SITE_MOVEMENT_COLLECT(12),
        SITE_MOVEMENT_DELIVER(13),
        ADVICE_NOTE(14),
        CSJ_COLLECT(15),
        CSJ_DELIVER(16),
        /**
         * Ids are not contiguous (17, 19 and 22 are unused), so the ordinal cannot stand in for
         * the id.
         */
        CONTRACT_SERVICE_NOTE(18),
        LOAD_FOR_DELIVERY(20),
        UNLOAD_FOR_COLLECTION(21),
        FLEET_BREAKDOWN(23),
        FLEET_COMMISSION(24),
        VEHICLE_CHECK(25),
        SCHEDULEJOB(26),
        TIMESHEETJOB(27),
        PURCH_ORDER_COLLECTION(28),
        VEH_DEFECT(29);

        private int typeId;

        private static final Map<Integer, JobType> _map = new HashMap<Integer, JobType>();

        static {
            // The map is filled in a static block because enum constructors run before static
            // fields like _map are initialised.
            for (JobType anEnumType : JobType.values()) {
                _map.put(anEnumType.typeId, anEnumType);
            }
        }


        JobType(int typeId) {
            this.typeId = typeId;
        }

        public int getId() {
            return typeId;
        }

        public static JobType from(int v) {
            // Returns null for any id that has no constant.
            return _map.get(v);
        }

    }

}
