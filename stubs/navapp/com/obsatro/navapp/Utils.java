// Stand-in for the navigation app's client SDK (not available): Utils manager (no members used by this app).
package com.obsatro.navapp;

public interface Utils {
}
