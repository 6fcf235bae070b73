/*
 * Receives push tokens and messages. New tokens go to Utils.HandlerNewToken. A message with a
 * notification payload is acknowledged to the server when it carries both tracking values. It is
 * then shown as a notification that opens NotificationActivity with the message data. A message
 * whose Url matches the page last loaded in the WebView is shown only when the app is not marked
 * live.
 */
package galvatro.box;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Utils.HandlerNewToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification msg = remoteMessage.getNotification();
        // Data-only messages carry no notification and are ignored.
        if (msg != null)
            sendNotification(msg.getTitle(), msg.getBody(), remoteMessage.getMessageId(), remoteMessage.getData(), msg.getTag(), msg.getColor());
    }
    
    private void sendNotification(String title, String body, String messageId, Map<String, String> msg, String tag, String color) {
        String t = msg.get("wb-t");
        String i = msg.get("wb-i");
        // Sends both values back in a background GET. The answer is read, but no delegate receives
        // it.
        if (t != null && i != null)
            new HttpClient().execute(AppSettings.GetGeneralDomain(this) + "/handlers/pushed.ashx?t=" + Utils.ToUrl(t) + "&i=" + Utils.ToUrl(i), this, false);

        String url = msg.get("Url");
        boolean noSend;
        if (Utils.LastUrlLoaded != null && url != null && Utils.LastUrlLoaded.trim().toLowerCase().equals(url.trim().toLowerCase()))
            noSend = true;
        else
            noSend = false;
        
        if (!noSend || !Utils.IsAppLive) {
            Intent intent = new Intent(this, NotificationActivity.class);
            Bundle mBundle = new Bundle();  
            
            // Every data entry goes in as an extra alongside the message id, so
            // NotificationActivity gets the full payload.
            mBundle.putString("google.message_id", messageId);

            for (Map.Entry<String, String> mentry : msg.entrySet()) {
                mBundle.putString(mentry.getKey(), mentry.getValue());
            }

            intent.putExtras(mBundle);
            
            // The request code comes from the tag hash. With FLAG_UPDATE_CURRENT, a later message
            // with the same tag replaces the earlier intent's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, tag == null ? 0 : tag.hashCode() /* Request code: one per notification tag, as notify */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = getString(R.string.channel_default_IdAndName);
            // When present, color must be a form Color.parseColor accepts, such as "#RRGGBB".
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setColor(color == null ? NotificationCompat.COLOR_DEFAULT : Color.parseColor(color))
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.notify(tag, 0, notificationBuilder.build());
        }
    }
}
