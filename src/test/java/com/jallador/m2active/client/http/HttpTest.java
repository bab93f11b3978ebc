/*
 * Runs HttpOperation subclasses and HttpImageView from Lua against a local com.sun.net.httpserver
 * server, then checks both what the script's handlers received and what the server got.
 * startServer starts the server and then starts the script app, with base set to the server's URL
 * and a listen helper that stores receivedData and status under a name in results. answer serves
 * every path, records the last request for each path and counts hits. Tests start requests with
 * ScriptApp.eval and then poll with await, which idles the main looper until a Lua condition holds
 * or ten seconds pass; stopServer shuts the server down after each test.
 */
package com.jallador.m2active.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.jallador.m2active.ScriptApp;
import com.jallador.m2active.client.android.ui.BaseView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpOperation and HttpImageView against a server on 127.0.0.1 that answers each path with a
 * fixed response and records what it received.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private HttpServer server;
    /** The last request body and headers per path, as "Header: value" lines and the body. */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    /**
     * Number of requests per path, so a test can check that a resource was fetched only once.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reads back for the script's
        // base URL; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // listen installs a result handler and returns the operation, so a script can write
        // listen(...):execute(); the handler stores results under name and name .. 'Status'.
        ScriptApp.start("base = '" + "http://127.0.0.1:" + server.getAddress().getPort() + "'\n"
                + "results = {}\n"
                + "function listen(op, name)\n"
                + "  op.httpOperationListener = { httpOperationResultHandler = function(self, o)\n"
                + "    results[name] = o.receivedData; results[name .. 'Status'] = o.status end }\n"
                + "  return op\n"
                + "end\n");
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server without waiting for exchanges that are still open.
        server.stop(0);
    }

    /**
     * Records the request first, then chooses the response by path: JSON, XML, all 256 byte
     * values, a PNG, a Basic challenge for /auth unless the expected header is present, or an
     * M2Auth challenge on every /m2auth request. Any other path, including /auth with the right
     * header, gets status 200 and the text ok.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        StringBuilder request = new StringBuilder();
        // Keeps only the first value of each header. com.sun.net.httpserver stores header names
        // with only the first letter capitalized, which is why a check below looks for
        // Content-type. The body is read as ISO-8859-1, so each byte becomes exactly one
        // character.
        exchange.getRequestHeaders().forEach((k, v) -> request.append(k).append(": ").append(v.get(0)).append('\n'));
        request.append('\n').append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        received.put(path, request.toString());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String type = "text/plain";
        byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
        if (path.equals("/json")) {
            type = "application/json";
            body = "{\"name\":\"m2\",\"list\":[1,2],\"nested\":{\"ok\":true}}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/xml")) {
            type = "text/xml";
            body = "<root><item id=\"a\">first</item><item>second</item></root>".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/bin")) {
            type = "application/octet-stream";
            body = allBytes();
        } else if (path.equals("/img.png")) {
            type = "image/png";
            body = png();
        } else if (path.equals("/auth") && !"Basic dXNlcjpzZWNyZXQ=".equals(auth)) { // user:secret
            status = 401;
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test realm\"");
        } else if (path.equals("/m2auth")) {
            status = 401;
            exchange.getResponseHeaders().add("X-M2Auth-Authenticate", "M2Auth realm=\"app\", nonce=\"n1\"");
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        // Passing the exact body length sends a fixed Content-Length instead of a chunked body.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Bytes 0 to 255 in order, so the script can check that get(i) equals i - 1 for every 1-based
     * index.
     */
    private static byte[] allBytes() {
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    /**
     * A blank 6 by 4 RGB image; after decoding, the image view test checks its width of 6.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Runs the main looper until the Lua expression is true. */
    private static void await(String condition) {
        await(condition, () -> Boolean.TRUE.equals(ScriptApp.eval("return " + condition)));
    }

    /**
     * Polls because the server answers on its own threads. Each round idles the main looper so
     * queued callbacks run, then sleeps 10 ms. After ten seconds it fails and attaches the script
     * output.
     */
    private static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "\n" + ScriptApp.output());
            }
            ScriptApp.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void getResultsReachTheResultHandlerAsTablesAndBytes() {
        // Three GETs are started together, and each result lands under its own name in results.
        ScriptApp.eval("listen(HttpGetOperation.new(base .. '/json'), 'json'):execute()\n"
                + "listen(HttpGetOperation.new(base .. '/xml'), 'xml'):execute()\n"
                + "listen(HttpGetOperation.new(base .. '/bin'), 'bin'):execute()\n");
        await("results.json ~= nil and results.xml ~= nil and results.bin ~= nil");
        // JSON bodies arrive as Lua tables with 1-based arrays, so list[2] is 2 and nested objects
        // are nested tables.
        assertEquals(Boolean.TRUE, ScriptApp.eval("local j = results.json\n"
                + "return results.jsonStatus == HttpOperation.OK and j.name == 'm2' and j.list[2] == 2 and j.nested.ok == true"));
        // XML becomes nested tables: repeated elements form an array, attributes become fields,
        // and element text sits in xmlelementvalue.
        assertEquals(Boolean.TRUE, ScriptApp.eval("local items = results.xml.root.item\n"
                + "return items[1].id == 'a' and items[1].xmlelementvalue == 'first' and items[2].xmlelementvalue == 'second'"));
        // Binary data arrives as a byte object with getLength and a 1-based get.
        assertEquals(256.0, ScriptApp.eval("return results.bin:getLength()"));
        assertEquals(Boolean.TRUE, ScriptApp.eval("for i = 1, 256 do if results.bin:get(i) ~= i - 1 then return false end end return true"));
    }

    @Test
    public void postSendsEncodedFormAndUploadsAFileWithProgress() {
        // The form operation uses listen. The upload installs its own listener so it can also
        // record progress, and it stores only its status.
        ScriptApp.eval("local form = listen(HttpPostOperation.new(base .. '/form'), 'form')\n"
                + "form.bodyType = HttpOperation.BODY_WWW_FORM_URLENCODED\n"
                + "form:addFormParameter('name', 'a b&c')\n"
                + "form:addFormParameter('n', 3)\n"
                + "form:execute()\n"
                + "local f = FileManager.openFile('internal/up.txt')\n"
                + "f:save('upload contents')\n"
                + "local up = HttpPostOperation.new(base .. '/upload')\n"
                + "up.bodyType = HttpOperation.BODY_MULTIPART_FORM_DATA\n"
                + "up:addFormParameter('title', 'my file')\n"
                + "up:addFileUpload('file', f)\n"
                + "up.httpOperationListener = { uploadProgressUpdate = function(self, o, p) progress = p end,\n"
                + "  httpOperationResultHandler = function(self, o) results.upload = o.status end }\n"
                + "up:execute()\n");
        await("results.form ~= nil and results.upload ~= nil");
        String form = received.get("/form");
        assertTrue(form, form.contains("Content-type: application/x-www-form-urlencoded"));
        // The '+' for the space and %26 for '&' show URL form encoding, and the numeric parameter
        // is sent as 3, not 3.0.
        assertTrue(form, form.endsWith("\nname=a+b%26c&n=3"));
        String upload = received.get("/upload");
        // The multipart part for the file carries the file's own name, up.txt, as filename.
        assertTrue(upload, upload.contains("name=\"file\"; filename=\"up.txt\""));
        assertTrue(upload, upload.contains("upload contents"));
        assertTrue(upload, upload.contains("name=\"title\"") && upload.contains("my file"));
        assertEquals(0.0, ScriptApp.eval("return results.upload"));
        // Progress has reached 1.0 by the time both results exist.
        assertEquals(1.0, ScriptApp.global("progress"));
    }

    @Test
    public void unauthorizedRequestAsksTheScriptForCredentials() {
        // The first request gets a 401 Basic challenge. authenticationHandler receives its realm
        // and sets credentials on the same operation, which then gets ok.
        ScriptApp.eval("local op = listen(HttpGetOperation.new(base .. '/auth'), 'auth')\n"
                + "op.httpOperationListener.authenticationHandler = function(self, o, realm, host)\n"
                + "  askedRealm = realm; o:setCredentials('user', 'secret') end\n"
                + "op:execute()\n"
                + "listen(HttpGetOperation.new(base .. '/m2auth'), 'm2auth'):execute()\n");
        await("results.authStatus ~= nil and results.m2authStatus ~= nil");
        assertEquals("test realm", ScriptApp.global("askedRealm"));
        assertEquals("ok", ScriptApp.eval("return results.auth"));
        assertEquals(0.0, ScriptApp.eval("return results.authStatus"));
        // No m2active.key asset: the M2Auth challenge is not answered.
        assertEquals(4.0, ScriptApp.eval("return results.m2authStatus")); // NOT_AUTHORIZED
        // A single hit shows that the M2Auth challenge led to no second request.
        assertEquals(Integer.valueOf(1), hits.get("/m2auth"));
    }

    @Test
    public void oauthSignatureMatchesTheSpecificationExample() throws Exception {
        // OAuth Core 1.0, appendix A.5.
        ScriptApp.eval("op = HttpGetOperation.new('http://photos.example.net/photos')\n"
                + "op:addParameter('file', 'vacation.jpg')\n"
                + "op:addParameter('size', 'original')\n"
                + "op:setOauthConsumerKeyAndSecret('dpf43f3p2l4k3l03', 'kd94hf93k423kf44')\n"
                + "op:setOauthTokenKeyAndSecret('nnpp935s01sl7vtp', 'pfkkdhi9sl3r4s00')\n");
        // The operation's Java object is taken out so that signRequest can run with a fixed
        // timestamp and nonce, which makes the signature repeatable.
        HttpOperation op = (HttpOperation) ScriptApp.global("op");
        ArrayList<HttpOperation.NameValuePair> params = new ArrayList<>(Arrays.asList(
                new HttpOperation.NameValuePair("oauth_consumer_key", "dpf43f3p2l4k3l03"),
                new HttpOperation.NameValuePair("oauth_token", "nnpp935s01sl7vtp"),
                new HttpOperation.NameValuePair("oauth_timestamp", "1191242096"),
                new HttpOperation.NameValuePair("oauth_nonce", "kllo9940pd9333jh"),
                new HttpOperation.NameValuePair("oauth_version", "1.0")));
        op.signRequest(params);
        // signRequest appends the signature as the last pair, which is read back here.
        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", params.get(params.size() - 1).value);

        // An executed operation sends its signed Authorization header.
        ScriptApp.eval("local op = listen(HttpGetOperation.new(base .. '/signed'), 'signed')\n"
                + "op:setOauthConsumerKeyAndSecret('key', 'secret')\n"
                + "op:execute()\n");
        await("results.signedStatus ~= nil");
        String signed = received.get("/signed");
        // The header carries the consumer key and a signature; only their presence is checked,
        // since the timestamp and nonce vary from run to run.
        assertTrue(signed, signed.contains("Authorization: OAuth oauth_consumer_key=\"key\""));
        assertTrue(signed, signed.contains("oauth_signature=\""));
    }

    @Test
    public void httpImageViewShowsTheServedImage() {
        ScriptApp.eval("image = HttpImageView.new()\n"
                + "image.width = 20\n"
                + "image.height = 20\n"
                + "View.rootView():addSubView(image)\n"
                + "image.image = base .. '/img.png'\n");
        // getView returns the native ImageView behind the script view.
        ImageView view = (ImageView) ((BaseView) ScriptApp.global("image")).getView();
        // The image loads in the background, so the wait is for the drawable to become a
        // BitmapDrawable rather than for a script value.
        await("the image", () -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(6, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // One hit shows that the image was fetched only once.
        assertEquals(Integer.valueOf(1), hits.get("/img.png"));
    }
}
