/*
 * The start: Robolectric stands in for Android and starts the real MainActivity (onCreate through
 * onResume), then prints the URL its WebView loaded, the page the app serves for it and the
 * notification channel. With a server at WebStore.SITE it waits for the background update, prints
 * the stored page and asks for one more update; with -Dimg=URL it asks twice for that medium as
 * the WebView would. Run: see README.md.
 */
package ir.brinevia.social67;

import android.app.NotificationManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = ShellTest.client(a);
        String url = shadowOf(a.web).getLastLoadedUrl();
        System.out.println("WebView loaded: " + url);
        for (int i = 0; i < 50 && !new File(WebStore.dir(a), "index.html").exists(); i++) Thread.sleep(100);
        Thread.sleep(200);
        System.out.println("stored pages from " + WebStore.SITE + ": " + Arrays.toString(WebStore.dir(a).list())
                + " " + WebStore.prefs(a).getAll());
        WebResourceResponse r = client.shouldInterceptRequest(a.web, Req.get(url));
        System.out.println("served: " + r.getStatusCode() + " " + r.getMimeType() + " " + r.getResponseHeaders());
        System.out.println(new String(r.getData().readAllBytes(), "UTF-8"));
        ShellTest.bridge(a).setAutoUpdate(true);
        String img = System.getProperty("img");
        for (int i = 0; img != null && i < 2; i++) {
            r = client.shouldInterceptRequest(a.web, new Req(img, "GET", false));
            System.out.println("medium: " + (r == null ? "not cached" : r.getMimeType() + " "
                    + r.getData().readAllBytes().length + " bytes") + ", cache/img " + Arrays.toString(ImgCache.dir(a).list()));
        }
        Thread.sleep(1000);
        System.out.println("channel: " + a.getSystemService(NotificationManager.class).getNotificationChannel("chat"));
    }
}
