/*
 * Shows an ongoing notification with a progress bar and percentage text on the VideoEditProgress
 * channel. The constructor builds one Notification with a custom RemoteViews; each updateProgress
 * call edits that same contentView and reposts it, creating the channel first on Android O and
 * later if absent. cancel removes the posted notification. If neither icon resource loads, no
 * Notification is built and updateProgress does nothing.
 */
package com.zensavan.notification2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zensavan.R;

public class ProgressNotification {
    private Context context;
    private NotificationManager notificationManager;

    private Notification notification;
    private final int notificationId = 100;

    public ProgressNotification(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        buildNotification();
    }

    private void buildNotification() {
        // This channel id must match the one createChannel uses, because updateProgress creates
        // only that channel before posting.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.pelvalix.recorder.media.VideoEditProgress");
        builder.setContentTitle(context.getString(R.string.app_name));
        int iconId = R.mipmap.durec_notification_icon;
        if (NotificationIconChecker.isResourceAvailable(iconId)) {
            builder.setSmallIcon(iconId);
        } else {
            iconId = R.mipmap.ic_launcher;
            if (NotificationIconChecker.isResourceAvailable(iconId)) {
                builder.setSmallIcon(iconId);
            } else {
                // Leaves notification null, which makes every later updateProgress return at once.
                return;
            }
        }

        // The launcher drawable is rendered through drawableToBitmap, so it need not be a
        // BitmapDrawable.
        Bitmap bitmap = drawableToBitmap(context.getResources().getDrawable(R.mipmap.ic_launcher));
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }

        RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.durec_edit_progress_notification_layout);
        remoteView.setTextViewText(R.id.durec_noti_edit_progress_title, context.getResources().getString(
                R.string.durec_remove_ad_saving_video, context.getResources().getString(R.string.app_name)));
        // The custom view becomes the Notification's contentView, which updateProgress edits in
        // place.
        builder.setCustomContentView(remoteView);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOngoing(true);

        this.notification = builder.build();
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // Needs a drawable with positive intrinsic width and height, since createBitmap rejects
        // sizes of zero or less.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Default importance with lights, vibration and sound off, the same settings
     * NotificationHelper uses for its channels.
     */
    public NotificationChannel createChannel() {
        NotificationChannel channel = new NotificationChannel("com.pelvalix.recorder.media.VideoEditProgress",
                "VideoEditProgress", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);

        return channel;
    }

    public void updateProgress(int progress) {
        if (this.notification == null || this.notificationManager == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (this.notificationManager.getNotificationChannel("com.pelvalix.recorder.media.VideoEditProgress") == null) {
                    this.notificationManager.createNotificationChannel(createChannel());
                }
            }

            RemoteViews remoteViews = this.notification.contentView;
            if (remoteViews != null) {
                // Progress is drawn against a maximum of 100, so callers pass a percentage: 45
                // fills 45 of 100, and the text is durec_common_progress formatted with 45.
                remoteViews.setProgressBar(R.id.durec_noti_edit_progress_bar, 100, progress, false);
                remoteViews.setTextViewText(R.id.durec_noti_edit_progress_text, context.getResources().getString(
                        R.string.durec_common_progress, progress));
            }
            // Reposting the same Notification under id 200 replaces the previous one so the view
            // edits above appear; any exception is swallowed.
            this.notificationManager.notify(200, this.notification);
        } catch (Exception e) {
        }
    }

    public void cancel() {
        if (this.notificationManager != null) {
            // Cancels the untagged id 200 that updateProgress posts under.
            this.notificationManager.cancel(200);
        }
    }


}
