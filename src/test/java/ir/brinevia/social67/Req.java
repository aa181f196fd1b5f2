/* A WebResourceRequest as the WebView hands one to the app's WebViewClient. */
package ir.brinevia.social67;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Redirect and gesture are always false; only the URL, method, main-frame flag and headers vary.
 */
class Req implements WebResourceRequest {
    /**
     * The headers map is returned as is, so header() calls made after the request is built still
     * reach the code under test, as ownOriginsGetCredentials relies on.
     */
    final Uri url; final String method; final boolean main; final Map<String, String> headers = new HashMap<>();

    Req(String url, String method, boolean main) { this.url = Uri.parse(url); this.method = method; this.main = main; }
    /**
     * A main-frame GET, the shape of a page navigation.
     */
    static Req get(String url) { return new Req(url, "GET", true); }
    /**
     * Returns this so that calls can chain.
     */
    Req header(String k, String v) { headers.put(k, v); return this; }

    public Uri getUrl() { return url; }
    public boolean isForMainFrame() { return main; }
    public boolean isRedirect() { return false; }
    public boolean hasGesture() { return false; }
    public String getMethod() { return method; }
    public Map<String, String> getRequestHeaders() { return headers; }
}
