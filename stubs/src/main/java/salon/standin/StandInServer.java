/*
 * Stand-in for the salon's back-end server: the "aplicatieSalon" HTTP API that the app's
 * connection/Connection.java calls (46 actions, routed as /aplicatieSalon/<action>/<user>/<password>,
 * the session token in the query, POST parameters in a form-urlencoded body, JSON answers). The
 * real server is not available; this one holds the salon's data in memory, seeded from
 * standin-data.json, and computes every answer from it (see Salon). It listens on 127.0.0.1 only.
 */
package salon.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static final String SEED = "/standin-data.json";

    private final HttpServer mServer;
    private final Salon mSalon;

    private StandInServer(HttpServer server, Salon salon) {
        mServer = server;
        mSalon = salon;
    }

    /**
     * Starts a server with freshly seeded data. Port 0 picks a free port.
     */
    public static StandInServer start(int port) {
        try (InputStream in = StandInServer.class.getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IllegalStateException(SEED + " is not on the class path");
            }
            Salon salon = new Salon(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StandInServer standIn = new StandInServer(server, salon);
            server.createContext("/", standIn::handle);
            server.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed data", e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * Sets the calendar's hour range (first_hour, last_hour) that the day and week answers carry,
     * as a change of the salon's settings would.
     */
    public void setHours(int firstHour, int lastHour) {
        synchronized (mSalon) {
            mSalon.setHours(firstHour, lastHour);
        }
    }

    /**
     * The push registration the app sent for this device id (the request's parameters), or null.
     */
    public Map<String, String> getDevice(String deviceUid) {
        synchronized (mSalon) {
            return mSalon.device(deviceUid);
        }
    }

    /**
     * Adds a row to one of the seed's plain lists ("comments", "mementos", "messages"), in the
     * seed's shape: times relative to today, as in standin-data.json.
     */
    public void add(String list, String row) {
        synchronized (mSalon) {
            try {
                mSalon.add(list, new JSONObject(row));
            } catch (JSONException e) {
                throw new IllegalArgumentException(row, e);
            }
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + server.getPort() + "/aplicatieSalon");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Salon.Reply reply;
        try {
            // "/aplicatieSalon/<action>/<user>/<password>"
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            if (path.length != 4 || !path[0].equals("aplicatieSalon")) {
                reply = Salon.error(404, "unknown path");
            } else {
                Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(exchange.getRequestMethod())) {
                    params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)));
                }
                synchronized (mSalon) {
                    reply = mSalon.call(path[1], params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Salon.error(500, String.valueOf(e));
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
