/* WebStore's background page update against a server that the test starts at WebStore.SITE. */
package ir.brinevia.social67;

import android.app.Application;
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
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WebStoreTest {
    /**
     * A fixed validator; the tests check that it is stored and sent back verbatim.
     */
    static final String LM = "Wed, 23 Dec 2026 10:00:00 GMT";
    HttpServer server;
    Application app;
    /** page name → status and body; each request's If-None-Match and If-Modified-Since are logged */
    final Map<String, Object[]> pages = new HashMap<>();
    final List<String> log = new ArrayList<>();

    /**
     * Pads with spaces and ends with tail. For example, page(25000, "</html>\n") is 24992 spaces
     * followed by 8 tail bytes.
     */
    static byte[] page(int size, String tail) {
        byte[] b = new byte[size]; Arrays.fill(b, (byte) ' ');
        byte[] t = tail.getBytes();
        System.arraycopy(t, 0, b, size - t.length, t.length);
        return b;
    }

    @Before public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity.visible = false; MainActivity.openChat = "";
        URI site = URI.create(WebStore.SITE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", site.getPort()), 0);
        server.createContext("/", x -> {
            String name = x.getRequestURI().getPath().substring(1);
            String inm = x.getRequestHeaders().getFirst("If-None-Match");
            synchronized (log) { log.add(name + " " + inm + " " + x.getRequestHeaders().getFirst("If-Modified-Since")); }
            Object[] p = pages.getOrDefault(name, new Object[]{404, new byte[0]});
            byte[] body = (byte[]) p[1];
            // Any request carrying the ETag "v1" gets a 304 whatever the page, which is how the
            // re-check in the first test is answered.
            if ("\"v1\"".equals(inm)) { x.sendResponseHeaders(304, -1); x.close(); return; }
            x.getResponseHeaders().add("ETag", "\"v1\"");
            x.getResponseHeaders().add("Last-Modified", LM);
            // -1 sends no body, because sendResponseHeaders reads a length of 0 as chunked.
            x.sendResponseHeaders((Integer) p[0], body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    int requests() { synchronized (log) { return log.size(); } }

    /**
     * Waits up to 200 × 50 ms = 10 s for n requests, then 300 ms more so that saving can finish
     * after the last response.
     */
    void await(int n) throws Exception {
        for (int i = 0; i < 200 && requests() < n; i++) Thread.sleep(50);
        assertTrue("requests: " + log, requests() >= n);
        Thread.sleep(300);
    }

    /**
     * The launch fetches and stores index.html along with its ETag and Last-Modified. The forced
     * update sends both validators back, and the 304 keeps the stored bytes even though the server
     * now holds another page.
     */
    @Test public void launchSavesTheSitePageThenA304KeepsIt() throws Exception {
        byte[] big = page(25000, "</html>\n");
        pages.put("index.html", new Object[]{200, big});
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(1);
        assertEquals("\"v1\"", WebStore.prefs(app).getString("et_index.html", null));
        assertEquals(LM, WebStore.prefs(app).getString("lm_index.html", null));
        WebResourceResponse r = ShellTest.client(a).shouldInterceptRequest(a.web, Req.get(MainActivity.HOME));
        assertArrayEquals(big, r.getData().readAllBytes());

        pages.put("index.html", new Object[]{200, page(26000, "</html>")});
        ShellTest.bridge(a).setAutoUpdate(true);
        await(2);
        assertEquals("index.html \"v1\" " + LM, log.get(1));
        assertArrayEquals(big, ShellTest.bytes(WebStore.open(app, "index.html")));
    }

    /**
     * From the cases: 20000 bytes is refused and 20001 is kept; a page whose last 400 bytes are
     * spaces after </html> is refused; a 500 or a 404 saves nothing.
     */
    @Test public void onlyLargeCompletePagesAreSaved() throws Exception {
        pages.put("small.html", new Object[]{200, page(20000, "</html>")});
        pages.put("cut.html", new Object[]{200, page(25000, "</html>" + " ".repeat(400))});
        pages.put("err.html", new Object[]{500, page(25000, "</html>")});
        pages.put("ok.html", new Object[]{200, page(20001, "</html>")});
        WebStore.update(app, new String[]{"small.html", "cut.html", "err.html", "gone.html", "ok.html"});
        await(5);
        assertEquals(Arrays.asList("ok.html"), Arrays.asList(WebStore.dir(app).list()));
        // no validators are sent without a stored copy
        assertEquals("small.html null null", log.get(0));
    }

    /**
     * Once auto-update is off, neither a new launch nor a direct update() call sends anything.
     * Only the first launch's request remains, and the 500 ms pause gives any stray request time
     * to show.
     */
    @Test public void turningAutoUpdateOffStopsUpdates() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(1);
        MainActivity.Bridge b = ShellTest.bridge(a);
        b.setAutoUpdate(false);
        assertFalse(b.autoUpdate());
        Robolectric.buildActivity(MainActivity.class).setup();
        WebStore.update(app, MainActivity.WEB);
        Thread.sleep(500);
        assertEquals(1, requests());
    }

    /**
     * checkApk keeps everything while the stored "apk" matches, here 1. With a stored 0 it deletes
     * the pages and both validators, leaves auto off, and stores 1.
     */
    @Test public void newAppVersionDropsStoredPagesAndValidators() throws Exception {
        ShellTest.write(new File(WebStore.dir(app), "index.html"), page(25000, "</html>"));
        WebStore.prefs(app).edit().putString("et_index.html", "\"v1\"").putString("lm_index.html", LM)
                .putBoolean("auto", false).putInt("apk", 1).apply();
        WebStore.checkApk(app);
        assertTrue(new File(WebStore.dir(app), "index.html").exists());
        WebStore.prefs(app).edit().putInt("apk", 0).apply();
        WebStore.checkApk(app);
        assertFalse(new File(WebStore.dir(app), "index.html").exists());
        assertNull(WebStore.prefs(app).getString("et_index.html", null));
        assertNull(WebStore.prefs(app).getString("lm_index.html", null));
        assertFalse(WebStore.enabled(app));
        assertEquals(1, WebStore.prefs(app).getInt("apk", -1));
    }
}
