/*
 * Keeps a persisted hourly job scheduled and, when started as a plain service, moves itself into
 * or out of the foreground as the intent action asks. Each start and each job stop reschedules the
 * same job id 1, so the pending job is replaced rather than added again. The job callbacks only
 * log and report that no work is pending.
 */
package com.zensavan;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import com.zensavan.notification.GlobalNotificationManager;
import com.zensavan.util.ForegroundNotifier;
import com.zensavan.util.RecorderLog;

public class JobService extends android.app.job.JobService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Scheduling happens on every start, whatever the action, and the return value is logged.
        int jobId = scheduleJob(createJobInfo());
        RecorderLog.logInfo("JobService", "finish to schedule job,return value:" + jobId);

        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "start_foreground")) {
                GlobalNotificationManager previousManager = GlobalNotificationManager.getInstance(getApplicationContext());
                // The notification currently shown by GlobalNotificationManager is reused for the
                // foreground state; when there is none, nothing happens.
                Pair<Integer, Notification> notiPair = previousManager.getShownNotification();
                if (notiPair != null) {
                    // On API 24 and later, the call goes through startForegroundSafely, which
                    // hands an AndroidRuntimeException to ForegroundNotifier instead of letting it
                    // escape.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        startForegroundSafely(notiPair.first, notiPair.second);
                    } else {
                        startForeground(notiPair.first, notiPair.second);
                    }
                }
            } else if (TextUtils.equals(action, "stop_foreground")) {
                stopForeground(true);
                stopSelf();
            }
        }
        // START_NOT_STICKY means the system does not restart this service after killing it.
        return JobService.START_NOT_STICKY;
    }

    private void startForegroundSafely(int id, Notification notification) {
        try {
            startForeground(id, notification);
        } catch (AndroidRuntimeException afe) {
            ForegroundNotifier.onStartForegroundFailed(id, notification, afe);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (null != params) {
            RecorderLog.logInfo("JobService", "Wake up app ,jobId:" + params.getJobId());
        }
        // Returning false tells the scheduler the job is already finished and no background work
        // is still running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (null != params) {
            RecorderLog.logInfo("JobService", "stop job, id:" + params.getJobId());
        }
        // Puts the job back on the schedule whenever the system stops it.
        scheduleJob(createJobInfo());
        return false;
    }

    private JobInfo createJobInfo() {
        ComponentName componentName = new ComponentName(getPackageName(), JobService.class.getName());
        JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
        // The period is 1000 * 60 * 60 = 3,600,000 ms, one hour, and persistence keeps the job
        // across reboots.
        return builder.setPersisted(true).setPeriodic(1000 * 60 * 60).build();
    }

    private int scheduleJob(JobInfo t) {
        // "jobscheduler" is the value of Context.JOB_SCHEDULER_SERVICE; schedule returns
        // JobScheduler.RESULT_SUCCESS or RESULT_FAILURE.
        JobScheduler jobScheduler = (JobScheduler) getSystemService("jobscheduler");
        return jobScheduler.schedule(t);
    }
}
