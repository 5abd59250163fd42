/*
 * Robolectric tests of FirebaseMessagingServiceDevice.onMessageReceived. A message carrying a
 * title, a body and a screen class name must post exactly one notification whose tap opens that
 * screen inside this app. It must also send one local broadcast whose action is that class name. A
 * message with no notification part must post nothing.
 */
package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceDeviceTest {
    @Test
    public void pushMessageBecomesNotificationOpeningTheNamedScreen() {
        Context app = RuntimeEnvironment.getApplication();
        String screen = MainActivity.class.getName();
        List<Intent> broadcasts = new ArrayList<>();
        // The receiver only collects intents, so the number of broadcasts can be checked after the
        // looper runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(screen));

        Robolectric.buildService(FirebaseMessagingServiceDevice.class).create().get()
                .onMessageReceived(new RemoteMessage("Order baru", "Penumpang menunggu", screen));

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Order baru", shadowOf(notification).getContentTitle().toString());
        assertEquals("Penumpang menunggu", shadowOf(notification).getContentText().toString());
        // The saved intent must be an activity intent inside this package that resolves to the
        // named class, so a tap opens MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(app.getPackageName(), tap.getComponent().getPackageName());
        assertEquals(screen, app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // Local broadcasts are delivered on the main looper, so it is idled before the count is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void dataOnlyPushPostsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(FirebaseMessagingServiceDevice.class).create().get()
                .onMessageReceived(new RemoteMessage(null, null, null) {
                    @Override
                    public RemoteMessage.Notification getNotification() {
                        return null;
                    }
                });
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }
}
