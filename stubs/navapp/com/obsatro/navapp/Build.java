// Stand-in for the navigation app's client SDK (not available): the client's API level.
package com.obsatro.navapp;

public class Build {
    public static class Version {
        /** Sent with every message; levels from 2 on use the nested-JSON data object protocol. */
        public static final int API_LEVEL = 2;
    }
}
