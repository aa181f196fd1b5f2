/*
 * The start: Robolectric stands in for Android and starts the real MainActivity (onCreate through
 * onResume), then prints the URL its WebView loaded, the page the app serves for it and the
 * notification channel. Run: see README.md.
 */
package ir.brinevia.social67;

import android.app.NotificationManager;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(a.web).getLastLoadedUrl();
        System.out.println("WebView loaded: " + url);
        WebResourceResponse r = shadowOf(a.web).getWebViewClient()
                .shouldInterceptRequest(a.web, Req.get(url));
        System.out.println("served: " + r.getStatusCode() + " " + r.getMimeType() + " " + r.getResponseHeaders());
        System.out.println(new String(r.getData().readAllBytes(), "UTF-8"));
        System.out.println("channel: " + a.getSystemService(NotificationManager.class).getNotificationChannel("chat"));
    }
}
