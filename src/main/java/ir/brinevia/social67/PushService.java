/*
 * Receives Firebase Cloud Messaging callbacks and turns them into local notifications. Chat
 * messages (data payloads of type "dm") are checked, skipped when that sender's chat is already on
 * screen, and added to a per-sender history of at most six lines kept in the "push" preferences.
 * Each sender then gets one notification whose id comes from idOf. The same preferences hold the
 * new-post counters for the friends and all feeds, which posts raises and clearPosts resets, while
 * clear drops a single conversation. The FCM token is saved under "token" and handed to the
 * running MainActivity, if there is one.
 */
package ir.brinevia.social67;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends FirebaseMessagingService {

    /**
     * Id of the only channel that ensureChannel creates; show posts every chat notification to it.
     */
    static final String CHANNEL = "chat";
    /**
     * Number of newest message lines kept per sender in show; older lines are dropped.
     */
    static final int MAX_LINES = 6;

    @Override
    public void onNewToken(String token) {
        // The token is written to preferences before the activity callback, so it is kept even
        // when no activity is running and inst is null.
        prefs(this).edit().putString("token", token).apply();
        MainActivity m = MainActivity.inst;
        if (m != null) m.tokenReady(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        if (d != null && "posts".equals(d.get("type"))) return;
        if (d == null || !"dm".equals(d.get("type"))) return;
        String sender = d.get("sender");
        if (sender == null) sender = d.get("from");
        // The sender must be 1 to 16 ASCII letters or digits, because it becomes part of a
        // preference key and of the notification id; anything else is dropped without a
        // notification.
        if (sender == null || !sender.matches("[A-Za-z0-9]{1,16}")) return;
        // چت همین فرستنده الان باز است؛ اعلانی لازم نیست.
        if (MainActivity.visible && sender.equalsIgnoreCase(MainActivity.openChat)) return;
        String name = d.get("name");
        if (name == null || name.isEmpty()) name = sender;
        String text = d.get("text");
        if (text == null) text = "";
        // Newlines become spaces because show stores the history joined by newlines; a raw newline
        // would split one message into several lines.
        show(this, sender, name, d.get("avatar"), text.replace('\n', ' '));
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    static int idOf(String sender) {
        // Masking with 0xFFFFF keeps 20 bits, so ids fall in 6700..1055275, above ID_FRIENDS and
        // ID_ALL. Lowercasing makes "Ali" and "ali" share one notification, which matches the
        // lowercased history key in show and clear.
        return (sender.toLowerCase().hashCode() & 0xFFFFF) + 6700;
    }
    static final String CH_FRIENDS = "friends", CH_ALL = "all";
    static final int ID_FRIENDS = 6601, ID_ALL = 6602;

    /** کانال چت را با اهمیت بالا می‌سازد. */
    static void ensureChannel(Context c) {
        // Notification channels exist only from API 26; on older releases show sets priority on
        // each notification instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "چت", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("پیام‌های چت دوستان");
        // Recreating an existing channel keeps any importance the user has changed, so calling
        // this before every notification does not override user settings.
        nm.createNotificationChannel(ch);
        // کانال‌های قدیمی پست‌ها حذف می‌شوند.
        nm.deleteNotificationChannel(CH_FRIENDS);
        nm.deleteNotificationChannel(CH_ALL);
    }

    /** آیا اعلان‌های چت فعال است؟ (روی اندروید ۸+ در سطح کانال) */
    static int channelPrefs(Context c) {
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns 0 or 1 rather than a boolean. It gives 0 when all app notifications are off
        // (checkable from API 24) or when the chat channel's importance is none, and 1 otherwise.
        if (Build.VERSION.SDK_INT >= 24 && !nm.areNotificationsEnabled()) return 0;
        if (Build.VERSION.SDK_INT < 26) return 1;
        // Creating the channel first makes sure getNotificationChannel below finds it.
        ensureChannel(c);
        return nm.getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE ? 1 : 0;
    }

    /** شمارندهٔ پست‌های جدید هر فید را بالا می‌برد و برای هر فید یک اعلان نشان می‌دهد. */
    static void posts(Context c, String feed, String count) {
        boolean isF = "friends".equals(feed);
        if (!isF && !"all".equals(feed)) return;
        if (MainActivity.visible) return; // خود کاربر دارد می‌بیند
        int added = 1;
        // count is clamped to 1..9999, and a missing or non-numeric value counts as one post; for
        // example "250" adds 250 and "abc" adds 1.
        try { added = Math.max(1, Math.min(9999, Integer.parseInt(count))); }
        catch (Exception e) {}
        ensureChannel(c);
        SharedPreferences p = prefs(c);
        String nk = "n_" + feed;
        // Running total per feed, kept under n_friends or n_all and capped at 99999; for example a
        // stored 98 plus 5 gives 103.
        int n = Math.min(99999, p.getInt(nk, 0) + added);
        p.edit().putInt(nk, n).apply();
        int id = isF ? ID_FRIENDS : ID_ALL;
        // The request code equals the notification id, so the two feeds get separate
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes the tab extra when an intent is reused.
        PendingIntent pi = PendingIntent.getActivity(c, id,
                new Intent(c, MainActivity.class).putExtra("tab", isF ? "friends" : "all")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String title = isF ? "تایم‌لاین دوستان" : "همه";
        // Counts above 99 show the fixed +99 text, so the total of 103 reads +۹۹ while setNumber
        // still receives 103.
        String txt = (n > 99 ? "+۹۹" : fa(n)) + " پست جدید";
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(c, CHANNEL)
            : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notif)
         .setColor(0xFF616161)
         .setContentTitle(title)
         .setContentText(txt)
         .setAutoCancel(true)
         .setContentIntent(pi)
         .setOnlyAlertOnce(false)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true)
         .setNumber(n);
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // A SecurityException from notify, such as a missing notification permission, is caught so
        // that a push does not crash the service.
        try { nm.notify(id, b.build()); } catch (SecurityException e) {}
    }

    /** ارقام لاتین را به ارقام فارسی تبدیل می‌کند. */
    static String fa(int n) {
        String s = String.valueOf(n);
        StringBuilder r = new StringBuilder();
        // Each character is shifted by 0x6C0, which maps ASCII '0'..'9' (0x30..0x39) to the
        // Extended Arabic-Indic digits U+06F0..U+06F9; for example 42 becomes ۴۲.
        for (char ch : s.toCharArray()) r.append((char)(ch + 0x6C0));
        return r.toString();
    }

    /** بازگشت به برنامه: شمارنده‌ها صفر می‌شوند. */
    static void clearPosts(Context c) {
        // Removing both counters makes the next posts call count again from zero.
        prefs(c).edit().remove("n_friends").remove("n_all").apply();
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(ID_FRIENDS);
        nm.cancel(ID_ALL);
    }

    /** پیام خصوصی جدید — تا ۶ خط آخرِ هر مکالمه در اعلان جمع می‌شود،
     *  نه اینکه هر بار یک اعلان جدید بیندازد. */
    static void show(Context c, String sender, String name, String avatar, String body) {
        ensureChannel(c);
        String key = "l_" + sender.toLowerCase();
        SharedPreferences p = prefs(c);
        String joined = p.getString(key, "");
        // History is one newline-joined string per sender, stored under l_ plus the lowercased
        // sender; an empty value means there are no earlier messages.
        joined = joined.isEmpty() ? body : (joined + "\n" + body);
        String[] lines = joined.split("\n");
        // Keeps only the newest MAX_LINES lines: with 8 lines the loop copies indexes 2..7. lines
        // is split again afterwards so later code sees the trimmed array.
        if (lines.length > MAX_LINES) {
            StringBuilder b = new StringBuilder();
            for (int i = lines.length - MAX_LINES; i < lines.length; i++) {
                if (b.length() > 0) b.append('\n');
                b.append(lines[i]);
            }
            joined = b.toString();
            lines = joined.split("\n");
        }
        // The trimmed history is saved before the notification is built, so it is kept even if
        // notify fails.
        p.edit().putString(key, joined).apply();
        int id = idOf(sender);
        // idOf gives each sender its own request code, so tapping a notification opens that
        // sender's chat instead of sharing one intent.
        PendingIntent pi = PendingIntent.getActivity(c, id,
                new Intent(c, MainActivity.class).putExtra("chat", sender)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notif_chat)
         .setColor(0xFF616161)
         .setContentTitle(name)
         .setContentText(lines[lines.length - 1])
         .setAutoCancel(true)
         .setContentIntent(pi)
         .setCategory(Notification.CATEGORY_MESSAGE)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true);
        if (Build.VERSION.SDK_INT < 26) {
            // زیر اندروید ۸ اولویت را خود اعلان می‌گیرد.
            b.setPriority(Notification.PRIORITY_HIGH)
             .setDefaults(Notification.DEFAULT_ALL);
        }
        // Two or more stored lines use InboxStyle, listing every line with a message-count
        // summary; a single line shows the whole body as big text.
        if (lines.length > 1) {
            Notification.InboxStyle st = new Notification.InboxStyle()
                .setBigContentTitle(name);
            for (String ln : lines) st.addLine(ln);
            st.setSummaryText(lines.length + " پیام");
            b.setStyle(st).setNumber(lines.length);
        } else {
            b.setStyle(new Notification.BigTextStyle().bigText(body));
        }
        // آواتار کاربر کنار پیام.
        Bitmap av = emoji(c, avatar);
        // emoji returns null if drawing fails, and then no large icon is set.
        if (av != null) b.setLargeIcon(av);
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        try { nm.notify(id, b.build()); } catch (SecurityException e) {}
    }

    /** انباشتهٔ یک مکالمه و اعلان آن پاک می‌شود. */
    static void clear(Context c, String sender) {
        // A null or empty sender is ignored; otherwise the same lowercased key and idOf id that
        // show uses are removed.
        if (sender == null || sender.isEmpty()) return;
        prefs(c).edit().remove("l_" + sender.toLowerCase()).apply();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
            .cancel(idOf(sender));
    }

    /** آواتار (ایموجی) را به نگارهٔ گِرد برای اعلان تبدیل می‌کند. */
    static Bitmap emoji(Context c, String avatar) {
        // A missing or empty avatar, or one longer than 16 chars, falls back to a smiley.
        String a = (avatar == null || avatar.isEmpty() || avatar.length() > 16)
                ? "🙂" : avatar;
        try {
            // The side is 64dp converted to pixels, for example 128 at density 2.0, and the text
            // size is 56% of it.
            int s = (int)(c.getResources().getDisplayMetrics().density * 64f);
            Bitmap bm = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bm);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xFFEDEDED);
            cv.drawCircle(s / 2f, s / 2f, s / 2f, bg);
            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setTextSize(s * 0.56f);
            t.setTextAlign(Paint.Align.CENTER);
            t.setColor(0xFF000000);
            Paint.FontMetrics fm = t.getFontMetrics();
            // ascent is negative and descent positive, so subtracting their average from the
            // centre puts the glyph's vertical middle on the circle's centre.
            cv.drawText(a, s / 2f, s / 2f - (fm.ascent + fm.descent) / 2f, t);
            return bm;
        } catch (Throwable e) {
            // Any failure, including out-of-memory errors, yields null, so the notification is
            // sent without an icon.
            return null;
        }
    }
}
