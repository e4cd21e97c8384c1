/*
 * Tests RockstarServices from the engine's side. HTTP requests go to a local HttpServer on
 * loopback, and their answers come back as onHttpRequest* calls in the engine log. Those calls
 * arrive from another thread, so requestCalls polls the log until a request's last call appears.
 * The account tests count the log before each action and compare only the calls logged after that
 * count. Every test launches GameActivityBase first, because that launch is what gives
 * GameThread.INSTANCE its services.
 */
package com.zenvolor.oswrapper.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.zenvolor.oswrapper.EngineLog;
import com.zenvolor.oswrapper.GameActivityBase;
import com.zenvolor.oswrapper.GameThread;

import allaza.Lang;
import allaza.Rockstar;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RockstarServicesTest {
    private GameActivityBase game;
    private IRockstarServices services;
    private HttpServer server;
    /**
     * Holds the "/slow" handler back until a test counts this down, or for at most 10 seconds.
     */
    private final CountDownLatch answerSlow = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String posted;

    @Before
    public void startGame() throws Exception {
        game = Robolectric.buildActivity(GameActivityBase.class).setup().get();
        shadowOf(getMainLooper()).idle();
        services = GameThread.INSTANCE.getRockstarServices();

        // Port 0 lets the system pick a free port, and url() reads it back. A backlog of 0 leaves
        // the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    answerSlow.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A POST is answered with its own body. GET is answered with "hello", which is 5
            // bytes.
            byte[] body = exchange.getRequestMethod().equals("POST")
                    ? exchange.getRequestBody().readAllBytes()
                    : "hello".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) {
                posted = new String(body, StandardCharsets.UTF_8);
            }
            // Echoes the request's X-Token as X-Echo. When no token was sent, "" + null gives the
            // text "null".
            exchange.getResponseHeaders().add("X-Echo", "" + exchange.getRequestHeaders().getFirst("X-Token"));
            if (exchange.getRequestMethod().equals("HEAD")) {
                // A length of -1 sends a HEAD answer with no body at all.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // A POST gets 201 rather than 200, so the test can tell that the real status
                // reaches the engine.
                exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counting down first lets a handler still waiting on "/slow" return, so stop(0) is not
        // held up by it.
        answerSlow.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The engine calls for one request id, once its last one has arrived. */
    private static List<String> requestCalls(int id) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < deadline) {
            List<String> calls = EngineLog.calls().stream()
                    .filter(c -> c.startsWith("onHttpRequest") && c.contains("(" + id + ","))
                    .collect(Collectors.toList());
            if (EngineLog.calls().contains("onHttpRequestFinished(" + id + ")")
                    || calls.stream().anyMatch(c -> c.startsWith("onHttpRequestError"))) {
                return calls;
            }
            Thread.sleep(20);
        }
        // Reached only if neither a Finished nor an Error call appears within 20 seconds.
        throw new AssertionError("no answer for request " + id);
    }

    /**
     * Returns a view of the log from index count onward, that is, only the calls made after count
     * was taken.
     */
    private static List<String> callsSince(int count) {
        List<String> calls = EngineLog.calls();
        return calls.subList(count, calls.size());
    }

    @Test
    public void httpGetGivesResponseThenDataThenFinished() throws Exception {
        services.httpGet(1, url("/file"), new String[] {"X-Token"}, new String[] {"abc"});

        // The returned list holds the response and data calls only, because of the filter in
        // requestCalls.
        List<String> calls = requestCalls(1);
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("onHttpRequestResponse(1, 200, OK, ["));
        // Lower-cased so the check holds whatever case the header name comes back in.
        assertTrue(calls.get(0), calls.get(0).toLowerCase().contains("(x-echo, abc)"));
        assertEquals("onHttpRequestData(1, 5 bytes)", calls.get(1));
        // The data call is logged before the Finished call.
        assertTrue(EngineLog.calls().indexOf(calls.get(1)) < EngineLog.calls().indexOf("onHttpRequestFinished(1)"));
    }

    @Test
    public void httpHeadGivesNoData() throws Exception {
        services.httpHead(2, url("/file"));

        List<String> calls = requestCalls(2);
        assertTrue(calls.get(0), calls.get(0).startsWith("onHttpRequestResponse(2, 200, OK, "));
        // A HEAD request reports null data, not 0 bytes.
        assertEquals("onHttpRequestData(2, null)", calls.get(1));
    }

    @Test
    public void httpPostSendsItsBody() throws Exception {
        services.httpPost(3, url("/save"), new String[0], new String[0], "saved game".getBytes(StandardCharsets.UTF_8));

        List<String> calls = requestCalls(3);
        assertEquals("saved game", posted);
        assertTrue(calls.get(0), calls.get(0).startsWith("onHttpRequestResponse(3, 201, Created, "));
        // "saved game" is 10 bytes, echoed back by the server.
        assertEquals("onHttpRequestData(3, 10 bytes)", calls.get(1));
    }

    @Test
    public void httpToARefusingAddressGivesError() throws Exception {
        int port;
        // The socket is opened only to get a free port and is closed straight away, so nothing
        // listens on that port and the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        services.httpGet(4, "http://127.0.0.1:" + port + "/", new String[0], new String[0]);

        assertEquals(List.of("onHttpRequestError(4, -1)"), requestCalls(4));
    }

    @Test
    public void httpCancelBeforeTheAnswerGivesOnlyError() throws Exception {
        // Cancelling while the server still holds back "/slow" must give only an error with code
        // -1. The latch is released afterwards so the server thread can finish.
        services.httpGet(5, url("/slow"), new String[0], new String[0]);
        services.httpCancel(5);
        answerSlow.countDown();

        assertEquals(List.of("onHttpRequestError(5, -1)"), requestCalls(5));
        assertFalse(EngineLog.calls().contains("onHttpRequestFinished(5)"));
    }

    @Test
    public void accountsSignInSignOutAndDeletion() {
        int count = EngineLog.calls().size();
        services.rockstarShowInitial();
        shadowOf(getMainLooper()).idle();
        String id = Rockstar.rockstarUserID();
        assertFalse(id.isEmpty());
        // A first sign-in logs its pending call, then the new id, then completion.
        assertEquals(List.of("notifyPendingInitial()", "onRockstarIdChanged(" + id + ")", "onRockstarInitialComplete()"),
                callsSince(count));

        // The account lasts to the next launch.
        Robolectric.buildActivity(GameActivityBase.class).setup();
        shadowOf(getMainLooper()).idle();
        count = EngineLog.calls().size();
        GameThread.INSTANCE.getRockstarServices().rockstarFetchId();
        assertEquals(List.of("onRockstarIdChanged(" + id + ")"), callsSince(count));

        count = EngineLog.calls().size();
        services.rockstarSignOut();
        // Signing out reports an empty id first, then completion.
        assertEquals(List.of("onRockstarIdChanged()", "onRockstarSignOutComplete()"), callsSince(count));

        count = EngineLog.calls().size();
        services.rockstarSignIn();
        shadowOf(getMainLooper()).idle();
        String newId = Rockstar.rockstarUserID();
        // Signing in again must give an id different from the one that was signed out.
        assertNotEquals(id, newId);
        assertEquals(List.of("notifyPendingSignIn()", "onRockstarIdChanged(" + newId + ")", "onRockstarSignInComplete()"),
                callsSince(count));

        count = EngineLog.calls().size();
        services.rockstarAccountDeletion();
        shadowOf(getMainLooper()).idle();
        // Deletion reports completion before the empty id, the reverse of the order used for
        // sign-out.
        assertEquals(List.of("onRockstarAccountDeletionComplete()", "onRockstarIdChanged()"), callsSince(count));
    }

    @Test
    public void localePriorityPutsTheChosenLocaleFirst() {
        // The system's locale is en-US here.
        assertEquals("Buy", Lang.get("buy", null));

        services.rockstarSetLocalePriority("de");
        assertEquals("de", Lang.currentLocale());
        assertEquals("Kaufen", Lang.get("buy", null));

        // No file for de-AT: the language alone matches.
        services.rockstarSetLocalePriority("de-AT");
        assertEquals("de", Lang.currentLocale());

        // null drops the chosen priority, and the system language "en" is used again.
        services.rockstarSetLocalePriority(null);
        assertEquals("en", Lang.currentLocale());
        // The trailing pair replaces "now" with "yet" in the text. A key with no entry gives back
        // the default argument instead.
        assertEquals("Not yet", Lang.get("notnow", null, "now", "yet"));
        assertEquals("fallback", Lang.get("missing", "fallback"));
    }

    @Test
    public void reviewRequestOpensTheStorePage() {
        services.rockstarRequestReview();

        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The review request opens the store page for the package com.zenvolor.gtavc with
        // ACTION_VIEW.
        assertEquals("market://details?id=com.zenvolor.gtavc", store.getDataString());
    }
}
