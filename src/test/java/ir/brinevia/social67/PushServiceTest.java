/* PushService's chat notifications, as Firebase hands messages to the running service. */
package ir.brinevia.social67;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh service is set up for each test, and notifications are checked through the shadow
 * NotificationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    Application app;
    NotificationManager nm;
    PushService service;

    @Before public void start() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // These statics live on MainActivity and outlive a test, so they are reset here before
        // each run.
        MainActivity.visible = false; MainActivity.openChat = "";
        service = Robolectric.setupService(PushService.class);
    }

    void receive(String... kv) {
        Map<String, String> d = new HashMap<>();
        // kv is read as key, value pairs; an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
        service.onMessageReceived(new RemoteMessage.Builder("67@fcm.googleapis.com").setData(d).build());
    }

    @Test public void chatMessageShowsANotificationThatOpensTheChat() {
        // The notification id comes from idOf of the lowercased sender. The newline in the text
        // becomes a space, the avatar value yields a large icon, and the tap intent carries the
        // sender in its original case as the "chat" extra.
        receive("type", "dm", "sender", "Ali", "name", "علی", "text", "salam\nhi", "avatar", "😀");
        Notification n = shadowOf(nm).getNotification(PushService.idOf("ali"));
        assertEquals("chat", n.getChannelId());
        assertEquals("علی", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("salam hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        assertEquals("Ali", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("chat"));
    }

    /**
     * No notification results from a non-dm type, a missing type, a hyphen in the sender, or a
     * sender of 17 characters.
     */
    @Test public void otherMessagesAndBadSendersShowNothing() {
        receive("type", "posts", "sender", "ali", "text", "x");
        receive("sender", "ali", "text", "x");
        receive("type", "dm", "sender", "a-li", "text", "x");
        receive("type", "dm", "sender", "a234567890123456x", "text", "x");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test public void newPostsNotifyOnAnExistingChannel() {
        PushService.posts(app, "friends", "3");
        Notification n = shadowOf(nm).getNotification(PushService.ID_FRIENDS);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
    }

    /**
     * A message is suppressed only while the activity is visible and its sender matches openChat,
     * ignoring case. A suppressed message ("y") is not stored as the last line either; a different
     * sender still notifies.
     */
    @Test public void openChatIsNotNotifiedOnlyWhileVisible() {
        MainActivity.openChat = "ALI";
        receive("type", "dm", "sender", "ali", "text", "x");
        assertEquals(1, shadowOf(nm).size());
        MainActivity.visible = true;
        receive("type", "dm", "sender", "ali", "text", "y");
        assertEquals("x", PushService.prefs(app).getString("l_ali", ""));
        receive("type", "dm", "sender", "bob", "text", "z");
        assertEquals(2, shadowOf(nm).size());
    }

    @Test public void historyKeepsTheLastSixLinesUntilTheChatOpens() {
        // Senders that differ only in case merge into one notification. The history keeps the
        // newest six of the eight lines, m3 to m8, and shows the latest as the main text.
        for (int i = 1; i <= 8; i++) receive("type", "dm", "sender", i % 2 == 0 ? "Ali" : "ali", "text", "m" + i);
        Notification n = shadowOf(nm).getNotification(PushService.idOf("ali"));
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(6, lines.length);
        assertEquals("m3", lines[0].toString());
        assertEquals("m8", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shadowOf(nm).size());

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the chat through the bridge clears the notification and its history, so the next
        // message for that sender starts with no earlier lines.
        ShellTest.bridge(a).chatOpen("ALI");
        assertEquals(0, shadowOf(nm).size());
        receive("type", "dm", "sender", "zed", "text", "z");
        MainActivity.visible = false;
        receive("type", "dm", "sender", "ali", "text", "new");
        Notification again = shadowOf(nm).getNotification(PushService.idOf("ali"));
        assertNull(again.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals("new", again.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
