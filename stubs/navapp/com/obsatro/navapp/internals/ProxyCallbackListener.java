// Stand-in for the navigation app's client SDK (not available): the sender of callbacks on the server side.
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;

/**
 * ListenerInvocationHandler serialises each callback made on a listener proxy into an ApiMessage and
 * hands it here; the server implements this to send the message to the client (e.g. msg.writeTo(out)).
 */
public interface ProxyCallbackListener {
    void onReady(ApiMessage msg);
}
