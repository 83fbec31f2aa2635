// Stand-in for the navigation app's client SDK (not available): internal base of com.obsatro.navapp.Data.
package com.obsatro.navapp.internals;

public interface Data {
}
