// Stand-in for the navigation app's client SDK (not available): reflection and message-header helpers of the
// internals, written from their callers.
package com.obsatro.navapp.internals;

import com.obsatro.navapp.Data;
import com.obsatro.navui.api.NavAppInternalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReflectionUtils {

    /** Message header keys, see ClientInvocationHandler for the wire format. */
    static final String KEY_INTERFACE = "interface";
    static final String KEY_METHOD = "method";
    static final String KEY_REQUEST_ID = "request_id";
    static final String KEY_API_LEVEL = "api_level";
    static final String KEY_REPLY = "reply";
    static final String KEY_ERROR = "error";
    static final String KEY_ARGS = "args";

    /** Data objects of this level and above nest Data values as JSON objects and carry "api_level". */
    private static final int FIRST_NEW_PROTOCOL_LEVEL = 2;

    private static final List<String> PRIMITIVE_NAMES = Arrays.asList("int", "long", "double", "float", "boolean",
            "byte", "short", "char");
    private static final Class<?>[] PRIMITIVES = { int.class, long.class, double.class, float.class,
            boolean.class, byte.class, short.class, char.class };
    private static final List<Class<?>> WRAPPERS = Arrays.<Class<?>>asList(Integer.class, Long.class,
            Double.class, Float.class, Boolean.class, Byte.class, Short.class, Character.class);

    static String getInterfaceName(final JSONObject msg) {
        return msg.optString(KEY_INTERFACE, null);
    }

    static String getMethodName(final JSONObject msg) {
        return msg.optString(KEY_METHOD, null);
    }

    static int getRequestId(final JSONObject msg) throws JSONException {
        return msg.getInt(KEY_REQUEST_ID);
    }

    /** Each argument is a one-key object {typeName: value}; the type names give the parameter types. */
    static Class<?>[] getMethodParamsTypes(final JSONArray args) {
        final Class<?>[] types = new Class<?>[args.length()];
        try {
            for (int i = 0; i < types.length; i++) {
                final Iterator<String> keys = args.getJSONObject(i).keys();
                if (!keys.hasNext()) {
                    throw new NavAppInternalException("Malformatted JSONObject");
                }
                types[i] = getClassFromName(keys.next());
            }
        } catch (final JSONException e) {
            throw new NavAppInternalException("Can't read argument types", e);
        }
        return types;
    }

    /** Class.forName, plus the primitive type names. Nested types use their binary name (Outer$Inner). */
    static Class<?> getClassFromName(final String name) {
        final int primitive = PRIMITIVE_NAMES.indexOf(name);
        if (primitive >= 0) {
            return PRIMITIVES[primitive];
        }
        try {
            return Class.forName(name);
        } catch (final ClassNotFoundException e) {
            throw new NavAppInternalException("Class [" + name + "] not found", e);
        }
    }

    /** Server side: calls the no-argument getter of root that returns the named interface, e.g. getTripManager(). */
    static Object getInterfaceImplFromObject(final Object root, final String ifaceName) throws Throwable {
        final Class<?> iface = getClassFromName(ifaceName);
        for (final Method m : root.getClass().getMethods()) {
            if (m.getParameterTypes().length == 0 && iface.isAssignableFrom(m.getReturnType())) {
                return invokeMethod(m, root, new Object[0]);
            }
        }
        return null;
    }

    static String extractClassName(final String fqName) {
        return fqName.substring(fqName.lastIndexOf('.') + 1);
    }

    /** E.g. ("a.b.impl", "TripManager") gives "a.b.impl.TripManagerImpl". */
    static String constructFullClassNameImpl(final String pkg, final String simpleName) {
        return pkg + "." + simpleName + "Impl";
    }

    /** Invokes and rethrows what the method itself threw. */
    static Object invokeMethod(final Method m, final Object target, final Object[] args) throws Throwable {
        m.setAccessible(true);
        try {
            return m.invoke(target, args);
        } catch (final InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Listener arguments are callback interfaces (not Data) whose name ends with "Listener". */
    static boolean isListener(final String typeName) {
        if (isTypeNamePrimitive(typeName) || !typeName.endsWith("Listener")) {
            return false;
        }
        final Class<?> c = getClassFromName(typeName);
        return c.isInterface() && !isDataClass(c);
    }

    static boolean isPrimitiveOrStringClass(final Class<?> c) {
        return c.isPrimitive() || c == String.class;
    }

    static boolean isPrimitiveWrapper(final Class<?> c) {
        return WRAPPERS.contains(c);
    }

    /** True for Data interfaces and for the proxy classes implementing them. */
    static boolean isDataClass(final Class<?> c) {
        return Data.class.isAssignableFrom(c);
    }

    static boolean isCollectionClass(final Class<?> c) {
        return Collection.class.isAssignableFrom(c);
    }

    static boolean isEnumClass(final Class<?> c) {
        return c.isEnum();
    }

    static boolean isJsonClass(final Class<?> c) {
        return JSONObject.class.isAssignableFrom(c);
    }

    static boolean isTypeNamePrimitive(final String typeName) {
        return PRIMITIVE_NAMES.contains(typeName);
    }

    /** A new empty collection: the class itself if concrete, else ArrayList (List, Collection) or LinkedHashSet. */
    static Object createCollection(final Class<?> collectionClass) {
        if (!collectionClass.isInterface() && !Modifier.isAbstract(collectionClass.getModifiers())) {
            try {
                return collectionClass.getDeclaredConstructor().newInstance();
            } catch (final Exception e) {
                throw new NavAppInternalException("Can't create collection [" + collectionClass.getName() + "]", e);
            }
        }
        if (collectionClass.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<Object>();
        }
        if (collectionClass.isAssignableFrom(LinkedHashSet.class)) {
            return new LinkedHashSet<Object>();
        }
        throw new NavAppInternalException("Not supported collection [" + collectionClass.getName() + "]");
    }

    @SuppressWarnings("unchecked")
    static void addObjectToCollection(final Object collection, final Object item) {
        ((Collection<Object>) collection).add(item);
    }

    /** The level a data object's JSON carries; 0 (old protocol) without "api_level". */
    static int dataObjectProtocolVersion(final JSONObject data) {
        return data.optInt("api_level", 0);
    }

    static boolean dataObjectWithNewProtocol(final JSONObject data) {
        return clientSupportsNewProtocol(dataObjectProtocolVersion(data));
    }

    static boolean clientSupportsNewProtocol(final int apiLevel) {
        return apiLevel >= FIRST_NEW_PROTOCOL_LEVEL;
    }

    static boolean isMethodGetter(final String name) {
        return name.startsWith("get") && name.length() > 3;
    }

    static boolean isMethodSetter(final String name) {
        return name.startsWith("set") && name.length() > 3;
    }

    /** An attribute getter takes a String key (and optionally a fallback): getX(String key[, T fallback]). */
    static boolean isMethodInfoClassAttributeGetter(final Class<?> dataClass, final String methodName) {
        for (final Method m : dataClass.getMethods()) {
            if (m.getName().equals(methodName) && isAttributeGetter(m)) {
                return true;
            }
        }
        return false;
    }

    /** An info class is a data class with attribute getters. */
    static boolean isInfoClass(final Class<?> dataClass) {
        for (final Method m : dataClass.getMethods()) {
            if (isAttributeGetter(m)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAttributeGetter(final Method m) {
        final Class<?>[] params = m.getParameterTypes();
        return isMethodGetter(m.getName()) && params.length > 0 && params[0] == String.class;
    }

    /** Methods shared by all info classes; this API declares none beyond the classes' own. */
    static Method[] getInfoClassMethods() {
        return new Method[0];
    }

    /** The getter named by a data object's JSON key: the plain getter, else an attribute getter of that name. */
    static Method getMethodOrInfoClassMethod(final Class<?> dataClass, final String name) throws NoSuchMethodException {
        final List<Method> methods = new ArrayList<Method>(Arrays.asList(dataClass.getMethods()));
        methods.addAll(Arrays.asList(getInfoClassMethods()));
        Method found = null;
        for (final Method m : methods) {
            if (m.getName().equals(name) && (found == null || m.getParameterTypes().length == 0)) {
                found = m;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(dataClass.getName() + "." + name);
        }
        return found;
    }

    static void addUidToDataObject(final JSONObject data, final Integer uid) {
        try {
            data.put("uid", uid);
        } catch (final JSONException e) {
            throw new NavAppInternalException("Can't add uid", e);
        }
    }

    /** Same data class and the same JSON content (key order ignored). */
    static boolean compareTwoDataObjects(final Data a, final Data b) {
        final DataObjectInvocationHandler ha = (DataObjectInvocationHandler) Proxy.getInvocationHandler(a);
        final DataObjectInvocationHandler hb = (DataObjectInvocationHandler) Proxy.getInvocationHandler(b);
        return ha.getDataClass() == hb.getDataClass() && sameJson(ha.getData(), hb.getData());
    }

    private static boolean sameJson(final Object x, final Object y) {
        if (x instanceof JSONObject && y instanceof JSONObject) {
            final JSONObject a = (JSONObject) x;
            final JSONObject b = (JSONObject) y;
            if (a.length() != b.length()) {
                return false;
            }
            final Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                final String k = keys.next();
                if (!b.has(k) || !sameJson(a.opt(k), b.opt(k))) {
                    return false;
                }
            }
            return true;
        }
        if (x instanceof JSONArray && y instanceof JSONArray) {
            final JSONArray a = (JSONArray) x;
            final JSONArray b = (JSONArray) y;
            if (a.length() != b.length()) {
                return false;
            }
            for (int i = 0; i < a.length(); i++) {
                if (!sameJson(a.opt(i), b.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        return x == null ? y == null : x.equals(y);
    }
}
