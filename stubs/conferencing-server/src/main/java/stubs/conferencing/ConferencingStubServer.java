/*
 * Stand-in for the conferencing back end: a loopback HTTP server that answers the app's REST API
 * (BTConferencingAPI) and the SSO sign-in pages from stored state, per shared/server.md.
 */
package stubs.conferencing;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conferencing REST stand-in: a main listener on 127.0.0.1 and a regional one on
 * 127.0.0.2:80, both answering from one {@link StubStore}, plus the test hooks of server.md §6 as
 * Java methods (the tests run the server in-process, so there is no HTTP route to them).
 */
public class ConferencingStubServer {

    private static final String REGIONAL_HOST = "127.0.0.2";
    private static final int REGIONAL_PORT = 80;
    private static final String JSON = "application/json; charset=UTF-8";

    /** Start options, built from {@link #options()}. */
    public static final class Options {
        int mPort = 8089;
        boolean mRegional = true;
        long mConnectDelayMs = 1000;

        /** Main listener port on 127.0.0.1; 0 picks a free one. */
        public Options port(int port) {
            mPort = port;
            return this;
        }

        /** Whether to bind the regional listener on 127.0.0.2:80. */
        public Options regional(boolean regional) {
            mRegional = regional;
            return this;
        }

        /** Time before a new line is admitted; 0 admits it at the next request. */
        public Options connectDelayMs(long connectDelayMs) {
            mConnectDelayMs = connectDelayMs;
            return this;
        }
    }

    private final Options mOptions;
    private StubStore mStore;
    private HttpServer mMain;
    private HttpServer mRegional;

    /**
     * @param options the start options
     */
    public ConferencingStubServer(Options options) {
        mOptions = options;
    }

    /**
     * @return default options: port 8089, regional listener on, 1000 ms connect delay
     */
    public static Options options() {
        return new Options();
    }

    /**
     * Loads the classpath resource /seed.json and binds both listeners.
     * @throws IOException if a listener cannot bind
     */
    public synchronized void start() throws IOException {
        String seed;
        try (InputStream in = ConferencingStubServer.class.getResourceAsStream("/seed.json")) {
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        mStore = new StubStore(seed, mOptions.mConnectDelayMs, mOptions.mRegional);
        mMain = listen("127.0.0.1", mOptions.mPort, false);
        if (mOptions.mRegional) {
            try {
                mRegional = listen(REGIONAL_HOST, REGIONAL_PORT, true);
            } catch (IOException e) {
                stop();
                throw e;
            }
        }
    }

    /**
     * @return the main listener's address, e.g. "http://127.0.0.1:8089"
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + mMain.getAddress().getPort();
    }

    /** Closes both listeners; safe to call more than once. */
    public synchronized void stop() {
        if (mMain != null)
            mMain.stop(0);
        if (mRegional != null)
            mRegional.stop(0);
        mMain = null;
        mRegional = null;
    }

    /** Back to the seed: drops all runs, callers, tokens and log entries. */
    public void reset() {
        mStore.reset();
    }

    /**
     * A phone dials in, e.g. "tel:+442079460000,,22220001#". The line claims the conference's newest
     * unclaimed roster token of the last 10 minutes and is bound to that token's owner; otherwise
     * it is named by its number, which the app shows as a phone without a name.
     * @return the new line's userId
     */
    public String pstnCall(String dialString, String callerId) {
        return mStore.pstnCall(dialString, callerId);
    }

    /** A line keys digits; an outstanding roster token binds it to the token's owner. */
    public void dtmf(String conferenceId, String userId, String digits) {
        mStore.dtmf(conferenceId, userId, digits);
    }

    /**
     * Adds another participant, bound to no caller.
     * @return the new line's userId
     */
    public String addParty(String conferenceId, String role, String lineType, String name, String phone) {
        return mStore.addParty(conferenceId, role, lineType, name, phone);
    }

    /** Remote drop of a line; the run may end as for leaveConferenceRunning=false. */
    public void hangUp(String conferenceId, String userId) {
        mStore.hangUp(conferenceId, userId);
    }

    /** The far end of a line rejects the call: the line goes FAILED. */
    public void reject(String conferenceId, String userId) {
        mStore.reject(conferenceId, userId);
    }

    /** Replaces the conference's talking lines. */
    public void setSpeakers(String conferenceId, List<String> userIds) {
        mStore.setSpeakers(conferenceId, userIds);
    }

    /** Sets a conference property without the role check. */
    public void setProperty(String conferenceId, String name, String value) {
        mStore.setProperty(conferenceId, name, value);
    }

    /**
     * @return a new SSO token for the email, valid for an hour
     */
    public String issueSsoToken(String email) {
        return mStore.issueSsoToken(email);
    }

    /**
     * @return the conference as the app receives it, with every line and the speakers
     */
    public JsonObject conference(String conferenceId) {
        return mStore.conference(conferenceId);
    }

    /**
     * @return the log entries in arrival order (time, caller, level, client, message, raw)
     */
    public List<JsonObject> logEntries() {
        return mStore.logEntries();
    }

    private HttpServer listen(String host, int port, boolean regional) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> handle(exchange, regional));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, boolean regional) throws IOException {
        int status = 200;
        String type = JSON;
        String body;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/sso/")) {
                type = "text/html; charset=UTF-8";
                body = sso(path, exchange.getRequestMethod().equals("POST") ? parseQuery(text) : query);
            } else {
                body = api(exchange, regional, path, query, text).toString();
            }
        } catch (StubStore.Fail f) {
            status = f.mStatus;
            body = f.mBody.toString();
            // The app reads the target from the body; Location is there for other clients.
            if (status == 301)
                exchange.getResponseHeaders().set("Location", f.mBody.getAsJsonObject("MeetingResult").get("redirectUrl").getAsString());
        } catch (RuntimeException e) {
            status = 500;
            body = StubStore.obj("error", "INTERNAL", "message", String.valueOf(e)).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Routes a /v1/ request; everything before the first /v1/ is ignored. */
    private JsonObject api(HttpExchange exchange, boolean regional, String path, Map<String, String> q, String text) {
        int v1 = path.indexOf("/v1/");
        if (v1 < 0)
            throw mStore.notFound();
        if (!"app-mobile".equals(exchange.getRequestHeaders().getFirst("apikey")))
            throw mStore.fail(401, "UNAUTHORIZED", "apikey missing");
        String caller = exchange.getRequestHeaders().getFirst("X-Stub-Caller");
        if (caller == null)
            caller = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
        String ssoToken = exchange.getRequestHeaders().getFirst("SSO-TOKEN");
        String method = exchange.getRequestMethod();
        String[] s = path.substring(v1 + 4).split("/");
        String c = s.length > 1 && s[0].equals("conference") ? decode(s[1]) : null;
        String u = c != null && s.length > 3 && s[2].equals("user") ? decode(s[3]) : null;
        if (c != null)
            s[1] = "{c}";
        if (u != null)
            s[3] = "{u}";
        String route = method + " " + String.join("/", s);
        synchronized (mStore) {
            mStore.tick();
            switch (route) {
                case "GET meeting/find":
                    return mStore.find(regional, caller, q.get("passcode"), q.get("email"), q.get("redirected"), ssoToken,
                            exchange.getRequestHeaders().getFirst("Host"));
                case "GET meeting/findAll":
                    return mStore.findAll(q.get("passcode"), q.get("email"));
                case "POST ssoLogin":
                    return mStore.ssoLogin(caller, ssoToken);
                case "DELETE session":
                    return mStore.endSession(caller);
                case "POST log":
                    return mStore.log(caller, text);
                case "GET conference/{c}":
                    return mStore.state(caller, c, !"false".equals(q.get("complete")));
                case "PUT conference/{c}":
                    return mStore.start(caller, c);
                case "DELETE conference/{c}":
                    return mStore.terminate(caller, c);
                case "PUT conference/{c}/rollcall":
                    return mStore.rollcall(caller, c);
                case "GET conference/{c}/branding":
                    return mStore.branding(c, q.get("brandingKey"));
                case "GET conference/{c}/join/sip":
                    return mStore.join(caller, c, false);
                case "GET conference/{c}/join/video":
                    return mStore.join(caller, c, true);
                case "GET conference/{c}/join/pstn":
                    return mStore.pstnNumbers(caller, c);
                case "POST conference/{c}/user":
                    return mStore.dialout(caller, c, "sip".equals(q.get("protocol")), q.get("self"), q.get("phone"), q.get("role"), q.get("name"));
                case "DELETE conference/{c}/user/{u}":
                    return mStore.eject(caller, c, u, !"false".equals(q.get("leaveConferenceRunning")));
                default:
                    break;
            }
            if (s.length == 4 && route.startsWith("PUT conference/{c}/property/"))
                return mStore.property(caller, c, s[3], q.get("propertyValue"), false);
            if (s.length == 6 && u != null && s[4].equals("property") && (method.equals("PUT") || method.equals("DELETE")))
                return mStore.userProperty(caller, c, u, s[5], q.get(s[5].equals("mute") ? "mute" : "propertyValue"), method.equals("DELETE"));
            throw mStore.notFound();
        }
    }

    /** The SSO sign-in pages (server.md §5). */
    private String sso(String path, Map<String, String> q) {
        if (path.equals("/sso/authorize"))
            return signInForm(q.get("login_hint"), "");
        if (!path.equals("/sso/login"))
            throw mStore.notFound();
        String email = q.get("email");
        String token = mStore.ssoSignIn(email);
        if (token == null)
            return signInForm(email, "<p>Unknown user</p>\n");
        // The app's page reader wants name then value, value last, closed by ">.
        return "<!DOCTYPE html>\n<html><head><title>Signed in</title></head><body>\n<p>Signed in as " + escape(email) + "</p>\n"
                + "<form><input type=\"hidden\" name=\"authToken\" value=\"" + token + "\"></form>\n</body></html>\n";
    }

    private static String signInForm(String email, String error) {
        return "<!DOCTYPE html>\n<html><head><title>Sign in</title></head><body>\n" + error
                + "<form method=\"post\" action=\"/sso/login\"><input type=\"email\" name=\"email\" value=\"" + escape(email == null ? "" : email)
                + "\"><input type=\"submit\" value=\"Sign in\"></form>\n</body></html>\n";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Command line: [--port 8089] [--no-regional]. Stops on SIGINT or SIGTERM.
     */
    public static void main(String[] args) throws IOException {
        Options options = options();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port":
                    options.port(Integer.parseInt(args[++i]));
                    break;
                case "--no-regional":
                    options.regional(false);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ConferencingStubServer server = new ConferencingStubServer(options);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("LISTENING " + server.baseUrl() + " regional=" + (options.mRegional ? "http://" + REGIONAL_HOST + ":" + REGIONAL_PORT : "off"));
    }
}
