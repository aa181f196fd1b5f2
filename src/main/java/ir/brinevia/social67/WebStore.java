/*
 * Serves the app's web pages either from a cached copy or from the APK assets, and refreshes that
 * cache in the background from SITE. open uses a page in cache/web only when it is larger than
 * 20000 bytes, and otherwise falls back to assets/web. update fetches each page with conditional
 * headers, writes an accepted body through a temporary file, and records its ETag and
 * Last-Modified under et_ and lm_ keys. checkApk clears the cached pages and those keys whenever
 * the app's version code changes. Separately, get, put, del and clear keep arbitrary string data
 * per URL in cache/data.
 */
package ir.brinevia.social67;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * صفحات وب برنامه، از خود سایت دانلود می‌شوند.
 *
 * همیشه نسخهٔ دیسک (یا آس‌ست) بی‌درنگ داده می‌شود. فقط در پس‌زمینه،
 * نسخهٔ تازهٔ سایت دانلود و اعتبارسنجی می‌شود و برای بارِ بعد آماده است؛
 * ETag/Last-Modified جلوی دانلود دوباره را می‌گیرد.
 *
 * صفحه‌های دست‌نخورده با ۳۰۴ بی‌بدنه می‌گذرند (دیسک همان است). اگر سایت
 * صفحه‌ای را تغییر داده باشد، ۲۰۰ می‌آید و روی دیسک ذخیره می‌شود. با هر
 * نسخهٔ جدیدِ برنامه صفحه‌ها دوباره از APK برمی‌گردند.
 */
public class WebStore {

    static final String SITE = System.getProperty("social67.site", "https://app.example/");

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("webstore", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        // Background updates default to on when the auto key has never been set.
        return prefs(c).getBoolean("auto", true);
    }

    static void setEnabled(Context c, boolean v) {
        prefs(c).edit().putBoolean("auto", v).apply();
    }

    static File dir(Context c) {
        return new File(c.getCacheDir(), "web");
    }

    /** فایل کشِ دیتای یک نشانی؛ نام از نشانی و هش آن ساخته می‌شود. */
    static File dataFile(Context c, String url) {
        String n = url.replaceAll("[^A-Za-z0-9_.-]", "_");
        if (n.length() > 80) n = n.substring(0, 80);
        return new File(new File(c.getCacheDir(), "data"),
                n + "_" + Integer.toHexString(url.hashCode()));
    }

    /** دیتای ذخیره‌شده — یا "". */
    static String get(Context c, String url) {
        try {
            File f = dataFile(c, url);
            // A missing file and a read error both return "", so callers cannot tell them apart
            // from stored empty data.
            if (!f.exists()) return "";
            InputStream in = new java.io.FileInputStream(f);
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** ذخیرهٔ دیتا — اتمیک. */
    static void put(Context c, String url, String data) {
        try {
            // Null data, or data over 3,000,000 chars, is not stored, and any existing file stays
            // as it was.
            if (data == null || data.length() > 3000000) return;
            File f = dataFile(c, url);
            f.getParentFile().mkdirs();
            // Writing to a .tmp sibling and then renaming it is meant to let get see either the
            // old file or the complete new one.
            File tmp = new File(f.getPath() + ".tmp");
            java.io.FileOutputStream out = new java.io.FileOutputStream(tmp);
            try {
                out.write(data.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            tmp.renameTo(f);
        } catch (Exception e) {}
    }

    /** حذفِ دیتای ذخیره‌شدهٔ یک نشانی. */
    static void del(Context c, String url) {
        try {
            dataFile(c, url).delete();
        } catch (Exception e) {}
    }

    /** حذف همهٔ دیتای ذخیره‌شده. */
    static void clear(Context c) {
        // Only the data directory is emptied; cached pages in web and their validators are left as
        // they are.
        File d = new File(c.getCacheDir(), "data");
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) f.delete();
    }

    /** وقتی نسخهٔ برنامه عوض شد، صفحات ذخیره‌شدهٔ قدیمی دور ریخته می‌شوند
     *  تا ساختار تازهٔ APK ارث‌بری نشود. */
    static void checkApk(Context c) {
        try {
            int code = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).versionCode;
            SharedPreferences p = prefs(c);
            // The -1 default differs from any real version code, so the first run also clears the
            // cache.
            if (p.getInt("apk", -1) != code) {
                File[] fs = dir(c).listFiles();
                if (fs != null) for (File f : fs) f.delete();
                SharedPreferences.Editor e = p.edit();
                // Validators are dropped along with the pages, so no et_ or lm_ entry outlives the
                // file it describes.
                for (String k : p.getAll().keySet())
                    if (k.startsWith("et_") || k.startsWith("lm_")) e.remove(k);
                e.putInt("apk", code).apply();
            }
        } catch (Exception e) {}
    }

    /** بدنهٔ صفحه: اگر سایت عوض کرده باشد روی دیسک است وگرنه آس‌ست. */
    static InputStream open(Context c, String page) {
        try {
            File f = new File(dir(c), page);
            // The 20000-byte floor matches the size check in update; a missing file has length 0
            // and falls through to the asset.
            if (f.length() > 20000) return new java.io.FileInputStream(f);
        } catch (Exception e) {}
        try {
            return c.getAssets().open("web/" + page);
        } catch (Exception e) {
            return null;
        }
    }

    /** دانلودِ پس‌زمینهٔ صفحه‌ها. */
    static void update(final Context c, final String[] pages) {
        if (!enabled(c)) return;
        // All pages are fetched one after another on a single new thread, so open keeps returning
        // the previous copy until that page's rename succeeds.
        new Thread(new Runnable() {
            public void run() {
                for (String page : pages) {
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection)
                                new URL(SITE + page).openConnection();
                        con.setConnectTimeout(15000);
                        con.setReadTimeout(30000);
                        con.setUseCaches(false);
                        SharedPreferences p = prefs(c);
                        // Validators are sent only when a usable disk copy exists. Without one, a
                        // 304 would leave nothing to serve except the asset, so a full 200 body is
                        // needed.
                        if (new File(dir(c), page).length() > 20000) {
                            // فقط وقتی نسخهٔ دیسک هم هست، با اعتبارسنج درخواست بده.
                            String et = p.getString("et_" + page, null);
                            String lm = p.getString("lm_" + page, null);
                            if (et != null) con.setRequestProperty("If-None-Match", et);
                            if (lm != null) con.setRequestProperty("If-Modified-Since", lm);
                        }
                        int code = con.getResponseCode();
                        if (code == 304) continue; // دست‌نخورده؛ دیسک همان است
                        // Any status other than 200 or 304 skips this page and leaves its cache
                        // unchanged.
                        if (code != 200) continue;
                        String etag = con.getHeaderField("ETag");
                        String lastM = con.getHeaderField("Last-Modified");
                        InputStream in = con.getInputStream();
                        java.io.ByteArrayOutputStream bo =
                                new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                        in.close();
                        byte[] body = bo.toByteArray();
                        // چیزِ عجیب (صفحهٔ خطای سایت) ذخیره نشود.
                        String tail = new String(body, Math.max(0, body.length - 400),
                                Math.min(400, body.length), "UTF-8");
                        // The tail is the last 400 bytes or fewer, decoded as UTF-8; for a
                        // 20000-byte body it starts at offset 19600. A body of 20000 bytes or less,
                        // or one without </html> in its tail, is not cached.
                        if (body.length <= 20000 || !tail.contains("</html>")) continue;
                        File d = dir(c);
                        d.mkdirs();
                        File tmp = new File(d, page + ".tmp");
                        java.io.FileOutputStream out =
                                new java.io.FileOutputStream(tmp);
                        try {
                            out.write(body);
                        } finally {
                            out.close();
                        }
                        // Validators are saved only after a successful rename, and missing headers
                        // remove old ones, so the stored et_ and lm_ values match the file just
                        // written.
                        if (tmp.renameTo(new File(d, page))) {
                            SharedPreferences.Editor e = prefs(c).edit();
                            if (etag != null) e.putString("et_" + page, etag);
                            else e.remove("et_" + page);
                            if (lastM != null) e.putString("lm_" + page, lastM);
                            else e.remove("lm_" + page);
                            e.apply();
                        }
                    } catch (Exception e) {
                        // بی‌صدا — نسخهٔ قبلی دیسک یا آس‌ست می‌ماند.
                    } finally {
                        // disconnect runs for every page, including 304, skipped and failed ones,
                        // because both continue and exceptions still pass through finally.
                        if (con != null) con.disconnect();
                    }
                }
            }
        }).start();
    }
}
