// Stand-in for the navigation app's client SDK (not available): LocationManager manager (no members used by this app).
package com.obsatro.navapp;

public interface LocationManager {
}
