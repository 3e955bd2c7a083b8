/*
 * Checks GameResourceCache against a local HTTP server that gives a fixed answer per path, with a
 * fresh temporary cache directory for each test. Each test registers handlers and sends requests
 * through intercept, or asks shouldCache and isStaticResource directly. It then inspects the
 * returned response, each handler's call count and received headers, and the files under h5_res.
 * dataFile mirrors the cache's file naming, so tests can age, truncate or delete stored entries
 * and watch how the cache reacts.
 */
package com.qk.plugin.js.shell.util;

import static com.qk.plugin.js.shell.util.GameResourceCacheExample.readAll;
import static com.qk.plugin.js.shell.util.GameResourceCacheExample.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameResourceCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Holds the scheme, host and bound port. Every request URL and every expected cache key starts
     * with it.
     */
    private String base;
    private GameResourceCache cache;

    /**
     * Answers every call the same way, with its header as Content-Type, or as Location for a redirect, and counts
     * the calls and keeps the last call's headers.
     */
    private static class Resource implements HttpHandler {
        final int status;
        final String header;
        final byte[] body;
        /**
         * These fields are volatile because the server's handler thread writes them while the test
         * thread reads them after intercept returns.
         */
        volatile int calls;
        volatile Headers received;

        Resource(int status, String header, String body) {
            this.status = status;
            this.header = header;
            this.body = body.getBytes();
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            calls++;
            received = exchange.getRequestHeaders();
            // Any 3xx status, including 300, sends the configured value as Location instead of
            // Content-Type.
            if (status / 100 == 3) {
                exchange.getResponseHeaders().set("Location", header);
            } else {
                exchange.getResponseHeaders().set("Content-Type", header);
            }
            // With HttpServer a length of -1 means no body at all, whereas 0 would mean a chunked
            // body. An empty body is therefore sent with no content.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base then reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The cache is rooted in the per-test temporary folder, so no entry carries over into
        // another test.
        cache = new GameResourceCache(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Resource serve(String path, int status, String header, String body) {
        Resource r = new Resource(status, header, body);
        server.createContext(path, r);
        return r;
    }

    private WebResourceResponse get(String path, Map<String, String> headers) {
        return cache.intercept(request("GET", base + path, headers));
    }

    private WebResourceResponse get(String path) {
        return get(path, new HashMap<String, String>());
    }

    /**
     * Builds the MD5 of the URL without query or fragment, written as 32 zero-padded hex digits
     * under h5_res. For example, base + "/a.js?v=2#x" must map to the same file as base + "/a.js".
     */
    private File dataFile(String url) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        return new File(tmp.getRoot(), "h5_res/" + String.format("%032x", new BigInteger(1, d)));
    }

    /**
     * Grows or truncates a file in place. Tests use it to fake large entries without writing their
     * bytes and to empty a stored file.
     */
    private static void setLength(File file, long length) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "rw");
        f.setLength(length);
        f.close();
    }

    @Test
    public void decidesWhatIsCached() {
        Map<String, String> none = new HashMap<String, String>();
        Map<String, String> range = new HashMap<String, String>();
        range.put("range", "bytes=0-99");
        // A GET with a query string is cacheable. A POST, or any request carrying a range header,
        // is not, even for a static-looking path.
        assertTrue(cache.shouldCache(request("GET", "https://cdn.example.com/game/main.js?v=3", none)));
        assertFalse(cache.shouldCache(request("POST", "https://cdn.example.com/game/main.js", none)));
        assertFalse(cache.shouldCache(request("GET", "https://cdn.example.com/game/bgm.mp3", range)));
        // Non-http schemes, a payment path and HTML pages all stay on the network.
        assertFalse(cache.isStaticResource("blob:https://cdn.example.com/1234.js"));
        assertFalse(cache.isStaticResource("data:text/javascript,a.js"));
        assertFalse(cache.isStaticResource("ftp://cdn.example.com/main.js"));
        assertFalse(cache.isStaticResource("https://pay.example.com/alipay/logo.png"));
        assertFalse(cache.isStaticResource("https://cdn.example.com/index.html"));
    }

    @Test
    public void missDownloadsStoresAndAnswersFromTheStoredFile() throws Exception {
        serve("/game/main.js", 200, "application/javascript; charset=gbk", "var a = 1;");
        serve("/game/logo.png", 200, "image/png", "PNG");

        WebResourceResponse js = get("/game/main.js?v=1#top");
        assertEquals("application/javascript", js.getMimeType());
        // The server declared gbk, yet the script is expected to report utf-8, and the MIME type
        // drops its charset parameter.
        assertEquals("utf-8", js.getEncoding());
        assertEquals(200, js.getStatusCode());
        // Permissive CORS headers are expected on every cached answer.
        assertEquals("*", js.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("GET", js.getResponseHeaders().get("Access-Control-Allow-Methods"));
        assertArrayEquals("var a = 1;".getBytes(), readAll(js.getData()));
        // The key leaves out the query and fragment of the requested URL, and a .meta file sits
        // beside the data file.
        File data = dataFile(base + "/game/main.js");
        assertTrue(data.isFile());
        assertTrue(new File(data.getPath() + ".meta").isFile());

        // Binary types get an empty encoding rather than utf-8.
        assertEquals("", get("/game/logo.png").getEncoding());
    }

    @Test
    public void hitServesTheStoredFileForAnyQueryAndTouchesIt() throws Exception {
        Resource r = serve("/a.js", 200, "text/javascript", "var b = 2;");
        get("/a.js?v=1");
        File data = dataFile(base + "/a.js");
        // Backdating the file lets the test see that a hit refreshes its modification time.
        data.setLastModified(1000000000L);

        WebResourceResponse hit = get("/a.js?v=2#x");
        assertEquals("text/javascript", hit.getMimeType());
        assertArrayEquals("var b = 2;".getBytes(), readAll(hit.getData()));
        // The server was still called only once, because the second query string hit the same
        // entry.
        assertEquals(1, r.calls);
        assertTrue(data.lastModified() > 1000000000L);

        // A zero-length data file counts as a miss. The next request downloads again, which raises
        // the call count to 2.
        setLength(data, 0L);
        assertArrayEquals("var b = 2;".getBytes(), readAll(get("/a.js").getData()));
        assertEquals(2, r.calls);
    }

    @Test
    public void userAgentIsUsedOnlyWhenThePageSendsNone() {
        Resource plain = serve("/plain.js", 200, "text/javascript", "1");
        Resource own = serve("/own.js", 200, "text/javascript", "2");
        cache.setUserAgent("shell-ua");
        Map<String, String> headers = new HashMap<String, String>();

        get("/plain.js", headers);
        assertEquals("shell-ua", plain.received.getFirst("User-Agent"));

        // The lowercase key still counts as the page's own User-Agent, so the configured one is
        // not added.
        headers.put("user-agent", "page-ua");
        get("/own.js", headers);
        assertEquals("page-ua", own.received.getFirst("User-Agent"));
    }

    @Test
    public void missEvictsTheOldestDataFilesPast200MiB() throws Exception {
        // Three 80 MiB files total 240 MiB, which is over the 200 MiB limit. Dropping the oldest,
        // old0, leaves 160 MiB plus the new entry, so old1 and old2 stay.
        File dir = new File(tmp.getRoot(), "h5_res");
        File[] old = new File[3];
        for (int i = 0; i < old.length; i++) {
            old[i] = new File(dir, "old" + i);
            setLength(old[i], 80L * 1024L * 1024L);
            new File(dir, "old" + i + ".meta").createNewFile();
            // Each file is one second newer than the one before, which fixes the oldest-first
            // order.
            old[i].setLastModified(1000000000000L + i * 1000L);
        }
        serve("/new.js", 200, "text/javascript", "3");

        get("/new.js");
        assertFalse(old[0].exists());
        assertFalse(new File(dir, "old0.meta").exists());
        assertTrue(old[1].exists());
        assertTrue(old[2].exists());
        assertTrue(dataFile(base + "/new.js").exists());
    }

    @Test
    public void redirectsAreFollowedByHandWithThePageHeadersUpToFiveHops() {
        // The relative Location resolves against /from/start.js to /to/end.js.
        serve("/from/start.js", 302, "../to/end.js", "");
        Resource end = serve("/to/end.js", 200, "text/javascript", "end");
        Resource loop = serve("/loop.js", 307, "loop.js", "");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Page", "1");
        headers.put("Accept-Encoding", "gzip");

        assertEquals("text/javascript", get("/from/start.js", headers).getMimeType());
        assertEquals("1", end.received.getFirst("X-Page"));
        // Page headers are forwarded on each hop, except Accept-Encoding, which is expected to be
        // dropped.
        assertNull(end.received.getFirst("Accept-Encoding"));

        // loop.js resolves back to /loop.js, so it redirects forever. The cache gives up after
        // five calls and returns null.
        assertNull(get("/loop.js"));
        assertEquals(5, loop.calls);
    }

    @Test
    public void failedAnswersGoToTheNetworkAndStoreNothing() {
        // A 300 is not followed as a redirect, and a 200 with an empty body is not stored. In both
        // cases intercept returns null.
        serve("/choices.js", 300, "/other.js", "choose one");
        serve("/empty.js", 200, "text/javascript", "");

        assertNull(get("/choices.js"));
        assertNull(get("/empty.js"));
        // The h5_res folder must then hold neither data files nor .meta files.
        assertEquals(0, new File(tmp.getRoot(), "h5_res").list().length);
    }

    @Test
    public void uninformativeOrMissingTypesAreGuessedFromTheExtension() throws Exception {
        // text/plain is treated as uninformative for a .css path, so the type comes from the
        // extension.
        Resource r = serve("/style.css", 200, "text/plain", "a{}");

        WebResourceResponse first = get("/style.css");
        assertEquals("text/css", first.getMimeType());
        assertEquals("utf-8", first.getEncoding());

        // Without its .meta file, a stored entry is still served and its type is guessed again,
        // with no new download.
        new File(dataFile(base + "/style.css").getPath() + ".meta").delete();
        WebResourceResponse hit = get("/style.css");
        assertEquals("text/css", hit.getMimeType());
        assertEquals("utf-8", hit.getEncoding());
        assertEquals(1, r.calls);

        // For a .txt path, text/plain already matches what the extension implies, so it is kept.
        serve("/notes.txt", 200, "text/plain", "hello");
        WebResourceResponse text = get("/notes.txt");
        assertEquals("text/plain", text.getMimeType());
        assertEquals("utf-8", text.getEncoding());
    }
}
