// Stand-in for the navigation app's client SDK (not available): sends the manager calls to the navigation app
// and delivers its callbacks; written from its callers.
//
// Wire format: a TCP connection to 127.0.0.1:<port>, port from the system property "navapp.port" (default
// 47231). Each message is one line of UTF-8 JSON (ApiMessage.writeTo/readFrom):
//   request  {"interface":"com.obsatro.navapp.TripManager","method":"planTrip","request_id":1,"api_level":2,
//             "reply":false,"args":[{"com.obsatro.navapp.Routeable":{...data...}},{"com.obsatro.navapp.Trip$PlanListener":null}]}
//   callback same shape with "reply":true, the listener interface and method, and the request's id
//   error    {"request_id":1,"error":"text"} from the navigation app when a request fails
// Each args entry is {declared parameter type: value}: text for primitives/String, the data JSON for Data,
// an array of {itemType: value} for collections, the name for enums, null for listeners and nulls.
package com.obsatro.navapp.internals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.NavAppError;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ClientInvocationHandler implements InvocationHandler {

    private static final String TAG = "ClientInvocationHandler";

    public static final String HOST = "127.0.0.1";
    public static final String PORT_PROPERTY = "navapp.port";
    public static final int DEFAULT_PORT = 47231;

    private final ErrorCallback mErrorCallback;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Connects and sends, in call order, off the caller's thread. */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {
            final Thread t = new Thread(r, "NavAppClient-send");
            t.setDaemon(true);
            return t;
        }
    });
    private final AtomicInteger mNextRequestId = new AtomicInteger(1);
    /** Listener arguments by request id, kept until close() as they may be called more than once. */
    private final Map<Integer, List<Object>> mListeners = new ConcurrentHashMap<Integer, List<Object>>();
    private volatile Socket mSocket;
    private Writer mOut;
    private volatile boolean mClosed;

    public ClientInvocationHandler(final Context context, final ErrorCallback errorCallback) {
        mErrorCallback = errorCallback;
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String methodName = method.getName();
        if (methodName.equals("toString")) {
            return "ClientInvocationHandler proxy[" + proxy.getClass().getInterfaces()[0].getName() + "]";
        } else if (methodName.equals("equals")) {
            return proxy == args[0];
        } else if (methodName.equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        if (mClosed) {
            if (Log.W) {
                Log.w(TAG, "invoke [" + methodName + "] after close, not sent");
            }
            return null;
        }

        final int requestId = mNextRequestId.getAndIncrement();
        final Class<?>[] types = method.getParameterTypes();
        final List<Object> listeners = new ArrayList<Object>();
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && ReflectionUtils.isListener(types[i].getName())) {
                listeners.add(args[i]);
            }
        }
        if (!listeners.isEmpty()) {
            mListeners.put(requestId, listeners);
        }

        final JSONObject request = ReflectionObjectBuilder.packJSONObject(requestId, method, args, false,
                Build.Version.API_LEVEL);
        send(new ApiMessage(request.toString()));
        return null;
    }

    public void close() {
        mClosed = true;
        mListeners.clear();
        closeSocket();
        mSender.shutdown();
    }

    private void connect() {
        final int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        try {
            final Socket socket = new Socket(HOST, port);
            mSocket = socket;
            if (mClosed) {
                closeSocket();
                return;
            }
            mOut = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            final Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(in);
                }
            }, "NavAppClient-receive");
            reader.setDaemon(true);
            reader.start();
        } catch (final IOException e) {
            reportError("Can't reach the navigation app at " + HOST + ":" + port + ": " + e);
        }
    }

    private void send(final ApiMessage msg) {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                if (mOut == null) {
                    reportError("Not connected to the navigation app");
                    return;
                }
                try {
                    msg.writeTo(mOut);
                } catch (final IOException e) {
                    reportError("Sending to the navigation app failed: " + e);
                }
            }
        });
    }

    private void receive(final BufferedReader in) {
        try {
            ApiMessage msg;
            while ((msg = ApiMessage.readFrom(in)) != null) {
                final String json = msg.getJson();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(json);
                    }
                });
            }
            reportError("The navigation app closed the connection");
        } catch (final IOException e) {
            reportError("Receiving from the navigation app failed: " + e);
        }
    }

    /** On the main thread: hands a callback to the listener kept for its request, or reports an error. */
    private void dispatch(final String text) {
        if (mClosed) {
            return;
        }
        try {
            final JSONObject json = new JSONObject(text);
            if (json.has(ReflectionUtils.KEY_ERROR)) {
                onError("Request [" + json.optInt(ReflectionUtils.KEY_REQUEST_ID) + "] failed: "
                        + json.optString(ReflectionUtils.KEY_ERROR));
                return;
            }
            final int requestId = ReflectionUtils.getRequestId(json);
            final Class<?> listenerClass = ReflectionUtils.getClassFromName(ReflectionUtils.getInterfaceName(json));
            final List<Object> listeners = mListeners.get(requestId);
            if (listeners != null) {
                for (final Object listener : listeners) {
                    if (listenerClass.isInstance(listener)) {
                        ReflectionInvoker.invokeReply(json, listener, Build.Version.API_LEVEL);
                        return;
                    }
                }
            }
            if (Log.W) {
                Log.w(TAG, "No listener for request [" + requestId + "] interface [" + listenerClass.getName() + "]");
            }
        } catch (final Throwable t) {
            onError("Failed handling a message from the navigation app: " + t);
        }
    }

    /** From any thread: reports on the main thread, unless closed. */
    private void reportError(final String text) {
        if (mClosed) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mClosed) {
                    onError(text);
                }
            }
        });
    }

    private void onError(final String text) {
        if (Log.E) {
            Log.e(TAG, text);
        }
        mErrorCallback.onError(new NavAppError(text));
    }

    private void closeSocket() {
        final Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (final IOException e) {
                // already closed
            }
        }
    }
}
