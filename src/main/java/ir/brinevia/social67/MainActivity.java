/*
 * Runs the whole app inside one WebView that loads HOME and answers some requests from local
 * copies: stored pages from WebStore, fonts, icons and emoji from assets, and images from
 * ImgCache. If a main-frame load fails, it retries HOME once when a stored index.html exists, then
 * shows a local offline page. Chat and tab targets from launch intents wait in pendingChat and
 * pendingTab until the page collects them through the Bridge, which is exposed to scripts as
 * Android. Window insets and the page's dark class control the system bar colors and the --navb
 * CSS variable.
 */
package ir.brinevia.social67;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends Activity {
    /**
     * Loaded at startup, by Bridge.retry, and once after a main-frame error on the home host.
     */
    static final String HOME = "https://67.social.example/";
    static MainActivity inst;
    /**
     * These file names are the only ones shouldInterceptRequest serves from WebStore, and the list
     * WebStore.update refreshes.
     */
    static String[] WEB = {"index.html"};
    /**
     * Set in onResume and cleared in onStop; volatile so other threads see the latest value.
     */
    static volatile boolean visible = false;
    /**
     * Chat id the page reported through chatOpen, or empty when none is open.
     */
    static volatile String openChat = "";
    /**
     * navDp is the navigation bar height in dp last sent to the page; it is 0 while the keyboard
     * is open.
     */
    FrameLayout root; WebView web; int navDp = 0;
    boolean offline = false;
    /**
     * Limits the fallback to HOME to one attempt until an http page finishes loading again.
     */
    boolean triedHome = false;
    /**
     * Caches the emojiBuild result; null until its first call.
     */
    Boolean emoji = null;
    String pendingChat = null;
    String pendingTab = null;

    /**
     * Returns true when the emoji asset folder has at least one entry; a lookup error counts as
     * false. The result is computed once, and true suppresses WebStore.update.
     */
    boolean emojiBuild() {
        if (emoji == null) {
            try { String[] l = getAssets().list("emoji"); emoji = l != null && l.length > 0; }
            catch (Exception e) { emoji = false; }
        }
        return emoji;
    }

    /**
     * Matches the exact host or any subdomain: "a.x.com" matches "x.com", but "ax.com" does not
     * because of the required dot. h must be non-null.
     */
    private static boolean hostIs(String h, String d) {
        return h.equals(d) || h.endsWith("." + d);
    }

    /**
     * Opens the stored index.html only to test that it exists, then closes it at once.
     */
    boolean hasBundled() {
        java.io.InputStream s = WebStore.open(this, "index.html");
        if (s == null) return false;
        try { s.close(); } catch (Exception e) {}
        return true;
    }

    @Override @SuppressWarnings("deprecation")
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        inst = this;
        // Read before the page loads, so the page can collect them later through takeChat and
        // takeTab.
        pendingChat = chatFrom(getIntent());
        pendingTab = tabFrom(getIntent());
        PushService.ensureChannel(this);
        askNotifPermission();
        initPush();

        web = new WebView(this);
        root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Must follow creation of root, because edgeToEdge puts its inset listener on root.
        edgeToEdge();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setTextZoom(100);
        s.setAllowFileAccess(false);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Returning false keeps the site's own domain and the Cloudflare challenge host inside
            // the WebView. Any other link goes to an external app, and the navigation is cancelled
            // even if no app can open it.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Hosts such as null from a mailto link become "", so hostIs cannot throw and the
                // link goes external.
                String h = u.getHost() == null ? "" : u.getHost();
                if (hostIs(h, "social.example") || hostIs(h, "challenges.cloudflare.com")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                String h = u.getHost(), path = u.getPath();
                // serve stored copies of the site pages, fonts, icons and emoji instead of fetching them
                if ("67.social.example".equals(h) && "GET".equals(r.getMethod())) {
                    String file = "index.html";
                    // "/" or an empty path maps to index.html, and "/a.html" maps to "a.html". A
                    // name not in WEB falls through to the later checks.
                    if (path != null && !path.equals("/") && !path.equals("")) file = path.substring(1);
                    for (String k : WEB) if (k.equals(file)) {
                        java.io.InputStream in = WebStore.open(MainActivity.this, file);
                        if (in != null) {
                            java.util.Map<String,String> hd = new java.util.HashMap<>();
                            hd.put("Cache-Control", "no-store");
                            // no-store keeps the WebView from caching the page, so each load comes
                            // back here for the stored copy.
                            return new WebResourceResponse("text/html", "utf-8", 200, "OK", hd, in);
                        }
                    }
                }
                if ("67.social.example".equals(h) && path != null) {
                    String af = null, mt = null;
                    // Fonts map straight to asset paths, and icons get a "site" prefix:
                    // "/icon-192.png" becomes "site/icon-192.png".
                    if (path.matches("/fonts/Vazirmatn-(Regular|Bold|Medium|Black)\\.woff2")) { af = path.substring(1); mt = "font/woff2"; }
                    else if (path.matches("/(favicon-32|icon-192|apple-touch-icon)\\.png")) { af = "site" + path; mt = "image/png"; }
                    // If the asset is missing, open throws and the request goes to the network.
                    if (af != null) try {
                        java.util.Map<String,String> hd = new java.util.HashMap<>();
                        hd.put("Cache-Control", "max-age=31536000"); hd.put("Access-Control-Allow-Origin", "*");
                        return new WebResourceResponse(mt, null, 200, "OK", hd, getAssets().open(af));
                    } catch (Exception e) {}
                }
                // Accepts any subdomain of the site, with names of 2 to 80 lowercase hex digits or
                // underscores. The asset path is the URL path without its leading slash.
                if (h != null && hostIs(h, "social.example") && path != null && path.matches("/emoji/[0-9a-f_]{2,80}\\.webp")) try {
                    java.util.Map<String,String> hd = new java.util.HashMap<>();
                    hd.put("Cache-Control", "max-age=31536000"); hd.put("Access-Control-Allow-Origin", "*");
                    return new WebResourceResponse("image/webp", null, 200, "OK", hd,
                            getAssets().open(path.substring(1)));
                } catch (Exception e) {}
                if (ImgCache.want(r)) {
                    WebResourceResponse cr = ImgCache.get(MainActivity.this, r);
                    if (cr != null) return cr;
                }
                // null makes the WebView fetch the resource normally.
                return null;
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Errors on sub-resources are ignored; only failed page loads lead to a fallback.
                if (!r.isForMainFrame()) return;
                Uri u = r.getUrl();
                // The first failure retries HOME, which the interceptor can answer from the stored
                // index.html. A second failure reaches the offline page.
                if (!triedHome && u != null && "67.social.example".equals(u.getHost()) && hasBundled()) {
                    triedHome = true; v.loadUrl(HOME); return;
                }
                offline = true;
                v.loadUrl("file:///android_asset/offline.html");
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Only http(s) pages clear the offline state, so finishing the local offline page
                // keeps offline true.
                if (url != null && url.startsWith("http")) {
                    offline = false; triedHome = false;
                    CookieManager.getInstance().flush();
                }
                // A new document loses --navb, so it is set again after every load.
                // evaluateJavascript delivers a JSON result, so a dark body gives the string
                // "true".
                pushNav();
                v.evaluateJavascript("document.body&&document.body.classList.contains('dark')",
                    new ValueCallback<String>() { public void onReceiveValue(String s) { setBars("true".equals(s)); } });
            }
        });
        // Deletes cached files named with the adm_ prefix in the data folder; failures are
        // ignored.
        WebStore.checkApk(this); ImgCache.trim(this);
        try { java.io.File[] fs = new java.io.File(getCacheDir(), "data").listFiles();
            if (fs != null) for (java.io.File f : fs) if (f.getName().startsWith("adm_")) f.delete(); }
        catch (Exception e) {}
        // A restored state brings back the WebView history instead of reloading HOME.
        if (b != null) web.restoreState(b); else web.loadUrl(HOME);
        if (!emojiBuild()) WebStore.update(this, WEB);
    }

    void setBars(final boolean dark) {
        Window w = getWindow();
        // Status bar color follows the theme, and the navigation bar stays transparent.
        w.setStatusBarColor(dark ? 0xff090909 : 0xffffffff);
        w.setNavigationBarColor(Color.TRANSPARENT);

        View d = w.getDecorView();
        int f = d.getSystemUiVisibility();
        // Re-adds the same layout flags edgeToEdge sets, because setSystemUiVisibility replaces
        // the whole flag set.
        f |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        f = dark ? (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                 : (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // The dark-icon flag for the navigation bar is applied only on API 26 and above.
            if (Build.VERSION.SDK_INT >= 26)
            f = dark ? (f & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                     : (f | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        d.setSystemUiVisibility(f);
    }

    @Override @SuppressWarnings("deprecation")
    protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); web.saveState(b); }

    @Override @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();
        visible = true;
        // Clears post notifications and those of the open chat, then asks the page to read the
        // push token again.
        PushService.clearPosts(this);
        if (!openChat.isEmpty()) PushService.clear(this, openChat);
        if (web != null) web.evaluateJavascript("window.onPushToken&&onPushToken()", null);
    }
    @Override protected void onStop() { super.onStop(); visible = false; }
    /**
     * Clears inst only if a newer instance has not already replaced it.
     */
    @Override protected void onDestroy() { if (inst == this) inst = null; super.onDestroy(); }
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i); setIntent(i);
        String t = tabFrom(i);
        // tabFrom and chatFrom allow only letters and digits, so the value fits inside the quoted
        // script string. pendingTab is also kept for takeTab in case the page has no handler.
        if (t != null && web != null) { pendingTab = t; web.evaluateJavascript("window.openTabPush&&openTabPush('" + t + "')", null); }
        String c = chatFrom(i);
        if (c != null && web != null) { pendingChat = c; web.evaluateJavascript("window.openChatPush&&openChatPush('" + c + "')", null); }
    }
    static String chatFrom(Intent i) {
        String c = i == null ? null : i.getStringExtra("chat");
        // "ab12" passes, but "ab-12" or a 17-character id gives null.
        return c != null && c.matches("[A-Za-z0-9]{1,16}") ? c : null;
    }
    static String tabFrom(Intent i) {
        String t = i == null ? null : i.getStringExtra("tab");
        // Only "friends" or "all" are accepted; anything else gives null.
        return "friends".equals(t) || "all".equals(t) ? t : null;
    }

    void askNotifPermission() {
        // No runtime prompt exists below API 33. The counter in PushService prefs limits the
        // prompt to two launches in total.
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences p = PushService.prefs(this);
        if (p.getInt("asked", 0) >= 2) return;
        p.edit().putInt("asked", p.getInt("asked", 0) + 1).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 67);
    }

    void initPush() {
        // The token is saved under "token" for Bridge.pushToken. Throwable is caught so missing
        // Firebase setup does not stop startup.
        try { FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
            if (t.isSuccessful() && t.getResult() != null) {
                PushService.prefs(this).edit().putString("token", t.getResult()).apply();
                tokenReady(t.getResult());
            }
        }); } catch (Throwable e) {}
    }

    void tokenReady(final String t) {
        // evaluateJavascript must run on the UI thread.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript("window.onPushToken&&onPushToken()", null); });
    }

    @SuppressWarnings("deprecation")
    void backFallback() {
        // On the offline page or at the start of history, the activity's default back action runs.
        if (offline || !web.canGoBack()) super.onBackPressed(); else web.goBack();
    }

    @Override @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (!offline && web != null) {
            web.evaluateJavascript(
                 "(function(){try{return window.s67HwBack?String(window.s67HwBack()):'0'}catch(e){return '0'}})()",
                     new ValueCallback<String>() { public void onReceiveValue(String s) {
                         // The page's s67HwBack returns 1 when it handled back itself. The JSON
                         // result "\"1\"" contains 1, while errors or a missing function give 0
                         // and fall back.
                         if (s == null || !s.contains("1")) backFallback();
                     } });
        } else super.onBackPressed();
    }
    void edgeToEdge() {
        Window w = getWindow();
        w.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 29) w.setNavigationBarContrastEnforced(false);
        View dec = w.getDecorView();
        dec.setSystemUiVisibility(dec.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        root.setOnApplyWindowInsetsListener((v, in) -> {
                int top = in.getSystemWindowInsetTop();
                int bot = in.getSystemWindowInsetBottom();
                // Measures the navigation bar height separately from the full bottom inset, which
                // also includes the keyboard.
                int stable = Build.VERSION.SDK_INT >= 30
                    ? in.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : in.getStableInsetBottom();
                // a bottom inset well above the navigation bar means the keyboard is open
                int pad = bot > stable + 40 ? bot : 0;

                // With no bottom inset, --navb becomes 0.
                if (bot == 0) stable = 0;
                // Top padding clears the status bar; bottom padding is used only for the keyboard,
                // and the page adds nav-bar space through --navb.
                v.setPadding(0, top, 0, pad);
                float d = getResources().getDisplayMetrics().density;
                int np = pad > 0 ? 0 : Math.round(stable / d);
                if (np != navDp) { navDp = np; pushNav(); }
                // Consumed so child views do not apply the same insets again.
                return in.consumeSystemWindowInsets();
            });
    }

    void pushNav() {
        if (web != null) web.evaluateJavascript(
            "document.documentElement.style.setProperty('--navb','" + navDp + "px')", null);
    }

    /**
     * These methods are called from page scripts off the UI thread, so WebView and window work
     * goes through runOnUiThread.
     */
    class Bridge {
        @JavascriptInterface public int navb() { return navDp; }
        @JavascriptInterface public void retry() {
            runOnUiThread(() -> web.loadUrl(HOME));
        }
        @JavascriptInterface public void theme(final boolean dark) {
            runOnUiThread(() -> setBars(dark));
        }
        @JavascriptInterface public String pushToken() { return PushService.prefs(MainActivity.this).getString("token", ""); }

        /**
         * A non-empty id also clears that chat's notifications.
         */
        @JavascriptInterface public void chatOpen(String id) { openChat = id == null ? "" : id; if (!openChat.isEmpty()) PushService.clear(MainActivity.this, openChat); }
        /**
         * Returns the pending chat once and then forgets it; "" means none. takeTab works the same
         * way.
         */
        @JavascriptInterface public String takeChat() { String c = pendingChat; pendingChat = null; return c == null ? "" : c; }
        @JavascriptInterface public String takeTab() { String t = pendingTab; pendingTab = null; return t == null ? "" : t; }
        /**
         * Key-value storage for the page, held in WebStore; null keys return "" or are ignored.
         */
        @JavascriptInterface public String cGet(String k) { return k == null ? "" : WebStore.get(MainActivity.this, k); }
        @JavascriptInterface public void cPut(String k, String v) { if (k != null) WebStore.put(MainActivity.this, k, v); }
        @JavascriptInterface public void cClear() { WebStore.clear(MainActivity.this); }
        @JavascriptInterface public void cDel(String k) { if (k != null) WebStore.del(MainActivity.this, k); }
        @JavascriptInterface public boolean autoUpdate() { return WebStore.enabled(MainActivity.this); }
        @JavascriptInterface public void setAutoUpdate(boolean on) {
            WebStore.setEnabled(MainActivity.this, on);
            // Turning the option on starts an update at once unless emoji assets are bundled.
            if (on && !emojiBuild()) WebStore.update(MainActivity.this, WEB);
        }

        @JavascriptInterface public int pushPrefs() { return PushService.channelPrefs(MainActivity.this); }
    }
}
