/*
 * Runs transfer tasks handed in through the binder and keeps one foreground notification shared by
 * all of them. addTask attaches the service's two listeners to a task before starting it on the
 * caller's executor. onStarted and onFinished keep runningTasks in step and enter or leave the
 * foreground, and onProgress asks for redraws. Each redraw rebuilds the notification from the
 * summed byte counts of every running task, reading title, intent and icons at that moment.
 */
package com.lanlazo.sdk.transfer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lanlazo.common.TransferModes;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;
import com.lanlazo.sdk.transfer.util.FileUtils;
import com.lanlazo.sdk.transfer.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Bound service that runs the transfer tasks handed to its binder. While any of them runs, the
 * service is in the foreground with a progress notification; a tap on it sends the intent set
 * through setNotificationIntent.
 */
public class TransferService extends Service {
    /**
     * All running tasks share one notification ID, so each post replaces the one already shown.
     */
    private static final int NOTIFICATION_ID = 0x7a5f;
    private static final String CHANNEL_ID = "transfer";

    private final TransferServiceBinder binder = new TransferServiceBinder();
    /**
     * Copy-on-write, so the loop in buildNotification walks a snapshot while tasks are added or
     * removed.
     */
    private final List<TransferTask> runningTasks = new CopyOnWriteArrayList<>();
    private String title;
    private PendingIntent contentIntent;
    private int smallIcon = android.R.drawable.stat_sys_download;
    private Bitmap largeIcon;
    /**
     * The last whole percentage drawn; -1 matches no real percentage, so the next progress event
     * always redraws.
     */
    private int shownProgress = -1;

    /**
     * These static setters take the instance reached through the binder's service field; the
     * values show from the next rebuilt notification.
     */
    public static void setNotificationTitle(TransferService service, String title) {
        service.title = title;
    }

    public static void setNotificationIntent(TransferService service, PendingIntent intent) {
        service.contentIntent = intent;
    }

    public final class TransferServiceBinder extends Binder {
        public TransferService service = TransferService.this;

        /**
         * Starts the task on executor. Its events arrive on the main looper, where the
         * notification is kept up to date.
         */
        public void addTask(TransferTask task, ExecutorService executor) {
            // Listeners are attached before start so that the task's start event reaches the
            // service.
            task.addListener(taskListener);
            task.onTaskAttached(progressListener);
            try {
                task.start(TransferService.this, executor);
            } catch (TaskLoop.TaskReusedException | TaskLoop.TaskBusyException e) {
                Logger.logException(TransferService.this, e);
            }
        }

        public void setIcon(int resId) {
            smallIcon = resId;
        }

        public void setLargeIcon(Bitmap bitmap) {
            largeIcon = bitmap;
        }
    }

    private final TaskLoop.TaskListener taskListener = new TaskLoop.TaskListener() {
        @Override
        public void onStarted(TaskLoop task) {
            runningTasks.add((TransferTask) task);
            shownProgress = -1;
            // Called for every task that starts; with the same ID it replaces the shown
            // notification with one that counts the new task.
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        @Override
        public void onFinished(TaskLoop task) {
            runningTasks.remove(task);
            if (runningTasks.isEmpty()) {
                // When the last task ends the notification is removed; otherwise it is redrawn
                // from the tasks that are left.
                stopForeground(true);
            } else {
                updateNotification();
            }
        }
    };

    private final TransferTask.ProgressListener progressListener = new TransferTask.ProgressListener() {
        @Override
        public void onProgress(TransferTask t, int progress, int maxProgress, int index, TransferModes.TransferItem file) {
            // Redrawn only when the whole percentage changes.
            int percent = maxProgress > 0 ? (int) ((long) progress * 100 / maxProgress) : 0;
            if (percent != shownProgress) {
                shownProgress = percent;
                updateNotification();
            }
        }
    };

    private void updateNotification() {
        // This guard keeps a late progress event from posting the notification again after the
        // last task has left the foreground.
        if (!runningTasks.isEmpty()) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Sums the running tasks: bytes done over total, and their progress in 1/10000.
     */
    private Notification buildNotification() {
        // Channels are required from API 26; without a title, the channel ID is also used as the
        // channel name.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title != null ? title : CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }

        long done = 0;
        long total = 0;
        for (TransferTask task : runningTasks) {
            done += task.getTransferredBytes();
            total += task.totalBytes;
        }
        int scale = TransferTask.getProgressScale();
        // With a scale of 10000, 300 of 1200 bytes gives 2500; when total is 0 the bar is shown as
        // indeterminate.
        int progress = total > 0 ? (int) (done * scale / total) : 0;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(String.format("%s / %s", FileUtils.formatSize(done), FileUtils.formatSize(total)))
                .setProgress(scale, progress, total == 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (largeIcon != null) builder.setLargeIcon(largeIcon);
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
