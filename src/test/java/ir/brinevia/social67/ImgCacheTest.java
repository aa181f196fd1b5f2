/*
 * ImgCache through the app's WebViewClient, against a server that the test starts on this machine;
 * img.social.example resolves to it through src/test/resources/hosts.
 */
package ir.brinevia.social67;

import android.app.Application;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Application and the activity, while a real HttpServer on the loopback
 * address answers every path through one handler. The tests steer that handler only through the
 * status and size fields.
 */
@RunWith(RobolectricTestRunner.class)
public class ImgCacheTest {
    HttpServer server;
    Application app;
    String base;
    /** status and size of the next answers; each request's Cookie and If-None-Match are logged */
    volatile int status = 200, size = 100;
    /**
     * The server thread appends and the test thread reads, so every access locks on the list
     * itself.
     */
    final List<String> log = new ArrayList<>();

    @Before public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Each entry is "<Cookie> <If-None-Match>", and an absent header prints as null. For
            // example, a first fetch that carries cookie s=1 logs "s=1 null".
            synchronized (log) { log.add(x.getRequestHeaders().getFirst("Cookie") + " " + x.getRequestHeaders().getFirst("If-None-Match")); }
            // With -1 the response has no body at all, which is how the 304 and 500 answers are
            // sent.
            if (status != 200) { x.sendResponseHeaders(status, -1); x.close(); return; }
            x.getResponseHeaders().add("Content-Type", "image/png");
            x.getResponseHeaders().add("ETag", "\"e1\"");
            // The declared length matches the bytes written, so the client gets a complete body of
            // exactly size zero bytes.
            x.sendResponseHeaders(200, size);
            x.getResponseBody().write(new byte[size]);
            x.close();
        });
        server.start();
        // The port is read after binding because port 0 is resolved only then.
        base = "http://img.social.example:" + server.getAddress().getPort();
    }

    @After public void stop() { server.stop(0); }

    int requests() { synchronized (log) { return log.size(); } }
    /**
     * Points at the file the cache keeps for a URL, under ImgCache.dir and named by ImgCache.key,
     * so tests can check the disk copy directly.
     */
    static File body(Application app, String url) { return new File(ImgCache.dir(app), ImgCache.key(url)); }

    /**
     * The first fetch goes to the network carrying the WebView cookie and no validator. The second
     * must come from disk, so the server sees exactly one request.
     */
    @Test public void mediaIsCachedAndServedAgainFromDisk() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        CookieManager.getInstance().setCookie(base + "/", "s=1");
        String url = base + "/u/a.png";
        WebResourceResponse r = ShellTest.client(a).shouldInterceptRequest(a.web, new Req(url, "GET", false));
        assertEquals("image/png", r.getMimeType());
        assertEquals(100, r.getData().readAllBytes().length);
        assertEquals("s=1 null", log.get(0));
        assertEquals(100, body(app, url).length());
        r = ShellTest.client(a).shouldInterceptRequest(a.web, new Req(url, "GET", false));
        assertEquals(100, r.getData().readAllBytes().length);
        assertEquals(1, requests());
    }

    /**
     * The body file's modification time acts as the freshness clock. Backdating it by FRESH_MS
     * plus one second makes the copy stale without waiting.
     */
    @Test public void staleCopyIsRevalidatedAndServedWhenTheNetworkFails() throws Exception {
        String url = base + "/u/b.jpg";
        Req q = new Req(url, "GET", false);
        ImgCache.get(app, q);
        File f = body(app, url);
        long old = System.currentTimeMillis() - ImgCache.FRESH_MS - 1000;
        f.setLastModified(old);
        // A 304 answer keeps the stored body and touches the file's time. The revalidation sends
        // the stored ETag and no cookie here, as log entry 1 shows.
        status = 304;
        assertEquals(100, ImgCache.get(app, q).getData().readAllBytes().length);
        assertEquals("null \"e1\"", log.get(1));
        assertTrue(f.lastModified() > old);

        f.setLastModified(old);
        // A server error still yields the stale copy. A URL with no copy yields null, which leaves
        // the fetch to the WebView.
        status = 500;
        assertEquals(100, ImgCache.get(app, q).getData().readAllBytes().length);
        assertNull(ImgCache.get(app, new Req(base + "/u/new.jpg", "GET", false)));

        // With no active network the cache answers from disk or returns null and sends nothing, so
        // the request count stays unchanged.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int n = requests();
        assertEquals(100, ImgCache.get(app, q).getData().readAllBytes().length);
        assertNull(ImgCache.get(app, new Req(base + "/u/c.jpg", "GET", false)));
        assertEquals(n, requests());
    }

    /**
     * A body one byte over MAX_FILE is neither returned nor left on disk.
     */
    @Test public void filesOverTheLimitAreNotKept() {
        size = ImgCache.MAX_FILE + 1;
        String url = base + "/v/big.mp4";
        assertNull(ImgCache.get(app, new Req(url, "GET", false)));
        assertFalse(body(app, url).exists());
    }

    /**
     * The cases set the rules. Only GET subresources on the site's domain or its subdomains are
     * taken, either by a media extension, where case and query do not matter, or by an Accept of
     * video. A lookalike domain, an /admin path, a trailing .html, POST and main-frame requests
     * are refused.
     */
    @Test public void wantTakesOwnMediaRequestsOnly() {
        assertTrue(ImgCache.want(new Req("https://social.example/u/A.JPG?x=1", "GET", false)));
        assertTrue(ImgCache.want(new Req("https://m.social.example/p/1", "GET", false).header("Accept", "video/mp4")));
        assertFalse(ImgCache.want(new Req("https://m.social.example/p/1", "GET", false).header("Accept", "text/html")));
        assertFalse(ImgCache.want(new Req("https://evilsocial.example/a.png", "GET", false)));
        assertFalse(ImgCache.want(new Req("https://social.example/admin/a.png", "GET", false)));
        assertFalse(ImgCache.want(new Req("https://social.example/u/a.jpg.html", "GET", false)));
        assertFalse(ImgCache.want(new Req("https://social.example/u/a.png", "POST", false)));
        assertFalse(ImgCache.want(new Req("https://social.example/u/a.png", "GET", true)));
    }

    /**
     * The expected CORS rules: with no Origin the header is "*"; a foreign Origin gets no header;
     * the site's own subdomain is echoed back with credentials allowed. The Content-Type is split
     * into the MIME type and the charset.
     */
    @Test public void ownOriginsGetCredentials() {
        Req q = new Req(base + "/a.png", "GET", false);
        assertEquals("*", ImgCache.resp(q, "image/png", null).getResponseHeaders().get("Access-Control-Allow-Origin"));
        q.header("Origin", "https://other.example");
        assertNull(ImgCache.resp(q, "image/png", null).getResponseHeaders().get("Access-Control-Allow-Origin"));
        q.header("Origin", "https://67.social.example");
        WebResourceResponse r = ImgCache.resp(q, "image/svg+xml; charset=utf-8", null);
        assertEquals("https://67.social.example", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("true", r.getResponseHeaders().get("Access-Control-Allow-Credentials"));
        assertEquals("image/svg+xml", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
    }

    /**
     * Six 20 MiB files total 120 MiB. Their times run from 10 s ago (f0) to 5 s ago (f5). Removing
     * the two oldest, together with their .m companions, leaves 80 MiB.
     */
    @Test public void trimCutsTheOldestEntriesTo80Percent() throws Exception {
        File d = ImgCache.dir(app); d.mkdirs();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            File f = new File(d, "f" + i), m = new File(d, "f" + i + ".m");
            // setLength reaches 20L << 20 = 20,971,520 bytes without writing any data.
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(20L << 20); }
            ShellTest.write(m, new byte[0]);
            f.setLastModified(now - (10 - i) * 1000L);
        }
        ImgCache.trim(app);
        // The polling treats trim as asynchronous. It waits up to 100 × 50 ms for f1 to go, then
        // another 200 ms for the remaining deletes.
        for (int i = 0; i < 100 && new File(d, "f1").exists(); i++) Thread.sleep(50);
        Thread.sleep(200);
        for (int i = 0; i < 6; i++) {
            assertEquals("f" + i, i >= 2, new File(d, "f" + i).exists());
            assertEquals("f" + i + ".m", i >= 2, new File(d, "f" + i + ".m").exists());
        }
    }
}
