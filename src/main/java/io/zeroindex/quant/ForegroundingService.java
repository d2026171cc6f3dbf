/*
 * Keeps the app running in the foreground. Each start command posts a notification that cannot be
 * swiped away and that reopens MainActivity when tapped, and the service is promoted to foreground
 * under id 1337. It offers no binding, and START_NOT_STICKY means the system does not restart it
 * after killing it.
 */
package io.zeroindex.quant;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundingService extends Service {
    private void startNotification() {
        Notification notification = new Notification(R.mipmap.ic_launcher,
                "Quant 现在已激活", System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notification.setLatestEventInfo(this, "Quant", "Quant 已激活",
                PendingIntent.getActivity(this, 0, notificationIntent, 0));
        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(1337, notification);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startNotification();
        return START_NOT_STICKY;
    }
}
