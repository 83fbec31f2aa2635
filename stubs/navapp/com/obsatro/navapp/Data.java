// Stand-in for the navigation app's client SDK (not available): marker for JSON-backed data object interfaces.
package com.obsatro.navapp;

public interface Data extends com.obsatro.navapp.internals.Data {
}
