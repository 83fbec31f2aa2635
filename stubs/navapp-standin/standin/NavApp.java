/*
 * Stand-in for the navigation app, another program on the device that can't be had here. It listens on
 * 127.0.0.1 (the port the app's setting navapp.port names) for the client's messages, one JSON ApiMessage a
 * line (see ClientInvocationHandler), runs each request through the internals' server half
 * (ReflectionInvoker.invokeRequest) and sends the callbacks back on the same connection. Its TripManager and
 * GeoCoder are the *Impl classes in this folder; places come from stubs/navapp-standin/places.json.
 * Run: main(port); port 0 picks a free port.
 */
package standin;

import com.obsatro.navapp.internals.ClientInvocationHandler;
import com.obsatro.navapp.internals.ProxyCallbackListener;
import com.obsatro.navapp.internals.ReflectionInvoker;
import com.obsatro.navapp.Routeable;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.util.Log;
import com.obsatro.navui.sigapikit.impl.GeoCoderImpl;
import com.obsatro.navui.sigapikit.impl.TripManagerImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavApp {
    private final ServerSocket server;
    /** The places the GeoCoder knows: {"latitude", "longitude", "address": {the address keys}}. */
    public final JSONArray places;
    /** The destinations of the trips planned, oldest first. */
    public final List<Routeable> trips = Collections.synchronizedList(new ArrayList<Routeable>());

    public static void main(String[] args) throws Exception {
        // Run plainly, android.util.Log has no native half: the server half's log calls stay off.
        Log.I = Log.W = Log.E = false;
        NavApp nav = start(args.length > 0 ? Integer.parseInt(args[0]) : ClientInvocationHandler.DEFAULT_PORT);
        System.out.println("Navigation-app stand-in on 127.0.0.1:" + nav.getPort() + " (the app reaches it with -D"
                + ClientInvocationHandler.PORT_PROPERTY + "=" + nav.getPort() + ")");
    }

    public static NavApp start(int port) throws IOException, JSONException {
        return new NavApp(port);
    }

    private NavApp(int port) throws IOException, JSONException {
        places = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/navapp-standin/places.json")), StandardCharsets.UTF_8));
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // Not a daemon: it keeps a plain run going until stop().
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "NavApp-client");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "NavApp").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** What the server half resolves a request's interface to, at the client's API level. */
    public class Managers {
        private final int level;

        Managers(int level) {
            this.level = level;
        }

        public TripManagerImpl getTripManager() {
            return new TripManagerImpl(NavApp.this, level);
        }

        public GeoCoderImpl getGeoCoder() {
            return new GeoCoderImpl(NavApp.this, level);
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            final Writer out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            ProxyCallbackListener back = msg -> {
                synchronized (out) {
                    try {
                        msg.writeTo(out);
                    } catch (IOException e) {
                        System.out.println("Navigation app: callback not sent: " + e);
                    }
                }
            };
            for (ApiMessage msg; (msg = ApiMessage.readFrom(in)) != null; ) {
                JSONObject json = new JSONObject(msg.getJson());
                int level = json.optInt("api_level");
                try {
                    ReflectionInvoker.invokeRequest(new Managers(level), json, back, level);
                } catch (Throwable t) {
                    System.out.println("Navigation app: request failed: " + t);
                    back.onReady(new ApiMessage(new JSONObject().put("request_id", json.optInt("request_id")).put("error", String.valueOf(t)).toString()));
                }
            }
        } catch (IOException | JSONException e) {
            System.out.println("Navigation app: connection ended: " + e);
        }
    }
}
