package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

/**
 * Handles all method-calls on the listeners that navapp client gives the server.
 * For every call a MSG containing the method called and args and the corresponding
 * request, are sent to the server.
 * NOTE if the method-name and args do not match the corresponding listener, the
 * error is caught on the server side where the callbacks are called.
 */
public class ListenerInvocationHandler implements InvocationHandler {

    private static final String TAG = "ListenerInvocationHandler";

    /** ProxyCallbackListener used to send callbacks. */
    private final ProxyCallbackListener mProxyCallbackListener;
    /** What data the proxy hold, e.g TripEventListener or LocationServiceListener. */
    private final Class<?> mTypeClass;
    /** ClientApilevel for the server. If interfaces change, this api level is used
     *  to decide what this server supports. */
    private final int mClientApiLevel;
    /**
     * The client request id is used as presentation of the request.
     * It is used to identify this proxy.
     **/
    private final int mClientRequestId;

    /**
     * Constructs a listener invocation handler.
     * @param clientRequestId The client request id, used as presentation of the request.
     * @param proxyCallbackListener Used to publish messages.
     * @param typeClass The class of the listener the proxy represent.
     */
    public ListenerInvocationHandler(final int clientRequestId, final ProxyCallbackListener proxyCallbackListener,
            final Class<?> typeClass, final int clientApiLevel) {
        mClientRequestId = clientRequestId;
        mProxyCallbackListener = proxyCallbackListener;
        mTypeClass = typeClass;
        mClientApiLevel = clientApiLevel;
    }

    /**
     * Object methods are answered locally. Every other call is packed with the request id and sent
     * to the server, and it returns null to the caller.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String methodName = method.getName();

        if (Log.V) {
            Log.v(TAG, "invoke m[" + methodName + "]");
        }

        Object result = null;
        if (methodName.equals("toString")) {
            result = invokeToString();
        } else if (methodName.equals("equals")) {
            result = invokeEquals(args);
        } else if (methodName.equals("hashCode")) {
            result = invokeHashCode();
        } else {
            final JSONObject reply = ReflectionObjectBuilder.packJSONObject(mClientRequestId, method, args, true,
                    mClientApiLevel);
            final ApiMessage msg = new ApiMessage(reply.toString());
            mProxyCallbackListener.onReady(msg);
        }
        return result;
    }

    /**
     * Built from the same two fields that equals compares, so equal proxies share a hash code.
     */
    private Object invokeHashCode() {
        int result = 17;
        result = 31 * result + mClientRequestId;
        result = 31 * result + (mTypeClass.toString().hashCode());
        return result;
    }

    private Object invokeEquals(final Object[] args) {
        Object result;
        final Object obj = args[0];
        // Only a proxy backed by this handler class can be equal. The listener type is compared by
        // class identity, then the request id.
        if (obj == null || !Proxy.isProxyClass(obj.getClass())
                || !(Proxy.getInvocationHandler(obj) instanceof ListenerInvocationHandler)) {
            return false;
        }
        final ListenerInvocationHandler otherHandler = (ListenerInvocationHandler) Proxy.getInvocationHandler(obj);

        if (mTypeClass != otherHandler.mTypeClass) {
            if (Log.V) {
                Log.v(TAG, "not equal (different class-types)");
            }
            result = false;
        } else if (mClientRequestId != otherHandler.mClientRequestId) {
            if (Log.V) {
                Log.v(TAG, "not equal (different request-ids)");
            }
            result = false;
        } else {
            if (Log.V) {
                Log.v(TAG, "objects are equal");
            }
            result = true;
        }

        return result;
    }

    private Object invokeToString() {
        return "ListenerInvocationHandler type[" + mTypeClass.getName() + "] requestId["
                + mClientRequestId + "]";
    }

}
