/*
 * Robolectric tests of MyFcmListenerService.onMessageReceived. message builds RemoteMessage
 * objects from a Bundle with FCM's notification keys. notifications and shown read back what the
 * platform NotificationManager was given, looked up by tag with id 0. The first test delivers
 * messages while no form is open and reads them back from the kept store. The second shows a
 * message kept before the main form opens, then two more delivered from background threads.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import cds.CDS.ePickingLite.Host;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    MyFcmListenerService service;

    @Before
    public void setUp() {
        Host.newProcess();
        Host.terminal();
        service = Robolectric.setupService(MyFcmListenerService.class);
    }

    /**
     * id may be null, giving a message with no message id. Sender, body and tag all follow from
     * title, so "three" yields sender-three, body "Pick three" and tag three; extras adds a sound
     * and a click action.
     */
    static RemoteMessage message(String id, String title, boolean extras) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", id);
        bundle.putString("from", "sender-" + title);
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", "Pick " + title);
        bundle.putString("gcm.notification.tag", title);
        if (extras) {
            bundle.putString("gcm.notification.sound", "default");
            bundle.putString("gcm.notification.click_action", "OPEN");
        }
        return new RemoteMessage(bundle);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Gives "title/text" of the notification posted with this tag and id 0, or null when none is
     * there.
     */
    static String shown(String tag) {
        Notification notification = notifications().getNotification(tag, 0);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE) + "/" + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void messagesWithoutAFormAreKept() {
        // No project or form is open here, so each message is expected to be kept for later.
        service.onMessageReceived(message("m1", "one", false));
        service.onMessageReceived(message(null, "two", false));
        service.onMessageReceived(message("m1", "three", false));
        StringHolder ids = new StringHolder("");
        // Three messages leave two ids. The message without an id is kept and listed first, and
        // the second m1 takes the place of the first, as sender-three and body "Pick three" show.
        assertEquals(2, MyFcmListenerService.loadLostMessageIds(ids, ","));
        String generated = ids.value.split(",")[0];
        assertEquals(generated + ",m1", ids.value);
        StringHolder sender = new StringHolder("");
        StringHolder date = new StringHolder("");
        StringHolder time = new StringHolder("");
        RemoteMessage kept = MyFcmListenerService.loadLostMessage("m1", sender, date, time);
        assertEquals("sender-three", sender.value);
        // The kept date and time are expected to have 8 and 6 characters.
        assertEquals(8, date.value.length());
        assertEquals(6, time.value.length());
        assertEquals("Pick three", kept.getNotification().getBody());
        // After removeLostMessage is called with an empty id, only m1 is left.
        MyFcmListenerService.removeLostMessage("");
        assertEquals(1, MyFcmListenerService.loadLostMessageIds(ids, ","));
        assertEquals("m1", ids.value);
    }

    @Test
    public void theMainFormShowsMessagesOneAtATime() throws Exception {
        // This message arrives before any form exists. Opening form 1 of FORMS is expected to show
        // it and empty the kept store.
        service.onMessageReceived(message("early", "early", false));
        Host.project("FORMS");
        Host.form(1);
        assertEquals("early/Pick early", shown("early"));
        assertEquals(0, MyFcmListenerService.loadLostMessageIds(new StringHolder(""), ","));

        // first is joined before second starts, so the two messages are delivered one after the
        // other, each from a thread other than the test thread.
        Thread first = new Thread(() -> service.onMessageReceived(message("a", "first", true)));
        Thread second = new Thread(() -> service.onMessageReceived(message("b", "second", false)));
        first.start();
        first.join();
        second.start();
        Host.until(() -> shown("second") != null);
        // Once the second notification is up, pushMessage is expected to be null again.
        assertNull(CDadosCarregados.pushMessage);
        assertEquals("first/Pick first", shown("first"));
        // Only the message built with extras gets a content intent and a sound.
        Notification withExtras = notifications().getNotification("first", 0);
        assertNotNull(withExtras.contentIntent);
        assertNotNull(withExtras.sound);
        assertNull(notifications().getNotification("second", 0).contentIntent);
    }
}
