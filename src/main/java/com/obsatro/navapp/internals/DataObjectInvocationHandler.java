package com.obsatro.navapp.internals;

import com.obsatro.navapp.Data;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intercepts all invoked method-calls on an object proxy, and implements Data getters, setter and other methods
 * present in the Object base-class. Keeps the data-members of the object in a JSONObject.
 */
public class DataObjectInvocationHandler implements InvocationHandler {

    private static final String TAG = "DataObjectInvocationHandler";

    /** The data as a json object */
    private final JSONObject mData;
    /** The data class */
    private final Class<?> mDataClass;
    /** All declared methods for the class*/
    private Method[] mMethods = null;
    /** ClientApilevel for the server. If interfaces change, this api level is used 
     *  to decide what this server supports. */
    private final int mClientApiLevel;

    /**
     * Creates a new handler base on a data class.
     * @param dataClass The data class
     * @param clientApiLevel The client api level, that defined how the client uses this data object
     */
    public DataObjectInvocationHandler(final Class<?> dataClass, final int clientApiLevel) {
        this(dataClass, clientApiLevel, null);
    }

    /**
     * Creates a new handler base on a data class. Fills in data passed as the json string.
     * @param dataClass The data class
     * @param jsonStr The json in string form to be inserted
     */
    public DataObjectInvocationHandler(final Class<?> dataClass, final String jsonStr) {
        this(dataClass, 0, jsonStr);
    }

    /**
     * Creates a new DataObjectInvocationHandler
     * @param dataClass The data class
     * @param clientApiLevel The client api level, that defined how the client uses this data object
     * @param jsonStr The optional json in string form to be inserted
     */
    private DataObjectInvocationHandler(final Class<?> dataClass, final int clientApiLevel, final String jsonStr) {
        // A JSON string brings its own API level, read from the data, so the clientApiLevel
        // argument is ignored on this path. The string constructor passes 0 for it.
        if (jsonStr == null) {
            mData = new JSONObject();
            mClientApiLevel = clientApiLevel;
        } else {
            try {
                mData = new JSONObject(jsonStr);
                mClientApiLevel = ReflectionUtils.dataObjectProtocolVersion(mData);
            } catch (final JSONException e) {
                throw new NavAppInternalException("Failed creating JSON from String");
            }
        }

        // This runs after the JSON is parsed, so a bad string fails with the JSON message before a
        // missing class is reported.
        if (dataClass == null) {
            throw new NavAppInternalException("Data object need to have an associated class");
        }

        mDataClass = dataClass;

        if (!ReflectionUtils.isDataClass(mDataClass)) {
            throw new NavAppInternalException("Data object should be derived from Data class, check ["
                    + dataClass.getName() + "]");
        }

        // The level is written into the data only when the new protocol applies, so it becomes
        // part of the JSON that toString() produces.
        if (ReflectionUtils.clientSupportsNewProtocol(mClientApiLevel)) {
            try {
                mData.put("api_level", mClientApiLevel);
            } catch (final JSONException e) {
                throw new NavAppInternalException("JSONException when trying to add API level", e);
            }
        }
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String methodName = method.getName();
        if (Log.V) {
            Log.v(TAG, "invoke() [" + methodName + "] api[" + mClientApiLevel + "]");
        }

        Object result = null;

        // Attribute getters are tested before plain getters, so if a name passes both tests, the
        // keyed lookup wins.
        if (ReflectionUtils.isMethodInfoClassAttributeGetter(mDataClass, methodName)) {
            result = invokeMethodAttributeGetter(method, methodName, args);
        } else if (ReflectionUtils.isMethodGetter(methodName)) {
            result = invokeMethodGetter(method, methodName);
        } else if (methodName.equals("toString")) {
            result = mData.toString();
        } else if (methodName.equals("equals")) {
            // Object.equals always carries exactly one argument.
            result = isSame(args[0]);
        } else if (methodName.equals("hashCode")) {
            // Built from what isSame compares: the uid, or else the data class and the number of fields.
            final int uid = mData.optInt("uid");
            result = uid != 0 ? uid : 31 * mDataClass.hashCode() + mData.length();
        } else if (ReflectionUtils.isMethodSetter(methodName)) {
           // Values are stored under the getter's name, so the getter reads back what the setter
           // wrote, e.g. setLatitude is stored under getLatitude.
           final String getMethodName = "g" + methodName.substring(1);
            // One argument is a plain setter and two are (key, value) for an attribute setter. Any
            // other count is only logged, and the call returns null.
            if (args.length == 1) {
                setter(getMethodName, args[0]);
            } else if (args.length == 2) {
                setter(getMethodName, args[0], args[1]);
            } else {
                if (Log.E) {
                    Log.e(TAG, "invoke() called with [" + args.length + "] number of arguments");
                }
            }
        } else {
            // Object methods other than toString, equals and hashCode also end up here.
            throw new NavAppInternalException("Can't find implementation for [" + methodName + "]");
        }

        return result;
    }

    private Object invokeMethodAttributeGetter(final Method method, final String methodName, final Object[] args) {
        final Object key = args[0];
        Object fallback = null;
        if (args.length == 2) {
            fallback = args[1];
        }
        if (Log.V) {
            Log.v(TAG, "  invokeMethodAttributeGetter() methodName[" + methodName + "] key[" + key + "] fallback["
                    + fallback + "]");
        }

        if (!String.class.isAssignableFrom(key.getClass())) {
            throw new NavAppInternalException("Attribute getter must have String key");
        }

        Object result = null;

        final Class<?> returnClass = method.getReturnType();
        final String returnTypeName = returnClass.getName();

        // Attribute values live in a nested JSONObject stored under the getter's name and keyed by
        // the attribute key.
        final JSONObject json = mData.optJSONObject(methodName);

        if (json != null) {
            result = json.opt((String) key);
            if (result != null) {
                return result;
            }
        }

        // An absent key gives the caller's fallback if there is one, otherwise the default for the
        // return type.
        if (fallback != null) {
            result = fallback;
        } else {
            result = returnNullValue(returnTypeName);
        }

        return result;
    }

    private static Object returnNullValue(final String returnTypeName) {
        Object result;
        // A missing value becomes false for boolean, a zero of the matching wrapper for long, float
        // and double, Integer 0 for other primitive names, and null for reference types.
        if (ReflectionUtils.isTypeNamePrimitive(returnTypeName)) {
            // Primitive return types cannot take null, so a default value is returned instead.
            if (returnTypeName.equals("boolean")) {
                result = Boolean.valueOf(false);
            } else if (returnTypeName.equals("long")) {
                result = Long.valueOf(0);
            } else if (returnTypeName.equals("float")) {
                result = Float.valueOf(0);
            } else if (returnTypeName.equals("double")) {
                result = Double.valueOf(0);
            } else {
                result = Integer.valueOf(0);
            }
        } else {
            result = null;
        }

        return result;
    }

    private Object invokeMethodGetter(final Method method, final String methodName) {
        Object result = null;

        final Class<?> returnClass = method.getReturnType();

        final String returnTypeName = returnClass.getName();

        // JSON holds numbers as int or double and chars as strings, so each narrow type is
        // converted to the wrapper the proxy must return.
        if (returnTypeName.equals("float")) {
            final Double resultDouble = mData.optDouble(methodName, 0.0);
            result = resultDouble.floatValue();
        } else if (returnTypeName.equals("byte")) {
            final int resultInt = mData.optInt(methodName, 0);
            // The cast keeps only the low 8 bits, e.g. 300 becomes 44.
            result = (byte) resultInt;
        } else if (returnTypeName.equals("short")) {
            final int resultInt = mData.optInt(methodName, 0);
            // The cast keeps only the low 16 bits, e.g. 70000 becomes 4464.
            result = (short) resultInt;
        } else if (returnTypeName.equals("char")) {
            // A char is stored as a string and its first character is returned. An empty or
            // missing value gives '\0'.
            final String resultString = mData.optString(methodName, "");
            if (resultString != null && resultString.length() > 0) {
                result = resultString.charAt(0);
            } else {
                result = (char) 0;
            }
        } else if (returnTypeName.equals("boolean")) {
            result = mData.opt(methodName);
            if (result == null) {
                result = false;
            }
        } else {
            result = mData.opt(methodName);
            // Nested Data objects and collections are rebuilt as proxies only for new-protocol
            // clients. Older clients get the raw JSON value.
            if (result == null && ReflectionUtils.isTypeNamePrimitive(returnTypeName)) {
                result = returnNullValue(returnTypeName);
            } else if (result != null && ReflectionUtils.clientSupportsNewProtocol(mClientApiLevel)) {
                if (ReflectionUtils.isDataClass(returnClass)) {
                    result = createDataObject(returnClass, result);
                } else if (ReflectionUtils.isCollectionClass(returnClass)) {
                    result = createCollection(returnClass, method, result);
                }
            }
        }
        return result;
    }

    private Object createDataObject(final Class<?> returnClass, final Object result) {
        if (!ReflectionUtils.isJsonClass(result.getClass())) {
            throw new NavAppInternalException("Class [" + result.getClass().getName() + "] is NOT JSON");
        }

        // The nested proxy is built from a string copy, so changes made through it never reach
        // this object's data.
        final DataObjectInvocationHandler handler = new DataObjectInvocationHandler(returnClass, result.toString());
        return handler.createProxyInstance();
    }

    private Object createCollection(final Class<?> collectionClass, final Method method, final Object result) {
        // The collection is created from the provided collection class, not as a generic collection.
        final Object collection = ReflectionUtils.createCollection(collectionClass);
        try {
            final JSONArray collectionArray = new JSONArray(result.toString());
            final int length = collectionArray.length();
            for (int i = 0; i < length; i++) {
               final JSONObject jsonArg = collectionArray.getJSONObject(i);
               // The item type is checked inside the loop, so an empty array returns an empty
               // collection without any type check.
               final Type type = method.getGenericReturnType();
               if (!(type instanceof ParameterizedType)) {
                   throw new NavAppInternalException("Not supported collection [" + method.getName() + "]."
                           + " Only collections of Data objects are supported.");
               }
               final ParameterizedType paramType = (ParameterizedType) type;
               final Class<?> itemsClass = (Class<?>) paramType.getActualTypeArguments()[0];

               if (!ReflectionUtils.isDataClass(itemsClass)) {
                   throw new NavAppInternalException("Not supported collection [" + itemsClass.getName() + "]."
                           + " Only collections of Data objects are supported.");
               }

               final DataObjectInvocationHandler handler = new DataObjectInvocationHandler(itemsClass,
                       jsonArg.toString());
               final Object proxy = handler.createProxyInstance();
               ReflectionUtils.addObjectToCollection(collection, proxy);
            }
        } catch (final JSONException e) {
            throw new NavAppInternalException("JSONException when reading collection [" + method.getName() + "]", e);
        }
        return collection;
    }

    /**
     * Called from objects' setter-methods (Proxy's invoke()). Puts the getterName and arg into
     * the natural JSONObject data member, without a key.
     * @param methodName The method name, e.g. getDescription, getLatitude, getLongitude.
     * @param arg The argument value, e.g. "Arc de Triomphe", 2, "Osaka".
     */
    public void setter(final String methodName, final Object arg) {
        setter(methodName, null, arg);
    }

    /**
     * Called from objects' setter-methods (Proxy's invoke()). Puts the getterName and arg into
     * the natural JSONObject data member. If the method is an attribute setter, the getterName must
     * be ex. "getDepartureTime", and the key must be supplied.
     * @param methodName The method-name, e.g. getDescription, getLatitude, getDepartureTime.
     * @param key The key string, e.g. "Group", "PolarBear", "Garbage", "Dunno".
     * @param arg The argument value, e.g. "Arc de Triomphe", 2.
     */
    public void setter(final String methodName, final Object key, final Object arg) {
        if (Log.V) {
            Log.v(TAG, "setter() methodName[" + methodName + "] key[" + key + "] value[" + arg + "] api["
                    + mClientApiLevel + "]");
        }
        // New keys are merged into the existing nested object, so attributes set earlier are kept.
        if (ReflectionUtils.isMethodInfoClassAttributeGetter(mDataClass, methodName)) {

            if (!checkIfMethodExist(methodName)) {
                throw new NavAppInternalException("Method [" + methodName + "] does not exist in ["
                        + mDataClass.getName() + "]");
            }

            JSONObject json = mData.optJSONObject(methodName);
            if (json == null) {
                json = new JSONObject();
            }

            if (!String.class.isAssignableFrom(key.getClass())) {
                throw new NavAppInternalException("Attribute setter must have String key");
            }

            try {
                json.put((String) key, arg);
                mData.put(methodName, json);
            } catch (final JSONException e) {
                throw new NavAppInternalException("JSONException when calling attribute setter[" + methodName
                        + "] key[" + key + "] value[" + arg + "]", e);
            }

        } else if (ReflectionUtils.isMethodGetter(methodName)) {
            if (!checkIfMethodExist(methodName)) {
                throw new NavAppInternalException("Method [" + methodName + "] does not exist in ["
                        + mDataClass.getName() + "]");
            }
            try {
                // A Data proxy argument is stored as its JSON data rather than as the proxy, so it
                // serializes with this object. The cast requires the argument to be a proxy backed
                // by this handler class.
                if (ReflectionUtils.clientSupportsNewProtocol(mClientApiLevel) && arg != null
                        && ReflectionUtils.isDataClass(arg.getClass())) {
                    final DataObjectInvocationHandler handler = (DataObjectInvocationHandler) Proxy
                            .getInvocationHandler(arg);

                    mData.put(methodName, handler.getData());
                } else {
                    mData.put(methodName, arg);
                }
            } catch (final JSONException e) {
                throw new NavAppInternalException("JSONException when calling setter[" + methodName + "] arg[" + arg
                        + "]", e);
            }
        } else if (methodName.equals("uid")) {
            ReflectionUtils.addUidToDataObject(mData, (Integer) arg);
        } else if (methodName.equals("api_level")) {
            try {
                mData.put(methodName, (Integer) arg);
            } catch (final JSONException e) {
                throw new NavAppInternalException("JSONException when calling setter[" + methodName + "] arg[" + arg
                        + "]", e);
            }
        } else {
            throw new NavAppInternalException("Should be called with getter name [" + methodName + "]");
        }
    }

    /**
     * @return a proxy for the Data class and adds the DataObjectInvocationHandler.
     */
    public Object createProxyInstance() {
        // The proxy implements only the data class, so every call on it comes back to invoke().
        final Class<?>[] interfacesArray = new Class[1];
        interfacesArray[0] = mDataClass;
        return Proxy.newProxyInstance(mDataClass.getClassLoader(), interfacesArray, this);
    }

    /** @return if available, the uid from the object, 0 otherwise. */
    public int getUid() {
        return mData.optInt("uid");
    }

    /** @return the data class. */
    Class<?> getDataClass() {
        return mDataClass;
    }

    /** @return the internal json data. */
    JSONObject getData() {
        return mData;
    }

    /**
     * The method list is built once and cached. getDeclaredMethods lists only the class's own
     * methods, so info classes get the shared info-class methods appended.
     */
    private boolean checkIfMethodExist(final String methodName) {
        // uid is always whitelisted by every class
        if (methodName.equals("uid")) {
            return true;
        }

        if (mMethods == null) {
            mMethods = mDataClass.getDeclaredMethods();
            if (ReflectionUtils.isInfoClass(mDataClass)) {
                final List<Method> methodArray = new ArrayList<Method>();
                methodArray.addAll(Arrays.asList(mMethods));
                methodArray.addAll(Arrays.asList(ReflectionUtils.getInfoClassMethods()));
                mMethods = methodArray.toArray(new Method[methodArray.size()]);
            }
        }
        for (final Method m : mMethods) {
            if (methodName.equals(m.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a nonzero uid, equality depends on the uid alone, even across data classes. With uid 0,
     * full contents are compared. Any other object is never equal.
     */
    private boolean isSame(final Object obj) {
        boolean result = false;

        if (obj != null && Proxy.isProxyClass(obj.getClass())) {
            final InvocationHandler handlerObj = Proxy.getInvocationHandler(obj);
            if (DataObjectInvocationHandler.class.isAssignableFrom(handlerObj.getClass())) {
                final DataObjectInvocationHandler handler = (DataObjectInvocationHandler) handlerObj;
                final int uid = mData.optInt("uid");
                if (uid != 0) {
                    final int uidArg = handler.mData.optInt("uid");
                    if (uid == uidArg) {
                        result = true;
                    }
                } else {
                    result = ReflectionUtils.compareTwoDataObjects(
                            (Data) createProxyInstance(), (Data) handler.createProxyInstance());
                }
            }
        }

        return result;
    }

}
