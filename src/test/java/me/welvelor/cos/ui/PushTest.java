/*
 * Sends push broadcasts through the application with a channel extra and a payload extra, drains
 * the main looper, and checks what reached the page through Page or what NotificationManager holds
 * through Robolectric's shadow. Token broadcasts pile up as clientId entries in the getClientId
 * event. Message broadcasts and PushNotification.notify post notifications. A notification's
 * content intent, used to start the activity, brings an onPushMessage bridge message to the page,
 * and the test answers it.
 */
package me.welvelor.cos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.welvelor.cos.push.PushReceiver;
import me.welvelor.cos.widget.PushNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push broadcasts to the page's getClientId event, to notifications, and a tap back into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(String action, String channel, String extra, String value) {
        app.sendBroadcast(new Intent(action).putExtra("channel", channel).putExtra(extra, value));
        // Receivers get the broadcast through the main looper, so it must be drained before
        // results are checked.
        Page.idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void tokenBroadcastsReachThePageAsClientIds() throws Exception {
        Page page = new Page();
        broadcast(PushReceiver.ACTION_TOKEN, "huawei", "token", "t-1");
        // The event detail is a JSON array of ids; its first entry holds the first token and its
        // channel.
        JSONObject id = new JSONArray(page.event("getClientId")).getJSONObject(0);
        assertEquals("t-1", id.getString("clientId"));
        assertEquals("huawei", id.getString("channel"));
        broadcast(PushReceiver.ACTION_TOKEN, "xiaomi", "token", "t-2");
        // Asking again dispatches a fresh getClientId event. The xiaomi token is added beside the
        // huawei one rather than replacing it, hence a length of 2.
        page.direct("getClientId");
        JSONArray ids = new JSONArray(page.event("getClientId"));
        assertEquals(2, ids.length());
        assertTrue(ids.toString().contains("\"t-2\""));

        // Once the activity is destroyed, a token broadcast must add no URL to the view.
        page.controller.pause().stop().destroy();
        int loaded = page.view.getLoadedUrls().size();
        broadcast(PushReceiver.ACTION_TOKEN, "xiaomi", "token", "t-3");
        assertEquals(loaded, page.view.getLoadedUrls().size());
    }

    @Test
    public void passThroughMessagesBecomeNotificationsByTheirRules() {
        // Three inputs. An array whose first element has pushType DEVICE_ALERT takes its title and
        // text from the second element. An OTHER element with an empty title shows that element's
        // JSON as the text. Plain non-JSON text is shown as given.
        broadcast(PushReceiver.ACTION_MESSAGE, "huawei", "message",
                "[{\"pushType\":\"DEVICE_ALERT\"},{\"title\":\"Door\",\"message\":\"Opened\"}]");
        broadcast(PushReceiver.ACTION_MESSAGE, "huawei", "message", "[{\"pushType\":\"OTHER\",\"title\":\"\"}]");
        PushNotification.notify(app, "huawei", "not json");
        List<Notification> posted = notifications();
        // Exactly three notifications means no post replaced another.
        assertEquals(3, posted.size());
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            // The expected strings start with "|", so the title extra must be an empty string; a
            // missing title would concatenate as "null".
            shown[i] = posted.get(i).extras.getString(Notification.EXTRA_TITLE) + "|"
                    + posted.get(i).extras.getString(Notification.EXTRA_TEXT);
        }
        // Only membership is checked, since the posting order is not asserted.
        List<String> texts = List.of(shown);
        assertTrue(texts.toString(), texts.contains("Door|Opened"));
        assertTrue(texts.toString(), texts.contains("|{\"pushType\":\"OTHER\",\"title\":\"\"}"));
        assertTrue(texts.toString(), texts.contains("|not json"));
    }

    @Test
    public void tappedNotificationHandsItsMessageToThePage() throws Exception {
        PushNotification.notify(app, "huawei", "Opened");
        // Advances Robolectric's clock by a millisecond between the two posts; the tapped one is
        // then picked by its text, not by its position.
        SystemClock.sleep(1);
        PushNotification.notify(app, "xiaomi", "Closed");
        Notification older = notifications().stream()
                .filter(n -> "Opened".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        // The intent wrapped by the PendingIntent, so starting Page with it plays the tap.
        Intent tap = shadowOf(older.contentIntent).getSavedIntent();
        Page page = new Page(tap);
        JSONObject message = page.bridgeMessage();
        assertEquals("onPushMessage", message.getString("handlerName"));
        assertEquals("huawei", message.getJSONObject("data").getString("channel"));
        // Compared with the five positions in WebLayerTest (data, two nulls, callbackId,
        // handlerName), a reply puts the callbackId second as the response id and the answer third
        // as the response data.
        page.call("HekrWebBridge", "_handleMessageFromJs", null, message.getString("callbackId"), "{\"shown\":true}", null, null);
        // The answer is observable only through the line it leaves in files/log/app.log.
        String log = new String(Files.readAllBytes(new File(page.activity.getFilesDir(), "log/app.log").toPath()));
        assertTrue(log.contains("Push message answered: {\"shown\":true}"));

        // An intent delivered to the running activity also yields a new onPushMessage; its
        // "Message" extra shows up as data.message.
        page.controller.newIntent(new Intent(tap).putExtra("Message", "second"));
        Page.idle();
        assertEquals("second", page.bridgeMessage().getJSONObject("data").getString("message"));
    }
}
