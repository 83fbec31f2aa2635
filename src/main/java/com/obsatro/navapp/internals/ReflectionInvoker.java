/*
 * Routes JSON-encoded calls to Java methods by reflection. Each message names an interface, a
 * method and an "args" array of single-key objects whose key is a type name. For a request,
 * invokeRequest finds the implementing object on the client object, looks up the declared method
 * by name and argument types, and invokes it. For a reply, invokeReply does the same against a
 * callback cast to the listener interface. Arguments are rebuilt recursively: listener types
 * become proxies backed by ListenerInvocationHandler, data types become proxies backed by
 * DataObjectInvocationHandler, and other supported types are parsed from text. All members are
 * static and no state is shared between calls.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navapp.Build;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ReflectionInvoker is responsible to route the Request/Reply to
 * the respective implementation or listener objects.
 */
public class ReflectionInvoker {
    private static final String TAG = "ReflectionInvoker";

    /**
     * The message must name an interface, and navAppClientImpl must yield an object for it through
     * ReflectionUtils. The method is then resolved on the class built from the fixed impl package
     * plus the class name extracted from iface, not on the interface itself.
     */
    public static void invokeRequest(Object navAppClientImpl, JSONObject json,Object proxyCallbackListener, int clientApiLevel) throws Throwable {
        String iface = ReflectionUtils.getInterfaceName(json);
        if(iface==null) {
            throw new NavAppInternalException("Interface name not defined in message.");
        }

        if(Log.D) Log.d(TAG, "invokeRequest interface["+iface+"] method["+ReflectionUtils.getMethodName(json)+"]");

        Object implObj = ReflectionUtils.getInterfaceImplFromObject(navAppClientImpl,iface);
        if(implObj==null) {
            throw new NavAppInternalException("NavAppClientImpl doesn't have a method to return a ["+iface+"]");
        }

        String interfaceImplName = ReflectionUtils.constructFullClassNameImpl("com.obsatro.navui.sigapikit.impl",
                                                                        ReflectionUtils.extractClassName(iface));

        invokeRequest(implObj, interfaceImplName, json,proxyCallbackListener,clientApiLevel);
    }

    /**
     * The method is looked up on the class named by iFaceImplName but invoked on implObj, so
     * implObj is expected to be an instance of that class. Arguments are built with isReply false,
     * so an unknown key in a data-object argument is fatal here.
     */
    public static void invokeRequest(Object implObj, String iFaceImplName, JSONObject json,Object proxyCallbackListener, int clientApiLevel) throws Throwable {
        if(Log.D) Log.d(TAG, "invokeRequest interfaceImpl["+iFaceImplName+"] method["+ReflectionUtils.getMethodName(json)+"]");
        Class<?> interfaceImplClass = ReflectionUtils.getClassFromName(iFaceImplName);
        // getJSONArray throws JSONException if "args" is missing or not an array; it propagates
        // through the Throwable clause unwrapped.
        JSONArray argArray = json.getJSONArray("args");

        // The request id is passed on to every listener proxy created from the arguments of this
        // message.
        int requestId = ReflectionUtils.getRequestId(json);
        Method ifaceMethod = getInterfaceMethod(interfaceImplClass, json,argArray);

        Object[] args = createArgumentArray(argArray, requestId, proxyCallbackListener,false, clientApiLevel);
        ReflectionUtils.invokeMethod(ifaceMethod, implObj, args);
    }

    /**
     * Dispatches the callback/reply to the given callback object.
     */
    static void invokeReply(JSONObject json, Object callback, int clientApiLevel) throws Throwable {
        String iface = ReflectionUtils.getInterfaceName(json);
        if(Log.D) Log.d(TAG, "invokeReply interface["+iface+"] method["+ReflectionUtils.getMethodName(json)+"]");

        Class<?> listenerClass = ReflectionUtils.getClassFromName(iface);
        JSONArray argArray = json.getJSONArray("args");
        int requestId = ReflectionUtils.getRequestId(json);

        Method ifaceMethod;
        try {
            ifaceMethod = getInterfaceMethod(listenerClass, json,argArray);
        } catch(NavAppInternalException e) {
            // A missing method reaches here as a NavAppInternalException whose cause is the
            // NoSuchMethodException wrapped by getMethod. That case is logged as an API-level
            // mismatch and the reply is dropped instead of failing. Any other internal error is
            // rethrown.
            if(NoSuchMethodException.class.isAssignableFrom(e.getCause().getClass())) {
                if(Log.W) Log.w(TAG, "invokeReply method["+ReflectionUtils.getMethodName(json)+"] on interface["+iface+"] " +
                        "NOT found - client is compiled against a different API level["+clientApiLevel+"] Build["+Build.Version.API_LEVEL+"]");
                return;
            } else {
                throw e;
            }
        }

        // Replies pass a null proxyCallbackListener and isReply true. Any listener argument inside
        // a reply therefore gets a handler with a null listener, and unknown data-object keys are
        // only logged.
        Object[] args = createArgumentArray(argArray, requestId, null,true, clientApiLevel);

        if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "casting mCallback ["+callback.getClass().getName()+"] to listenerClass ["+listenerClass.getName()+"]");

        ReflectionUtils.invokeMethod(ifaceMethod, listenerClass.cast(callback), args);
    }

    /**
     * Turns the parsed argument list into the Object[] handed to the reflective call, wrapping
     * JSONException as NavAppInternalException. The element order matches argArray, which is also
     * the order used to build the parameter types for the method lookup.
     */
    private static Object[] createArgumentArray(JSONArray argArray, int requestId, Object proxyCallbackListener ,boolean isReply, int clientApiLevel) {
        if(Log.ENTRY) Log.entry(TAG, "createArgumentArray");

        List<Object> objectArray = null;
        try {
            if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "   creating arguments arrayLen["+argArray.length()+"]");
            objectArray = parseJsonArgumentsIntoList(argArray, requestId, proxyCallbackListener, isReply, clientApiLevel);
        } catch (JSONException e) {
            throw new NavAppInternalException("JSONException when creating argument array", e);
        }

        if(Log.EXIT) Log.exit(TAG, "createArgumentArray");
        return objectArray.toArray();
    }

    /**
     * Each element must be a JSONObject whose first key is the type name; only that first key is
     * read. For example, {"int":"5"} becomes Integer 5, and an explicit JSON null under any type
     * becomes a Java null argument. An empty object throws.
     */
    private static List<Object> parseJsonArgumentsIntoList(JSONArray argArray, int requestId, Object proxyCallbackListener,
                                                           boolean isReply, int clientApiLevel) throws JSONException {
        List<Object> objectArray = new ArrayList<>();
        for (int i = 0; i < argArray.length(); i++) {
            Object o = null;
            JSONObject jsonArg = argArray.getJSONObject(i);
            Iterator<?> keys = jsonArg.keys();

            if(!keys.hasNext()) {
                throw new NavAppInternalException("Malformatted JSONObject");
            }

            String type = String.valueOf(keys.next());

            // A listener type carries no usable value; a proxy that forwards calls through
            // ListenerInvocationHandler is passed instead.
            if(ReflectionUtils.isListener(type)) {
                o = createListenerInvocationHandler(type, requestId, proxyCallbackListener, clientApiLevel);
            } else {
                // opt returns null only when the key has no mapping. An explicit JSON null arrives
                // as JSONObject.NULL and is handled separately below.
                Object value = jsonArg.opt(type);
                if(value == null) {
                    throw new NavAppInternalException("Malformatted JSONObject - NO value found for type["+type+"]");
                }

                if(JSONObject.NULL.equals(value)) {
                    if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "setting arg to null");
                    o= null;
                } else {
                    // Nested objects and arrays are turned back into JSON text with toString and
                    // reparsed by the type-specific builders.
                    o = createObjectFromTypeValue(type, value.toString(), isReply);
                }
            }

            objectArray.add(o);
        }

        return objectArray;
    }

    /**
     * The type name is resolved to a class and the checks run in a fixed order: primitive or
     * String, data class, collection, enum, JSON. The first match decides the builder, and a type
     * matching none of them throws.
     */
    private static Object createObjectFromTypeValue(String type, String value, boolean isReply) throws JSONException {
        Object o;

        Class<?> typeClass = ReflectionUtils.getClassFromName(type);

        if(ReflectionUtils.isPrimitiveOrStringClass(typeClass)) {
            if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "    found Primitive type["+type+"]");
            o = createPrimitiveObjectFromName(type, value);
        } else if(ReflectionUtils.isDataClass(typeClass)) {
            if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "    found Data derived class type["+type+"]");
            o = createDataObject(typeClass, value, isReply);
        } else if(ReflectionUtils.isCollectionClass(typeClass)) {
            if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "    found Collection type["+type+"]");
            o = createCollectionObject(typeClass,value,isReply);
        } else if(ReflectionUtils.isEnumClass(typeClass)) {
            if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "    found enum of type[" + typeClass.getName() + "]");
            o = createEnumObject(typeClass,value);
        } else if(ReflectionUtils.isJsonClass(typeClass)) {
            if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "    found JSON class type["+type+"]");
            o = new JSONObject(value);
        } else {
            throw new NavAppInternalException("Not supported type["+type+"]");
        }

        return o;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object createEnumObject(Class<?> type, String value) {
        Class<Enum> cl = (Class<Enum>) type;
        return Enum.valueOf(cl, value);
    }

    /**
     * The value is a JSON array using the same single-key form per element, and each element
     * carries its own type, so elements may differ in type. Only primitives or String, data
     * classes and primitive wrappers are accepted here. Enums, nested collections and JSON types
     * throw, unlike at the top level. Elements are added in array order, and a JSON null adds a
     * null element.
     */
    private static Object createCollectionObject(Class<?> collectionType, String collectionValue, boolean isReply) throws JSONException {
        Object collection = ReflectionUtils.createCollection(collectionType);

        JSONArray collectionArray = new JSONArray(collectionValue);
        int l = collectionArray.length();
        for(int j=0; j<l; j++) {
            JSONObject jsonArg = collectionArray.getJSONObject(j);
            Iterator<?> keys = jsonArg.keys();

            if(!keys.hasNext()) {
                throw new NavAppInternalException("Malformatted JSONObject");
            }

            String type = String.valueOf(keys.next());
            Object value = jsonArg.opt(type);

            if(value == null) {
                throw new NavAppInternalException("Malformatted JSONObject - NO value found for type["+type+"]");
            }
            Object o;
            if(JSONObject.NULL.equals(value)) {
                if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "setting obj to null");
                o = null;
            } else {
                Class<?> tClass = ReflectionUtils.getClassFromName(type);

                if(Log.REFLECTION_VERBOSE && Log.V) Log.v(TAG, "    getting paramType["+type+"] val["+value+"]");

                if(ReflectionUtils.isPrimitiveOrStringClass(tClass)) {
                    o = createPrimitiveObjectFromName(type, value.toString());
                } else if(ReflectionUtils.isDataClass(tClass)) {
                    o = createDataObject(tClass, value.toString(), isReply);
                } else if(ReflectionUtils.isPrimitiveWrapper(tClass)) {
                    o = createPrimitiveObjectFromWrapper(tClass, value.toString());
                } else {
                    throw new NavAppInternalException("Not supported type["+type+"] for Collection");
                }
            }

            ReflectionUtils.addObjectToCollection(collection, o);
        }

        return collection;
    }

    /**
     * The handler class is loaded by name and built through its public constructor (int,
     * ProxyCallbackListener, Class, int). getConstructor sees only public constructors. The
     * returned proxy implements only the listener interface and uses that interface's class
     * loader, so every call on it goes to the handler. implName must name an interface, otherwise
     * Proxy.newProxyInstance throws IllegalArgumentException. That exception and every other
     * reflective failure listed below are wrapped in NavAppInternalException.
     */
    static Object createListenerInvocationHandler(String implName, int requestId, Object proxyCallbackListener, int clientApiLevel) {
        if(Log.ENTRY) Log.entry(TAG, "createListenerInvokationHandler ["+implName+"]");

        Class<?> invokationHandlerClass = ReflectionUtils.getClassFromName("com.obsatro.navapp.internals.ListenerInvocationHandler");
        Class<?> callbackListenerClass = ReflectionUtils.getClassFromName("com.obsatro.navapp.internals.ProxyCallbackListener");

        try {
            Class<?>[] CONSTRUCTOR_SIG = new Class<?>[] { int.class, callbackListenerClass, Class.class, int.class};
            Constructor<?> invokationHandlerConstructor = invokationHandlerClass.getConstructor(CONSTRUCTOR_SIG);

            Class<?> listenerClass = ReflectionUtils.getClassFromName(implName);

            // The argument order must match CONSTRUCTOR_SIG exactly: request id, callback
            // listener, listener interface, client API level.
            Object invokationHandlerObj = invokationHandlerConstructor.newInstance(requestId, proxyCallbackListener, listenerClass, clientApiLevel);

            Class<?>[] interfacesArray = new Class<?>[] { listenerClass };
            ClassLoader listenerClassLoader = listenerClass.getClassLoader();

            return Proxy.newProxyInstance(listenerClassLoader, interfacesArray, (InvocationHandler) invokationHandlerObj);

        } catch (NoSuchMethodException e) {
            throw new NavAppInternalException(e);
        } catch (IllegalArgumentException e) {
            throw new NavAppInternalException(e);
        } catch (InstantiationException e) {
            throw new NavAppInternalException(e);
        } catch (IllegalAccessException e) {
            throw new NavAppInternalException(e);
        } catch (InvocationTargetException e) {
            throw new NavAppInternalException(e);
        }
    }

    /**
     * Two wire formats are supported, chosen by inspecting the parsed JSON. With the new protocol,
     * the handler receives the raw text and builds its own proxy. Otherwise a proxy is created
     * first and every key is pushed into the shared handler as a setter call, recursing into
     * nested data objects and collections. Invalid JSON text throws NavAppInternalException
     * carrying the value.
     */
    private static Object createDataObject(Class<?> typeClass, String value, boolean isReply) {

        JSONObject json;
        try {
            json = new JSONObject(value);
        } catch (JSONException e) {
            throw new NavAppInternalException("Can't create JSONObject from value[" + value + "]", e);
        }

        Object o;

        if (ReflectionUtils.dataObjectWithNewProtocol(json)) {
            // new protocol version is being used
            DataObjectInvocationHandler dataObjectInvocationHandlerObj = new DataObjectInvocationHandler(typeClass, value);
            o = dataObjectInvocationHandlerObj.createProxyInstance();
        } else {
            DataObjectInvocationHandler dataObjectInvocationHandlerObj = new DataObjectInvocationHandler(typeClass, 0);
            Class<?>[] interfacesArray = new Class<?>[]{typeClass};
            // The proxy is created before any field is set. This works because the values live in
            // the handler, which the proxy keeps referring to.
            o = Proxy.newProxyInstance(typeClass.getClassLoader(), interfacesArray, dataObjectInvocationHandlerObj);

            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String t = keys.next();
                try {
                    Object v = json.get(t);

                    // "uid" and "api_level" are stored straight into the handler without looking
                    // for a matching method on typeClass.
                    if("uid".equals(t) || "api_level".equals(t)) {
                        dataObjectInvocationHandlerObj.setter(t,v);
                        continue;
                    }
                    // Every other key must resolve to a method of typeClass or its info class.
                    // Otherwise NoSuchMethodException is raised and handled in the catch below.
                    Method m = ReflectionUtils.getMethodOrInfoClassMethod(typeClass, t);
                    String methodName = m.getName();
                    // For attribute getters the value is a JSON object of attribute key to value.
                    // Each pair is stored under the method name rather than the key t, and the
                    // normal setter path is skipped.
                    if (ReflectionUtils.isMethodInfoClassAttributeGetter(typeClass, methodName)) {
                        // attribute getter -> value will be also JSONObject where each key is a attribute key and value is attribute value
                        JSONObject getAttributeJson = (JSONObject) v;
                        // iterate through attributes and set them one by one
                        Iterator<String> attributeKeys = getAttributeJson.keys();
                        while (attributeKeys.hasNext()) {
                            String attrKey = attributeKeys.next();
                            try {
                                Object attrValue = getAttributeJson.get(attrKey);
                                dataObjectInvocationHandlerObj.setter(methodName, attrKey, attrValue);
                            } catch (JSONException e) {
                                throw new NavAppInternalException("Failed to get value for key[" + attrKey + "]", e);
                            }
                        }
                        continue;
                    }
                    Class<?> returnType = m.getReturnType();

                    // Nested data objects and collections are expected as string-encoded JSON,
                    // hence the String casts. They are built recursively with the same isReply
                    // flag, so the reply tolerance applies at every depth.
                    if (ReflectionUtils.isDataClass(returnType)) {
                        Object dataObj = createDataObject(returnType, (String) v, isReply);
                        dataObjectInvocationHandlerObj.setter(t, dataObj);
                    } else if (ReflectionUtils.isCollectionClass(returnType)) {
                        Object list = createListOfDataObjects(m, (String) v, isReply);
                        dataObjectInvocationHandlerObj.setter(t, list);
                    } else {
                        dataObjectInvocationHandlerObj.setter(t, v);
                    }
                } catch (NoSuchMethodException e) {
                    // In a reply, an unknown key is logged and skipped so the rest of the object
                    // still loads; in a request the same condition throws.
                    if (isReply) {
                        if (Log.I)
                            Log.i(TAG, "Can't find method[" + t + "] in class[" + typeClass.getName() + "] in a reply");
                    } else {
                        throw new NavAppInternalException("Can't find method[" + t + "] in class[" + typeClass.getName() + "]");
                    }
                } catch (JSONException e) {
                    throw new NavAppInternalException("Failed to get value for type[" + t + "]", e);
                }
            }
        }
        return o;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object createListOfDataObjects(Method m, String value, boolean isReply) throws JSONException {
        JSONArray jsonArray = new JSONArray(value);

        Type type = m.getGenericReturnType();
        if(!(type instanceof ParameterizedType)) {
            throw new NavAppInternalException("Not supported collection ["+m.getName()+"]. Only collections of Data objects are supported.");
        }
        ParameterizedType paramType = (ParameterizedType) type;
        Class<?> itemsClass = (Class)(paramType).getActualTypeArguments()[0];

        if(ReflectionUtils.isDataClass(itemsClass)) { // check if collection items class is Data Object derivative
            Object list = ReflectionUtils.createCollection(m.getReturnType());

            for(int jsonIndex=0; jsonIndex<jsonArray.length(); jsonIndex++) {
                Data item = (Data) createDataObject(itemsClass, jsonArray.get(jsonIndex).toString(), isReply);
                ReflectionUtils.addObjectToCollection(list, item);
            }

            return list;
        } else {
            throw new NavAppInternalException("Not supported collection ["+itemsClass.getName()+"]. Only collections of Data objects are supported.");
        }
    }

    /**
     * Maps a primitive type name, or "java.lang.String", to a boxed value; an unrecognised name
     * yields null. Parse errors surface as unchecked NumberFormatException, not
     * NavAppInternalException. For example, ("int","42") gives Integer 42. A boolean is true only
     * for "true" in any case, so ("boolean","yes") gives false. For "char" only the first
     * character is kept, and an empty string throws StringIndexOutOfBoundsException.
     */
    private static Object createPrimitiveObjectFromName(String type, String value) {
        Object implObj = null;
        if(type.equals("int")) {
            implObj = Integer.parseInt(value);
        } else if(type.equals("double")) {
            implObj = Double.parseDouble(value);
        } else if(type.equals("long")) {
            implObj = Long.parseLong(value);
        } else if(type.equals("boolean")) {
            implObj = Boolean.parseBoolean(value);
        } else if(type.equals("float")) {
            implObj = Float.parseFloat(value);
        } else if(type.equals("byte")) {
            implObj = Byte.parseByte(value);
        } else if(type.equals("short")) {
            implObj = Short.parseShort(value);
        } else if(type.equals("char")) {
            implObj = value.charAt(0);
        } else if(type.equals("java.lang.String")) {
            implObj = value;
        }

        return implObj;
    }

    /**
     * Applies the same parsing rules by wrapper class instead of type name, testing Integer,
     * Double, Long, Boolean, Float, Byte, Short and Character in that order. Any other class
     * yields null.
     */
    private static Object createPrimitiveObjectFromWrapper(Class<?> wrapperClass, String value) {
        Object implObj = null;

        if(Integer.class.isAssignableFrom(wrapperClass)) {
            implObj = Integer.parseInt(value);
        } else if(Double.class.isAssignableFrom(wrapperClass)) {
            implObj = Double.parseDouble(value);
        } else if(Long.class.isAssignableFrom(wrapperClass)) {
            implObj = Long.parseLong(value);
        } else if(Boolean.class.isAssignableFrom(wrapperClass)) {
            implObj = Boolean.parseBoolean(value);
        } else if(Float.class.isAssignableFrom(wrapperClass)) {
            implObj = Float.parseFloat(value);
        } else if(Byte.class.isAssignableFrom(wrapperClass)) {
            implObj = Byte.parseByte(value);
        } else if(Short.class.isAssignableFrom(wrapperClass)) {
            implObj = Short.parseShort(value);
        } else if(Character.class.isAssignableFrom(wrapperClass)) {
            implObj = value.charAt(0);
        }

        return implObj;
    }

    // -------------------------------------------------------------------------
    // MethodUtil
    // -------------------------------------------------------------------------
    private static Method getInterfaceMethod(Class<?> clz, JSONObject json, JSONArray args) {
        String methodName = ReflectionUtils.getMethodName(json);
        Class<?>[] parameterTypes = ReflectionUtils.getMethodParamsTypes(args);

        return getMethod(clz, methodName, parameterTypes);
    }

    /**
     * Find a declared method for a given Class, method name and argument types.
     */
    private static Method getMethod(Class<?> clz, String methodName, Class<?>[] argTypes) {
        try {
            return clz.getDeclaredMethod(methodName, argTypes);
        } catch (NoSuchMethodException e) {
            throw new NavAppInternalException("Method["+methodName+"] not found in class["+clz.getName()+"]",e);
        }
    }
}
