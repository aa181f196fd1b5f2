/*
 * Serves WebView subresource requests for media from a disk cache in the app's cache directory.
 * Each entry is keyed by a SHA-1 hex of the full URL and has a sibling .m file holding content
 * type, ETag and Last-Modified on three lines. want() filters requests, and get() then returns a
 * cached file while it is younger than FRESH_MS, or fetches with HttpURLConnection using
 * conditional headers and the WebView's cookies, falling back to the cached copy on offline,
 * non-200, oversize or failing fetches. A null result leaves loading to the WebView. trim()
 * deletes entries by file modification time on its own thread, and get() resets that time on each
 * revalidation.
 */
package ir.brinevia.social67;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/** کش تصاویر/رسانه برای وب‌ویو.
 *  - تا FRESH_MS مستقیم از دیسک؛ بعد از آن با ETag/Last-Modified از شبکه اعتبارسنجی (304 = همان فایل).
 *  - آفلاین یا هنگام خطای شبکه، اگر کش داشته باشد همان را سرو می‌کند.
 *  - LRU حدودی با سقف حجم. بزرگ‌تر از MAX_FILE کش نمی‌شود. فقط GET روی دامنهٔ خودی، غیر از /admin/. */
public class ImgCache {
    /**
     * File modification time acts as the last-validated time: get() resets it after a 304 or an
     * identical download, so freshness counts from the last check rather than from the first
     * download.
     */
    static final long FRESH_MS = 600000L; // مدت تازگی بدون درخواست شبکه (۱۰ دقیقه)
    static final long MAX_TOTAL = 100L * 1024 * 1024; // سقف حجم کل کش
    /**
     * 80% of 100 MiB, that is 83886080 bytes.
     */
    static final long TRIM_TO = (long)(MAX_TOTAL * 0.8); // پس از پاکسازی تا این حجم
    /**
     * Enforced while reading the response body in get(), so a download past 10485760 bytes is
     * abandoned midway and not cached.
     */
    static final int MAX_FILE = 10 * 1024 * 1024; // از این بزرگ‌تر کش نمی‌شود

    /** پوشهٔ کش. کنار هر فایل، یک فایل ‎.m‎ با متادیتا: type \n etag \n lastmod */
    static File dir(Context c) { return new File(c.getCacheDir(), "img"); }

    /** آیا درخواست کاندید کش است: عکس/ویدئو/صوت، از روی پسوند مسیر یا هدر Accept. */
    static boolean want(WebResourceRequest req) {
        if (req == null || !"GET".equals(req.getMethod())) return false;
        if (req.isForMainFrame()) return false; // ناوبری اصلی را هرگز کش نکن
        String host = req.getUrl().getHost(), path = req.getUrl().getPath();
        if (host == null || path == null) return false;
        // Host must be the exact domain or a subdomain; the leading dot in the suffix test keeps
        // hosts that merely end in the same letters out.
        if (!(host.equals("social.example") || host.endsWith(".social.example"))) return false;
        if (path.startsWith("/admin/")) return false;
        String l = path.toLowerCase();
        // Tested on the lowercased path only, so query strings do not affect it; /u/A.JPG matches,
        // while /u/a.jpg.html does not.
        if (l.matches(".*\\.(png|jpe?g|webp|gif|svg|avif|ico|bmp|mp4|webm|mp3|ogg)$")) return true;
        // بدون پسوند شناخته‌شده: از روی هدر Accept
        Map<String,String> h = req.getRequestHeaders();
        String acc = h == null ? null : h.get("Accept");
        return acc != null && (acc.startsWith("image/") || acc.startsWith("video/") || acc.startsWith("audio/"));
    }

    /** شبکه در دسترس است؟ در صورت خطا true. */
    static boolean online(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            // A missing connectivity service or no active network counts as offline; only an
            // exception reports online, so get() still tries the network.
            return ni != null && ni.isConnected();
        } catch (Exception e) { return true; }
    }

    static String key(String url) {
        try {
            // Hex of the 20-byte digest gives a fixed 40-character file name whatever the URL
            // contains; if hashing fails, the up-to-8-digit hex of String.hashCode is used
            // instead.
            byte[] d = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return Integer.toHexString(url.hashCode()); }
    }
    /** [type, etag, lastmod] از حداکثر ۴KiB اول فایل متادیتا. نبود فایل یا خطا → null. */
    static String[] meta(File f) {
        try {
            if (!f.exists()) return null;
            FileInputStream in = new FileInputStream(f);
            // A single read() may return fewer bytes than the buffer, and a -1 count for an empty
            // file is clamped to an empty string below.
            byte[] buf = new byte[(int) Math.min(4096, f.length())];
            int got = in.read(buf); in.close();
            // A limit of -1 keeps trailing empty fields, so "image/png\n\n" still splits into
            // three entries: "image/png", "" and "".
            return new String(buf, 0, Math.max(0, got), "UTF-8").split("\n", -1);
        } catch (Exception e) { return null; }
    }
    /** پاسخ 200 با no-cache و CORS؛ برای Origin دامنهٔ خودی credentials مجاز است. */
    static WebResourceResponse resp(WebResourceRequest req, String type, InputStream body) {
        Map<String, String> hdr = new HashMap<String, String>();
        hdr.put("Cache-Control", "no-cache");
        String org = req.getRequestHeaders() == null ? null : req.getRequestHeaders().get("Origin");
        // Only https origins on the own domain or its subdomains are echoed back with credentials
        // allowed, since browsers reject a wildcard origin combined with credentials; a request
        // without Origin gets *, and other origins get no CORS grant, as the body was fetched
        // with the user's cookies.
        if (org != null && org.matches("https://([a-z0-9-]+\\.)*social\\.example")) {
            hdr.put("Access-Control-Allow-Origin", org);
            hdr.put("Access-Control-Allow-Credentials", "true");
            hdr.put("Vary", "Origin");
        } else if (org == null) hdr.put("Access-Control-Allow-Origin", "*");
        // Splits a type like "image/svg+xml; charset=utf-8" into mime "image/svg+xml" and encoding
        // "utf-8"; a type without ';' leaves enc null.
        String mime = type == null || type.isEmpty() ? "application/octet-stream" : type, enc = null;
        int semi = mime.indexOf(';');
        if (semi > 0) {
            mime = mime.substring(0, semi).trim();
            int ci = type.toLowerCase().indexOf("charset=");
            if (ci > 0) enc = type.substring(ci + 8).trim();
        }
        return new WebResourceResponse(mime, enc, 200, "OK", hdr, body);
    }
    static WebResourceResponse fromFile(WebResourceRequest req, File f, String[] meta) {
        try {
            // Content type comes from the first metadata line; an exception opening the file
            // yields null, so the WebView loads the resource itself.
            return resp(req, meta != null && meta.length > 0 ? meta[0] : null, new FileInputStream(f));
        } catch (Exception e) { return null; }
    }

    /** null ⇒ درخواست به شبکهٔ خود وب‌ویو سپرده می‌شود (بدون کش). */
    static WebResourceResponse get(Context ctx, WebResourceRequest req) {
        String url = req.getUrl().toString();
        File d = dir(ctx);
        File f = new File(d, key(url)), meta = new File(d, key(url) + ".m");
        // cached requires both files, so a body without its .m file is treated as absent and
        // fetched in full.
        String[] m = f.exists() ? meta(meta) : null;
        boolean cached = f.exists() && m != null;
        // A file stamped 9 minutes ago is served straight from disk; at 10 minutes or later the
        // request goes on to revalidation.
        if (cached && System.currentTimeMillis() - f.lastModified() < FRESH_MS)
            return fromFile(req, f, m); // هنوز تازه: بدون شبکه
        // آفلاین: فقط کش
        if (!online(ctx)) return cached ? fromFile(req, f, m) : null;
        HttpURLConnection conn = null;
        try { // خطای شبکه/خواندن → کش یا null
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A connect or read timeout throws and ends in the catch below, which serves the
            // cached copy or null.
            conn.setConnectTimeout(8000); conn.setReadTimeout(20000);
            // Turning off the platform HTTP cache leaves the conditional headers below to decide
            // freshness.
            conn.setUseCaches(false); conn.setInstanceFollowRedirects(true);
            // هدرهای اصلی درخواست وب‌ویو را منتقل کن
            Map<String, String> rh = req.getRequestHeaders();
            if (rh != null) for (String k : new String[]{"User-Agent","Accept","Accept-Language","Referer"})
                if (rh.get(k) != null) conn.setRequestProperty(k, rh.get(k));
            // The WebView's cookies for this URL are attached so media behind a login is fetched
            // with the page's session.
            String ck = CookieManager.getInstance().getCookie(url); // سشن وب‌ویو
            if (ck != null) conn.setRequestProperty("Cookie", ck);
            // Each conditional header is sent only when its stored value is non-empty, so an entry
            // saved without ETag or Last-Modified gets a plain GET.
            if (cached && m.length > 1 && !m[1].isEmpty()) conn.setRequestProperty("If-None-Match", m[1]);
            if (cached && m.length > 2 && !m[2].isEmpty()) conn.setRequestProperty("If-Modified-Since", m[2]);
            int code = conn.getResponseCode();
            // A 304 without a cached copy falls to the next check and returns null.
            if (code == 304 && cached) { // تغییری نکرده: همان فایل کش
                f.setLastModified(System.currentTimeMillis());
                return fromFile(req, f, m);
            }
            if (code != 200) return cached ? fromFile(req, f, m) : null; // خطای سرور: نسخهٔ قدیمی بهتر از هیچ
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[16384]; int n;
            // The whole body is buffered in memory, so MAX_FILE also bounds memory per request;
            // exceeding it serves the cached copy or null.
            while ((n = is.read(buf)) > 0) { bo.write(buf, 0, n); if (bo.size() > MAX_FILE) { is.close(); return cached ? fromFile(req, f, m) : null; } }
            is.close();
            byte[] body = bo.toByteArray();
            String type = conn.getContentType();
            String etag = conn.getHeaderField("ETag"), lm = conn.getHeaderField("Last-Modified");
            try { // خطای نوشتن روی دیسک: بدون متادیتا، فقط پاسخ از حافظه
                // همان بایت‌ها؟ بازنویسی نکن، فقط زمان را به‌روز کن
                boolean unchanged = cached && f.length() == body.length && Arrays.equals(body, readAll(f));
                if (!unchanged) {
                    d.mkdirs();
                    File tmp = new File(d, key(url) + ".tmp");
                    FileOutputStream fos = new FileOutputStream(tmp); try { fos.write(body); } finally { fos.close(); }
                    // The body goes to a .tmp sibling first, so a failed write leaves the previous
                    // body file in place.
                    tmp.renameTo(f); // نوشتن در فایل موقت و سپس جابه‌جایی
                } else f.setLastModified(System.currentTimeMillis());
                try { // خطای نوشتن متادیتا نادیده گرفته می‌شود
                    String metaStr = (type == null ? "" : type) + "\n"
                        + (etag == null ? "" : etag) + "\n"
                        + (lm == null ? "" : lm);
                    // Metadata is rewritten even when the body was unchanged, storing this
                    // response's ETag and type.
                    FileOutputStream mf = new FileOutputStream(meta); try { mf.write(metaStr.getBytes("UTF-8")); } finally { mf.close(); }
                } catch (Exception ignored) {}
            } catch (Exception ignored) {}
            // Served from the in-memory bytes, so the response still goes out when the disk writes
            // above failed.
            return resp(req, type, new ByteArrayInputStream(body));
        } catch (Exception t) { return cached ? fromFile(req, f, m) : null; }
        finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Returns an empty array on any error, which makes the comparison in get() fail for a
     * non-empty body and leads to a rewrite.
     */
    static byte[] readAll(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n); in.close();
            return bo.toByteArray();
        } catch (Exception e) { return new byte[0]; }
    }

    /** LRU حدودی: اگر کل کش از MAX_TOTAL بیشتر شد، کهنه‌ترین‌ها تا TRIM_TO حذف؛ فایل ‎.m‎ هم‌راه فایل اصلی حذف می‌شود. */
    static void trim(final Context ctx) {
        // Each call starts a new thread and returns at once, keeping the listing and deletes off
        // the caller's thread.
        new Thread(new Runnable() { public void run() {
            try {
                File[] fs = dir(ctx).listFiles(); if (fs == null) return;
                // The total covers every file in the directory, .m files included.
                long tot = 0; for (File fx : fs) tot += fx.length();
                if (tot <= MAX_TOTAL) return;
                // Sorted oldest modification time first, so entries revalidated most recently are
                // deleted last.
                Arrays.sort(fs, new Comparator<File>() {
                    public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); } });
                for (File fx : fs) {
                    if (tot <= TRIM_TO) break;
                    // Metadata files are removed together with their body below; a missing .m has
                    // length 0 and leaves the total unchanged.
                    if (fx.getName().endsWith(".m")) continue; // متادیتا همراه فایل اصلی‌اش حذف می‌شود
                    tot -= fx.length(); fx.delete();
                    File meta = new File(fx.getPath() + ".m");
                    tot -= meta.length(); meta.delete();
                }
            } catch (Exception e) {}
        }}).start();
    }
}
