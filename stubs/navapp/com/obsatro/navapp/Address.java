// Stand-in for the navigation app's client SDK (not available): the address of a Routeable (JSON-backed data
// object); getAddress() holds keys such as "street", "city", "postal_code", "country_code".
package com.obsatro.navapp;

import org.json.JSONObject;

public interface Address extends Data {
    JSONObject getAddress();
}
