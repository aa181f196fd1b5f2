/* MainActivity's jobs as Robolectric starts it: launch, serving, links, fallback, bridge, bars. */
package ir.brinevia.social67;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The static helpers here are shared with the other test classes to reach the activity's
 * WebViewClient, its bridge and files.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    Application app;

    /**
     * The static chat state on MainActivity persists between tests, so it is cleared before each
     * one.
     */
    @Before public void reset() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.visible = false; MainActivity.openChat = "";
    }

    /**
     * setup() runs the activity through create, start and resume.
     */
    MainActivity launch(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }
    MainActivity launch() { return launch(new Intent(app, MainActivity.class)); }
    static ShadowWebView web(MainActivity a) { return shadowOf(a.web); }
    static WebViewClient client(MainActivity a) { return web(a).getWebViewClient(); }
    /**
     * The bridge is the object registered under the JavaScript name "Android"; the cast fails if
     * another type is registered there.
     */
    static MainActivity.Bridge bridge(MainActivity a) { return (MainActivity.Bridge) web(a).getJavascriptInterface("Android"); }
    static byte[] bytes(InputStream in) throws Exception { try (InputStream s = in) { return s.readAllBytes(); } }
    byte[] asset(String name) throws Exception { return bytes(app.getAssets().open(name)); }

    /**
     * Parent directories are created first, and an existing file is overwritten.
     */
    static void write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
    }

    /**
     * Launching loads HOME and registers the bridge. Under cache/data it deletes the adm_ file and
     * keeps the k_ file. It also records 1 as "apk" in WebStore's prefs.
     */
    @Test public void launchLoadsHomeWithBridgeAndClearsAdminData() throws Exception {
        File adm = new File(app.getCacheDir(), "data/adm_x"), keep = new File(app.getCacheDir(), "data/k_x");
        write(adm, new byte[1]); write(keep, new byte[1]);
        MainActivity a = launch();
        assertEquals(MainActivity.HOME, web(a).getLastLoadedUrl());
        assertNotNull(bridge(a));
        assertFalse(adm.exists());
        assertTrue(keep.exists());
        assertEquals(1, WebStore.prefs(a).getInt("apk", -1));
    }

    /**
     * The copy in cache/web/index.html is served only when it is longer than 20000 bytes: a copy
     * of 20001 bytes wins, while one of exactly 20000 falls back to the bundled asset. Both HOME
     * and /index.html map to it. Other pages and POST return null, so the WebView fetches them
     * itself.
     */
    @Test public void homeIsServedFromStoredCopyOnlyAboveTheFloor() throws Exception {
        MainActivity a = launch();
        WebResourceResponse r = client(a).shouldInterceptRequest(a.web, Req.get(MainActivity.HOME));
        assertEquals("text/html", r.getMimeType());
        // no-store keeps the WebView from caching the page, so each load comes back through this
        // interception.
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(asset("web/index.html"), bytes(r.getData()));

        File f = new File(app.getCacheDir(), "web/index.html");
        byte[] big = new byte[20001]; Arrays.fill(big, (byte) 'a');
        write(f, big);
        r = client(a).shouldInterceptRequest(a.web, Req.get("https://67.social.example/index.html"));
        assertArrayEquals(big, bytes(r.getData()));
        write(f, Arrays.copyOf(big, 20000));
        r = client(a).shouldInterceptRequest(a.web, Req.get(MainActivity.HOME));
        assertArrayEquals(asset("web/index.html"), bytes(r.getData()));

        assertNull(client(a).shouldInterceptRequest(a.web, Req.get("https://67.social.example/other.html")));
        assertNull(client(a).shouldInterceptRequest(a.web, new Req(MainActivity.HOME, "POST", true)));
    }

    /**
     * Font paths map to assets/fonts and the icon to assets/site. The max-age of 31536000 s is 365
     * days. A font that is not bundled returns null.
     */
    @Test public void fontsAndIconsComeFromAssetsWithLongCaching() throws Exception {
        MainActivity a = launch();
        WebResourceResponse r = client(a).shouldInterceptRequest(a.web,
                new Req("https://67.social.example/fonts/Vazirmatn-Bold.woff2", "GET", false));
        assertEquals("font/woff2", r.getMimeType());
        assertEquals("max-age=31536000", r.getResponseHeaders().get("Cache-Control"));
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertArrayEquals(asset("fonts/Vazirmatn-Bold.woff2"), bytes(r.getData()));
        r = client(a).shouldInterceptRequest(a.web, new Req("https://67.social.example/icon-192.png", "GET", false));
        assertEquals("image/png", r.getMimeType());
        assertArrayEquals(asset("site/icon-192.png"), bytes(r.getData()));
        assertNull(client(a).shouldInterceptRequest(a.web,
                new Req("https://67.social.example/fonts/Vazirmatn-Light.woff2", "GET", false)));
    }

    /**
     * Site subdomains and the Cloudflare challenge host stay in the WebView, which returns false
     * and starts nothing. Any other host or scheme becomes an ACTION_VIEW intent and returns true.
     */
    @Test public void siteLinksStayAndOthersOpenOutside() {
        MainActivity a = launch();
        // Clearing first means getNextStartedActivity sees only the intents started by these
        // calls.
        shadowOf(a).clearNextStartedActivities();
        assertFalse(client(a).shouldOverrideUrlLoading(a.web, Req.get("https://m.social.example/u/1")));
        assertFalse(client(a).shouldOverrideUrlLoading(a.web, Req.get("https://challenges.cloudflare.com/x")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client(a).shouldOverrideUrlLoading(a.web, Req.get("https://evilsocial.example/")));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://evilsocial.example/", i.getDataString());
        assertTrue(client(a).shouldOverrideUrlLoading(a.web, Req.get("mailto:a@b.example")));
        assertEquals("mailto:a@b.example", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /**
     * A subresource error changes nothing. A main-frame error reloads HOME once, and a second
     * failure loads the offline asset. retry() loads HOME again, and a finished http page clears
     * offline and allows another retry.
     */
    @Test public void failedLoadRetriesHomeOnceThenShowsOfflinePage() {
        MainActivity a = launch();
        // Loading about:blank first means an unchanged URL proves the error loaded nothing.
        a.web.loadUrl("about:blank");
        client(a).onReceivedError(a.web, new Req("https://67.social.example/x.png", "GET", false), null);
        assertEquals("about:blank", web(a).getLastLoadedUrl());
        client(a).onReceivedError(a.web, Req.get("https://67.social.example/u/1"), null);
        assertEquals(MainActivity.HOME, web(a).getLastLoadedUrl());
        client(a).onReceivedError(a.web, Req.get(MainActivity.HOME), null);
        assertEquals("file:///android_asset/offline.html", web(a).getLastLoadedUrl());
        assertTrue(a.offline);
        bridge(a).retry();
        assertEquals(MainActivity.HOME, web(a).getLastLoadedUrl());
        // a finished http page allows one more retry of HOME
        client(a).onPageFinished(a.web, MainActivity.HOME);
        assertFalse(a.offline);
        client(a).onReceivedError(a.web, Req.get("https://67.social.example/u/2"), null);
        assertEquals(MainActivity.HOME, web(a).getLastLoadedUrl());
    }

    /**
     * Missing keys and a null key both read as "". A value of 3,000,001 characters is refused, and
     * the earlier "1" stays.
     */
    @Test public void pageStorageKeepsValuesUpToTheBound() {
        MainActivity.Bridge b = bridge(launch());
        b.cPut("https://67.social.example/a", "1"); b.cPut("k", "2");
        assertEquals("1", b.cGet("https://67.social.example/a"));
        b.cDel("k");
        assertEquals("", b.cGet("k"));
        char[] big = new char[3000001]; Arrays.fill(big, 'x');
        b.cPut("https://67.social.example/a", new String(big));
        assertEquals("1", b.cGet("https://67.social.example/a"));
        b.cClear();
        assertEquals("", b.cGet("https://67.social.example/a"));
        assertEquals("", b.cGet(null));
    }

    @Test public void newTokenIsSavedAndHandedToThePage() {
        MainActivity a = launch();
        a.pushNav();
        Robolectric.setupService(PushService.class).onNewToken("tok1");
        // The page is told of the token through a task posted to the main looper, so the looper
        // must be idled before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("tok1", bridge(a).pushToken());
        assertEquals("window.onPushToken&&onPushToken()", web(a).getLastEvaluatedJavascript());
    }

    @Test public void chatAndTabTargetsReachThePageOnce() {
        // Each target is handed out once, and a second take gives "". Invalid values, a chat with
        // a hyphen or the tab "news", are dropped at launch.
        MainActivity a = launch(new Intent(app, MainActivity.class).putExtra("chat", "ab12").putExtra("tab", "friends"));
        assertEquals("ab12", bridge(a).takeChat());
        assertEquals("", bridge(a).takeChat());
        assertEquals("friends", bridge(a).takeTab());
        assertEquals("", bridge(a).takeTab());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("chat", "ab-12").putExtra("tab", "news")).setup();
        assertEquals("", bridge(c.get()).takeChat());
        assertEquals("", bridge(c.get()).takeTab());
        // When an intent arrives while the activity runs, the page's open function is called
        // directly. The chat also stays available through takeChat.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("tab", "all"));
        assertEquals("window.openTabPush&&openTabPush('all')", web(c.get()).getLastEvaluatedJavascript());
        c.newIntent(new Intent(app, MainActivity.class).putExtra("chat", "Zed9"));
        assertEquals("window.openChatPush&&openChatPush('Zed9')", web(c.get()).getLastEvaluatedJavascript());
        assertEquals("Zed9", bridge(c.get()).takeChat());
        // A 17-character chat fails the check and gives null.
        assertNull(MainActivity.chatFrom(new Intent().putExtra("chat", "a234567890123456x")));
    }

    /**
     * The first two launches ask with request code 67, and the third asks nothing. The next test
     * shows that a granted permission leaves the "asked" count in PushService's prefs at 0.
     */
    @Test public void notificationPermissionIsAskedAtMostTwice() {
        for (int i = 0; i < 2; i++) {
            MainActivity a = launch();
            assertEquals(67, shadowOf(a).getLastRequestedPermission().requestCode);
            assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    shadowOf(a).getLastRequestedPermission().requestedPermissions);
        }
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test public void grantedPermissionIsNotAsked() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
        assertEquals(0, PushService.prefs(app).getInt("asked", 0));
    }

    /**
     * Back first asks the page through evaluateJavascript. "\"1\"" means the page handled it.
     * "\"0\"" falls through to WebView history if it can go back. A null answer with no history
     * finishes the activity.
     */
    @Test public void backAsksThePageThenHistoryThenDefault() {
        MainActivity a = launch();
        a.onBackPressed();
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertEquals(0, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        web(a).setCanGoBack(true);
        a.onBackPressed();
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        web(a).setCanGoBack(false);
        a.onBackPressed();
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(a.isFinishing());
    }

    /**
     * On the offline page, back skips both the page and the history and finishes directly.
     */
    @Test public void offlinePageBackUsesTheDefault() {
        MainActivity a = launch();
        a.offline = true;
        web(a).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(0, web(a).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test public void barsFollowThePageThemeAndInsets() {
        MainActivity a = launch();
        client(a).onPageFinished(a.web, MainActivity.HOME);
        // A "true" answer to the page-finished script selects the dark bar color; theme(false)
        // switches to white.
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0xff090909, a.getWindow().getStatusBarColor());
        bridge(a).theme(false);
        assertEquals(0xffffffff, a.getWindow().getStatusBarColor());

        float d = a.getResources().getDisplayMetrics().density;
        // The status bar inset becomes top padding. The navigation bar is not padded but reported
        // to the page in dp, as round(48 / density); at density 2 that is 24.
        a.root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        assertEquals(24, a.root.getPaddingTop());
        assertEquals(0, a.root.getPaddingBottom());
        assertEquals(Math.round(48 / d), bridge(a).navb());
        assertEquals("document.documentElement.style.setProperty('--navb','" + Math.round(48 / d) + "px')",
                web(a).getLastEvaluatedJavascript());
        // the keyboard: a system window bottom inset well above the navigation bar (a Builder's
        // system window insets leave out ime(), so an overlay type stands for it)
        a.root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.systemOverlays(), Insets.of(0, 0, 0, 300)).build());
        // A bottom inset well above the navigation bar is treated as the keyboard: it pads the
        // bottom by 300 and reports navb 0.
        assertEquals(300, a.root.getPaddingBottom());
        assertEquals(0, bridge(a).navb());
    }

    /**
     * Launching deletes the friends and all channels and creates chat with high importance.
     * pushPrefs is 1 only while that channel is not NONE and notifications are enabled.
     */
    @Test public void pushPrefsFollowChannelAndAppSettings() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("friends", "f", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel("all", "a", NotificationManager.IMPORTANCE_LOW));
        MainActivity a = launch();
        assertNull(nm.getNotificationChannel("friends"));
        assertNull(nm.getNotificationChannel("all"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("chat").getImportance());
        assertEquals(1, bridge(a).pushPrefs());
        nm.getNotificationChannel("chat").setImportance(NotificationManager.IMPORTANCE_NONE);
        assertEquals(0, bridge(a).pushPrefs());
        nm.getNotificationChannel("chat").setImportance(NotificationManager.IMPORTANCE_HIGH);
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals(0, bridge(a).pushPrefs());
    }
}
