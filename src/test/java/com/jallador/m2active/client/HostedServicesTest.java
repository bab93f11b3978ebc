/*
 * Exercises the scripting runtime's hosted services through Robolectric. Each test starts a Lua
 * script with ScriptApp.start, drives the Android or library objects from Java, and reads the
 * script's globals back to see which callbacks ran. A local HttpServer, started once for the
 * class, plays the push and payment back ends. Its single handler, answer, checks an HTTP digest
 * login on /push/ paths, hands out a nonce on /pay/start, and records request bodies by path in
 * the shared received map. Tests that need the server wait with await, because replies and
 * callbacks arrive on other threads.
 */
package com.jallador.m2active.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jallador.m2active.ScriptApp;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.d.markers.PoiMarker;
import com.jallador.m2active.client.android.d.markers.UtmConverter;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.bridge.RuntimeModule;
import com.jallador.m2active.client.push.GcmListenerService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The hosted services on their stand-ins: maps with markers, an ad banner, push registration and
 * delivery, and in-app purchase. The push and payment servers are this test's own, on the
 * 127.0.0.1 port that the test app's config.properties names.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedServicesTest {

    /** m2push_url and m2pay_url of src/test/assets/config.properties. */
    private static final int SERVER_PORT = 18931;

    /** What the stand-in server received, by path: the body, or "denied" for a failed login. */
    private static final Map<String, String> received = new ConcurrentHashMap<>();

    /** The stand-in server, for the tests of this class. */
    private static HttpServer server;

    /**
     * Robolectric's application, whose package manager and notification service are the shadows
     * these tests configure and read.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs main-looper work until the condition holds; background threads get up to 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 50 ms of real time for background threads, then advances the main
        // looper's clock by 10 ms so posted and delayed main-thread work runs; 200 rounds give the
        // 10 s limit.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked once more after the loop, so one that turns true in the last
        // round still passes, and one that never does fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String md5(String text) throws Exception {
        // ISO-8859-1 turns each char below 256 into exactly one byte, which is what the digest
        // inputs here contain.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        // BigInteger drops leading zero bytes, so %032x pads back to the 32 hex digits of a
        // 16-byte MD5; a digest beginning 0x0f would otherwise print as only 31 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * The push and payment servers: push calls need the digest login of the config
     * (pushuser/pushsecret); /pay/start gives a nonce and /pay/bought takes a receipt.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        // Binds the fixed port that the test config names for both servers; if another process
        // holds it, create throws and every test of the class fails in setup. A backlog of 0 lets
        // the system pick its default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", SERVER_PORT), 0);
        // One context on "/" receives every path, so answer alone decides what each path does.
        server.createContext("/", HostedServicesTest::answer);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // Only the path is used, so a query string does not change which branch answers.
        String path = exchange.getRequestURI().getPath();
        // The body is read in full before any reply, even for requests that end in a 401.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply = "";
        if (path.startsWith("/push/")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // The header passes only when it contains the exact response computed from its own
            // uri, nc and cnonce fields; a header with missing fields yields empty parts, a
            // different digest and the 401 branch.
            if (auth == null || !auth.contains("response=\"" + digestAnswer(exchange, auth) + "\"")) {
                // The challenge carries the same fixed nonce that digestAnswer uses, so a client
                // that answers it with the config login passes on its retry.
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"m2push\", nonce=\"n0nce\", qop=\"auth\"");
                status = 401;
                // Each put replaces the earlier entry for the path, so the map holds the outcome
                // of the last request to it, and a successful retry overwrites the refusal.
                received.put(path, auth == null ? "no login" : "denied");
            } else {
                received.put(path, body);
            }
        } else if (path.equals("/pay/start")) {
            // Only /pay/start returns a body; its JSON nonce is what the client reads from the
            // payment server.
            status = 201;
            reply = "{\"nonce\": 42}";
        } else {
            // Every other path, /pay/bought among them, gets 200 with no body, and its request
            // body is kept for the purchase test.
            received.put(path, body);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows, which an empty reply needs; 0
        // would announce a chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        // Closing the exchange ends the response; without it the client would keep waiting for
        // more.
        exchange.close();
    }

    /** The digest response (RFC 2617, qop auth) the client must send for the login of the config. */
    private static String digestAnswer(HttpExchange exchange, String auth) {
        try {
            // HA1 = MD5(user:realm:password), with m2push as the realm, matching the challenge.
            String ha1 = md5("pushuser:m2push:pushsecret");
            // HA2 = MD5(method:uri), using the uri the client put in its own header; a POST to
            // /push/x gives MD5("POST:/push/x").
            String ha2 = md5(exchange.getRequestMethod() + ":" + field(auth, "uri"));
            // response = MD5(HA1:nonce:nc:cnonce:qop:HA2) in its qop=auth form, with the fixed
            // nonce of the challenge.
            return md5(ha1 + ":n0nce:" + field(auth, "nc") + ":" + field(auth, "cnonce") + ":auth:" + ha2);
        } catch (Exception e) {
            // A failure gives a value that no client response contains, so the request falls into
            // the 401 branch.
            return "unreadable";
        }
    }

    private static String field(String header, String name) {
        // The value may be quoted or not and ends at the next quote or comma, so uri="/push/a"
        // reads as /push/a and nc=00000001 as 00000001; an absent field gives "".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(name + "=\"?([^\",]*)").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    @Test
    public void poisAreOnTheMapAndAMarkerClickReachesTheScript() {
        // The tower POI is created but never added to the map, so only two markers appear.
        ScriptApp.start("states = {}\n"
                + "map = MapView.new(Coordinate.new(52.373, 4.893), 500)\n"
                + "dam = POI.new(Coordinate.new(52.373, 4.893), 'Dam')\n"
                + "dam.poiListener = { poiStateChanged = function(self, poi, s) states[#states + 1] = poi.title .. s end,\n"
                + "  poiInfoImageClicked = function(self, poi) states[#states + 1] = 'info' end }\n"
                + "map:addPOI(dam)\n"
                + "map:addPOI(POI.new(Coordinate.new(52.360, 4.885), 'Museum'))\n"
                + "tower = POI.new(Coordinate.new(52.37, 4.9), 'Tower', 'Clear-button.326.png', 'Clear-button_pressed.326.png')\n");
        ViewGroup view = (ViewGroup) ((BaseView) ScriptApp.global("map")).getView();
        GoogleMap map = ((MapView) view.getChildAt(0)).getMap();
        // The markers come back in the order addPOI added them.
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals("Dam", markers.get(0).getTitle());
        assertEquals("Museum", markers.get(1).getTitle());
        assertEquals(52.360, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals("Tower", ScriptApp.eval("return tower.title")); // a POI with a focus image
        // Adding 0.5 before math.floor rounds to the nearest integer, so small float error cannot
        // drop a digit: 0.7 * 10 + 0.5 = 7.5, whose floor is 7.
        assertEquals("2 7", ScriptApp.eval("tower.anchorX = 0.2; tower.anchorY = 0.7\n"
                + "return math.floor(tower.anchorX * 10 + 0.5) .. ' ' .. math.floor(tower.anchorY * 10 + 0.5)"));

        // Only the first click's return value is asserted; the second click is there for the state
        // changes it causes.
        assertTrue(map.clickMarker(markers.get(0)));
        map.clickMarker(markers.get(1));
        ((PoiMarker) ScriptApp.global("dam")).notifyClicked(); // a tap on the info window
        // Listener calls are posted, so the looper is idled before the states table is read.
        ScriptApp.idle();
        // Only dam has a poiListener, so the Museum marker adds no entry under its own title; the
        // three Dam entries record dam's state changes in call order, and 'info' comes last, from
        // notifyClicked.
        assertEquals("Dam1 Dam2 Dam0 info", ScriptApp.eval("return table.concat(states, ' ')"));
    }

    @Test
    public void coordinateConvertsBetweenUtmAndLatitudeLongitude() {
        // The CN Tower: 43.642567 N, 79.387139 W is 630084 m east, 4833438 m north in zone 17.
        Object[] utm = UtmConverter.toUtm(43.642567, -79.387139);
        // toUtm returns the northing first, then the easting, then the zone with its latitude
        // band; the tolerance is one metre.
        assertEquals(4833438, (Double) utm[0], 1.0);
        assertEquals(630084, (Double) utm[1], 1.0);
        assertEquals("17T", utm[2]);
        // toLatLng takes the easting before the northing, the reverse of the order in toUtm's
        // array.
        LatLng back = UtmConverter.toLatLng("17T", (Double) utm[1], (Double) utm[0]);
        assertEquals(43.642567, back.latitude, 1e-5);
        assertEquals(-79.387139, back.longitude, 1e-5);
        // South of the equator the false northing of 10000 km is added and taken off again.
        Object[] south = UtmConverter.toUtm(-33.8568, 151.2153);
        // Zone 56 spans 150 E to 156 E, which holds 151.2153 E.
        assertEquals("56H", south[2]);
        assertEquals(-33.8568, UtmConverter.toLatLng("56H", (Double) south[1], (Double) south[0]).latitude, 1e-5);
        // Near the zone's edge, 230 km from its central meridian, the way back still lands within centimetres.
        Object[] edge = UtmConverter.toUtm(45.0, -83.9);
        // edge[2] is not read; the point is converted back under 17T, the zone and band of 83.9 W
        // at 45 N.
        assertEquals(45.0, UtmConverter.toLatLng("17T", (Double) edge[1], (Double) edge[0]).latitude, 1e-7);
    }

    @Test
    public void bannerLoadCallsTheLoadedCallback() {
        // The value that import returns is kept in imported and checked to be true.
        ScriptApp.start("imported = import('M2AGadBannerView')\n"
                + "banner = M2AGadBannerView.new('ca-app-pub-test', M2AGadBannerView.BANNERSIZE_STANDARD, {\n"
                + "  gadBannerReceived = function(self, b, width, height) received = (b == banner) end })\n"
                + "banner:loadBanner({})\n");
        assertEquals(Boolean.TRUE, ScriptApp.global("imported"));
        // received is true only when the callback got the very banner object the script holds;
        // this is read right after start with no idling or waiting, so the callback has run by
        // then.
        assertEquals(Boolean.TRUE, ScriptApp.global("received"));
    }

    @Test
    public void pushRegistrationSendsTheTokenAndAMessageReachesTheHandler() throws Exception {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // The package is installed before the script starts, so it is already present in the
        // package manager when registerForToken runs.
        shadowOf(app().getPackageManager()).installPackage(gsf);
        M2ActiveClient activity = ScriptApp.start("PushRegister.registerForTokenOk = function() registered = true end\n"
                + "PushRegister.registerForTokenFailed = function(reason) registered = reason end\n"
                + "PushRegister.notificationHandler = function(message) alert = message.aps.alert end\n"
                + "PushRegister.registerForToken()\n");
        // registered becomes true on success or the failure reason otherwise, so waiting for
        // non-null covers both outcomes, and the assert then shows any reason that came.
        await(() -> ScriptApp.global("registered") != null);
        assertEquals(Boolean.TRUE, ScriptApp.global("registered"));
        // The client's acit, which ends the address path the token is posted to.
        String acit = RuntimeModule.getInstance().getAcit();
        // "none" makes a missing registration request show up in the assert message instead of
        // throwing.
        String path = received.keySet().stream().filter(p -> p.startsWith("/push/1/m2test/address/gcm/"))
                .findFirst().orElse("none");
        assertTrue(path, path.endsWith(acit));
        // The map holds a body only once the digest login succeeded; a refused last attempt would
        // have left "denied" or "no login" under this path.
        assertEquals("stand-in-token:com.jallador.m2active.client.custom:1234567890", received.get(path));

        // A message for the app in the background: a notification, which opens the app and
        // hands the message to the script's handler.
        Instrumentation instrumentation = new Instrumentation();
        // Pausing the activity puts the app in the background before the message arrives.
        instrumentation.callActivityOnPause(activity);
        Bundle data = new Bundle();
        data.putString("payload", "{\"aps\": {\"alert\": \"Your order shipped\"}}");
        // Robolectric creates the service and the test calls its handler directly, as if the
        // message had come from the push network.
        Robolectric.buildService(GcmListenerService.class).create().get().onMessageReceived("sender", data);
        // get(0) is the notification the handler has just posted.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Your order shipped", shadowOf(notification).getContentText());
        // Passing the notification's saved intent to onNewIntent plays the user's tap on it.
        activity.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        instrumentation.callActivityOnResume(activity);
        // The handler gets the message only after the resume, so the test waits for alert instead
        // of reading it at once.
        await(() -> ScriptApp.global("alert") != null);
        assertEquals("Your order shipped", ScriptApp.global("alert"));
    }

    @Test
    public void purchaseReportsErrorWhenUnpaidAndSuccessWithAPurchaseAndTheServersConsent() throws Exception {
        ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Registering the billing service with a filter for its BIND action lets a bind for that
        // action resolve to it.
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(app().getPackageManager()).addIntentFilterForService(billing,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        M2ActiveClient activity = ScriptApp.start("results = {}\n"
                + "listener = { purchaseResult = function(self, product, result) results[#results + 1] = product .. '=' .. result end }\n"
                + "Store.purchase('pro.unlock', listener)\n");
        // results[1] is the reply to a purchase made before any purchase was set up for the
        // billing service.
        await(() -> ScriptApp.eval("return results[1]") != null);
        assertEquals("pro.unlock=0", ScriptApp.eval("return results[1]"));

        // The user buys each product in Play's purchase screen, and the payment server accepts
        // its own receipt.
        String[] products = { "pro.unlock", "pro.extra" };
        for (int i = 0; i < products.length; i++) {
            // results[1] is already taken, so product i lands at index i + 2.
            String result = "return results[" + (i + 2) + "]";
            // Sets what the billing service hands back for this product: purchase data naming the
            // product and a token, and a signature that later shows up in the body sent to
            // /pay/bought.
            IInAppBillingService.Stub.setPurchaseForTest(products[i],
                    "{\"productId\":\"" + products[i] + "\",\"purchaseToken\":\"tok-" + i + "\"}", "signed-" + i);
            // before is compared by reference, so the wait ends only once this purchase has made a
            // new request.
            ShadowActivity.IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
            ScriptApp.eval("Store.purchase('" + products[i] + "', listener)");
            await(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
            ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
            // send starts the intent of Play's purchase screen, which getNextStartedActivity then
            // returns.
            buy.send();
            Intent purchaseScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Returning the screen's intent with RESULT_OK plays the user completing the purchase.
            shadowOf(activity).callOnActivityResult(buy.requestCode, android.app.Activity.RESULT_OK, purchaseScreen);
            await(() -> ScriptApp.eval(result) != null);
            assertEquals(products[i] + "=4", ScriptApp.eval(result));
            // /pay/bought is overwritten each round, so this checks the receipt of the current
            // product only.
            assertTrue(received.get("/pay/bought").contains("signed-" + i));
        }
    }
}
