// Stand-in for the navigation app's client SDK (not available): packs a method call into a message, the inverse
// of ReflectionInvoker's decoding; written from its callers.
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.NavAppInternalException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReflectionObjectBuilder {

    /**
     * Packs a call of method with args into a message: the header (interface, method, request id, api level,
     * reply flag) and "args", one {declaredTypeName: value} object per parameter.
     */
    static JSONObject packJSONObject(final int requestId, final Method method, final Object[] args,
            final boolean isReply, final int clientApiLevel) {
        final JSONObject json = new JSONObject();
        try {
            json.put(ReflectionUtils.KEY_INTERFACE, method.getDeclaringClass().getName());
            json.put(ReflectionUtils.KEY_METHOD, method.getName());
            json.put(ReflectionUtils.KEY_REQUEST_ID, requestId);
            json.put(ReflectionUtils.KEY_API_LEVEL, clientApiLevel);
            json.put(ReflectionUtils.KEY_REPLY, isReply);
            final JSONArray array = new JSONArray();
            final Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                final String typeName = types[i].getName();
                // A listener's value is never read; the receiver makes its own proxy for it.
                final Object value = ReflectionUtils.isListener(typeName) ? JSONObject.NULL : packValue(args[i]);
                array.put(new JSONObject().put(typeName, value));
            }
            json.put(ReflectionUtils.KEY_ARGS, array);
        } catch (final JSONException e) {
            throw new NavAppInternalException("Can't pack call [" + method.getName() + "]", e);
        }
        return json;
    }

    private static Object packValue(final Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        final Class<?> c = value.getClass();
        if (c == String.class || ReflectionUtils.isPrimitiveWrapper(c)) {
            // Sent as text; the receiver parses it by the type name.
            return String.valueOf(value);
        } else if (ReflectionUtils.isDataClass(c)) {
            return dataHandler(value).getData();
        } else if (value instanceof Collection) {
            final JSONArray items = new JSONArray();
            for (final Object item : (Collection<?>) value) {
                final String itemType;
                if (item == null) {
                    itemType = Object.class.getName();
                } else if (ReflectionUtils.isDataClass(item.getClass())) {
                    itemType = dataHandler(item).getDataClass().getName();
                } else {
                    itemType = item.getClass().getName();
                }
                items.put(new JSONObject().put(itemType, packValue(item)));
            }
            return items;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof JSONObject) {
            return value;
        }
        throw new NavAppInternalException("Not supported type [" + c.getName() + "]");
    }

    private static DataObjectInvocationHandler dataHandler(final Object dataProxy) {
        return (DataObjectInvocationHandler) Proxy.getInvocationHandler(dataProxy);
    }
}
