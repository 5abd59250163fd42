/*
 * Turns each incoming Firebase message that has a notification part into a system notification.
 * Tapping it opens an activity of this app named by the message's click action. The same Intent is
 * also sent as an in-process local broadcast, so any receiver registered for that action hears of
 * the message before the notification is posted.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingServiceDevice extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A push with only a data payload has no notification part to show.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String classname = remoteMessage.getNotification().getClickAction();

        // The click action is used both as the Intent action and as the class name. It must
        // therefore be a fully qualified class name inside this package for the launch to resolve.
        Intent intent = new Intent(classname);
        intent.setClassName("beltanix.kencana.madani.investama.driver", classname);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Request code 0 with FLAG_ONE_SHOT means this PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.logo)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0,notificationBuilder.build());
    }

    private void sendNotification (String tittle, String message, String soundName, String imageUrl,
                                   String largeIconUrl, String vibratePatterns, String classname)
    {
        Intent intent = new Intent(classname);
    }
}
