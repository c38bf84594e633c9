/*
 * Drives HttpApiClient against a JDK HttpServer on loopback whose answer depends on the request
 * path, with a fake cookie store. The handler logs each request to a shared list, while the tests
 * read the results the client returns. Together they check body kinds, the method, body and cookie
 * on the way out, Set-Cookie on the way back, each failure kind, and cancelling a request in
 * flight. Any path the switch does not name stalls for 3 s, so both the timeout and the cancel
 * cases depend on that stall.
 */
package ru.pellenor.app.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.pellenor.app.core.session.SessionCookieStore;

/** HttpApiClient's rules against a small server on loopback. */
public class HttpApiClientTest {
    /**
     * Handler threads append to this list and the test thread reads it, so the appends are
     * synchronized.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Released when a request reaches the stalling default path, so a cancel can be sent while the
     * request is in flight.
     */
    private final CountDownLatch requestArrived = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Cookies cookies;

    /** Keeps the cookies the client hands over, and offers one for the base. */
    private static final class Cookies implements SessionCookieStore {
        final List<String> accepted = new ArrayList<>();
        /**
         * The same cookie is offered for every URI until clearLandingSession sets it to null.
         */
        String header = "landing_session_id=abc";

        @Override public String cookieHeader(URI requestUri) { return header; }
        /**
         * Keeps every Set-Cookie value the client passes on, in arrival order.
         */
        @Override public void acceptSetCookies(URI requestUri, List<String> values) { accepted.addAll(values); }
        @Override public boolean hasLandingSession() { return header != null; }
        @Override public void clearLandingSession() { header = null; }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets the stalling handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (received) {
                // Logs method, URI, body and Cookie header. The header shows as null when the
                // client sent none.
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " cookie="
                    + exchange.getRequestHeaders().getFirst("Cookie"));
            }
            String path = exchange.getRequestURI().getPath();
            String type = "application/json";
            String answer;
            int status = 200;
            switch (path) {
                case "/json": answer = "{\"ok\":true}"; break;
                case "/text": type = "text/plain"; answer = "plain words"; break;
                case "/broken": answer = "{not json"; break;
                // A 204 with no body, for the EMPTY kind.
                case "/empty": answer = ""; status = 204; break;
                case "/missing": answer = "{\"error\":\"not_found\"}"; status = 404; break;
                case "/login":
                    // The only path that sends Set-Cookie.
                    exchange.getResponseHeaders().add("Set-Cookie", "landing_session_id=new; Path=/");
                    answer = "{\"\":true}";
                    break;
                default:
                    // Every unnamed path, such as /slow, signals the latch and then stalls 3 s
                    // before answering.
                    requestArrived.countDown();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException stop) {
                        Thread.currentThread().interrupt();
                    }
                    answer = "{}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // In HttpServer a length of -1 means no response body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        cookies = new Cookies();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpApiClient client() {
        // Debugging on, with real connections. With the last value at 500, the 3 s stall is
        // expected to end in TIMEOUT; the cancel test raises it to 10_000 so that only the cancel
        // can end the request.
        return new HttpApiClient(base, cookies, true, url -> (java.net.HttpURLConnection) url.openConnection(), 2000, 500);
    }

    @Test
    public void eachBodyKindIsToldApart() {
        ApiResult json = client().request("GET", "/json");
        assertEquals(ApiBodyKind.JSON, json.getBodyKind());
        assertTrue(json.getJson().optBoolean("ok"));
        assertEquals(Integer.valueOf(200), json.getStatusCode());
        assertEquals("application/json", json.getContentType());
        ApiResult text = client().request("GET", "/text");
        assertEquals(ApiBodyKind.TEXT, text.getBodyKind());
        assertEquals("plain words", text.getText());
        assertEquals(ApiBodyKind.INVALID_JSON, client().request("GET", "/broken").getBodyKind());
        ApiResult empty = client().request("GET", "/empty");
        assertEquals(ApiBodyKind.EMPTY, empty.getBodyKind());
        // An empty 204 answer carries no failure.
        assertNull(empty.getFailure());
        ApiResult missing = client().request("GET", "/missing");
        assertEquals(Integer.valueOf(404), missing.getStatusCode());
        // A 404 is still read as JSON, so its error code stays readable.
        assertEquals("not_found", missing.getJson().optString("error"));
    }

    @Test
    public void methodBodyAndCookiesGoOutAndSetCookieComesBack() throws Exception {
        // The flag passed as true here sends the stored cookie; the DELETE below passes false and
        // arrives with cookie=null.
        ApiResult login = client().request("POST", "/login", new JSONObject().put("email", "a@b.c"), true, null);
        assertTrue(login.getSessionCookieUpdated());
        assertEquals(List.of("landing_session_id=new; Path=/"), cookies.accepted);
        client().request("DELETE", "/json", null, false, null);
        // The client calls run one after another, so the login is always the first entry in the
        // log.
        assertEquals("POST /login {\"email\":\"a@b.c\"} cookie=landing_session_id=abc", received.get(0));
        assertEquals("DELETE /json  cookie=null", received.get(1));
        // With no Set-Cookie in the answer, the updated flag stays false.
        assertFalse(client().request("GET", "/json").getSessionCookieUpdated());
    }

    @Test
    public void eachFailureKindIsReported() throws Exception {
        // A path without a leading slash, or one that names another host, is refused before
        // anything is sent.
        assertEquals(ApiFailureKind.INVALID_REQUEST, client().request("GET", "json").getFailure());
        assertEquals(ApiFailureKind.INVALID_REQUEST, client().request("GET", "//elsewhere.example/json").getFailure());
        // Plain http is refused for a non-loopback host even with debugging on, and for loopback
        // when debugging is off.
        HttpApiClient plainHttp = new HttpApiClient("http://rides.example", cookies, true);
        assertEquals(ApiFailureKind.INVALID_REQUEST, plainHttp.request("GET", "/json").getFailure());
        HttpApiClient release = new HttpApiClient(base, cookies, false);
        assertEquals(ApiFailureKind.INVALID_REQUEST, release.request("GET", "/json").getFailure());

        // /slow stalls 3 s, longer than this client waits, so the request ends in TIMEOUT.
        assertEquals(ApiFailureKind.TIMEOUT, client().request("GET", "/slow").getFailure());

        int closedPort;
        // Binds a free port and closes it at once, so nothing is listening and the connection
        // fails as NETWORK.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        HttpApiClient nobody = new HttpApiClient("http://127.0.0.1:" + closedPort, cookies, true);
        assertEquals(ApiFailureKind.NETWORK, nobody.request("GET", "/json").getFailure());

        try (ServerSocket garbage = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reads the request first, then answers with bytes that are not HTTP, which the client
            // reports as INVALID_RESPONSE.
            Thread answer = new Thread(() -> {
                try (Socket socket = garbage.accept()) {
                    socket.getInputStream().read(new byte[1024]);
                    socket.getOutputStream().write("NOT HTTP AT ALL\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                    // The client has gone.
                }
            });
            answer.start();
            HttpApiClient odd = new HttpApiClient("http://127.0.0.1:" + garbage.getLocalPort(), cookies, true);
            ApiResult result = odd.request("GET", "/json");
            assertEquals(ApiFailureKind.INVALID_RESPONSE, result.getFailure());
            // Waits for the answering thread before the socket closes.
            answer.join();
        }
    }

    @Test
    public void cancelStopsTheRequestInFlight() throws Exception {
        HttpApiClient patient = new HttpApiClient(base, cookies, true, url -> (java.net.HttpURLConnection) url.openConnection(), 2000, 10_000);
        RequestScope scope = new RequestScope();
        // Cancels only once the server has reached the stall, so the cancel hits a request already
        // in flight.
        new Thread(() -> {
            try {
                requestArrived.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                return;
            }
            scope.cancel();
        }).start();
        long started = System.nanoTime();
        ApiResult result = patient.request("GET", "/slow", null, true, scope);
        assertEquals(ApiFailureKind.CANCELLED, result.getFailure());
        // Under 2.5 s means the request ended before the server's 3 s stall could finish.
        assertTrue("ended before the server answered", System.nanoTime() - started < TimeUnit.MILLISECONDS.toNanos(2500));
        // A cancelled scope stays cancelled, so even the fast path fails at once.
        assertEquals(ApiFailureKind.CANCELLED, patient.request("GET", "/json", null, true, scope).getFailure());
    }
}
