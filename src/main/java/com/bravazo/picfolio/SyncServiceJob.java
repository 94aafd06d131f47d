/*
 * Schedules background sync jobs through the platform JobScheduler and, when one runs, passes the
 * actual work to SyncService. schedule builds a job that needs charging and a network chosen by
 * the "wifi" setting. When instant upload is on, it also builds a second job that fires on changes
 * to the device's image media store, and optionally its video store. onStartJob checks charging
 * and Wi-Fi again and asks for a retry if either fails. Otherwise it starts SyncService with an
 * extra naming the job that fired. reschedule cancels everything first so that changed settings
 * take effect.
 */
package com.bravazo.picfolio;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.bravazo.picfolio.operations.Bravazo;

@RequiresApi(api = Build.VERSION_CODES.N)
public class SyncServiceJob extends JobService {
    /**
     * Id of the charging-and-network job; schedule uses its pending state to decide whether to
     * build anything.
     */
    final static int JOB_ID = 100;
    /**
     * Id of the media-change job; onStartJob compares against it to mark a start as an instant
     * upload.
     */
    final static int JOB_INSTANT_ID = 101;

    public static void reschedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // cancelAll drops both jobs, so the pending check in schedule finds nothing and rebuilds
        // them from the current preferences.
        scheduler.cancelAll();
        schedule(context);
    }

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo info = scheduler.getPendingJob(JOB_ID);
        // Both jobs are built only when JOB_ID is not pending, so while JOB_ID is pending the
        // instant job is left as it is.
        if (info == null) {
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName("com.bravazo.photos2", SyncServiceJob.class.getName()));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The default is true: unless the user turned it off, the job waits for an unmetered
            // network; otherwise any non-roaming network will do.
            if (prefs.getBoolean("wifi", true))
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            else
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);

            builder.setRequiresCharging(true);
            // At least one minute (60 * 1000 ms) must pass before the job may run.
            builder.setMinimumLatency(60 * 1000);
            scheduler.schedule(builder.build());

	          if (prefs.getBoolean("autouploadInstantly", false)) {
                JobInfo.Builder instantBuilder = new JobInfo.Builder(JOB_INSTANT_ID, new ComponentName("com.bravazo.photos2", SyncServiceJob.class.getName()));
                if (prefs.getBoolean("instantuploadWIFI", true))
                    instantBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                else
                    instantBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);

                // The job waits at least 8 seconds (8 * 1000 ms) after the triggering media
                // change.
                instantBuilder.setMinimumLatency(8 * 1000);
                // The job fires when anything under the external images content URI changes,
                // descendants included.
                instantBuilder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

		           if (prefs.getBoolean("autouploadvideos", false)) {
                    instantBuilder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
                }

                scheduler.schedule(instantBuilder.build());
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Bravazo.log("SyncServiceJob onStartJob " + params.getJobId());
        // Passing a null receiver reads the last sticky battery broadcast without registering
        // anything.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = -1;
        if (batteryStatus != null)
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            if (batteryStatus != null) {
                // EXTRA_PLUGGED is 0 on battery, so 0 means not charging; if no battery broadcast
                // came back, this check is skipped entirely.
                if (status <= 0) {
                    Bravazo.log("SyncServiceJob onStartJob, exiting because device is not charging");
                    // Passing true to jobFinished asks the scheduler to retry the job later.
                    jobFinished(params, true);
                    return true;
                }
            }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("wifi", true)) {
            // When the "wifi" setting is on, the connection is checked again at run time with
            // SDKHelper.
            if (!SDKHelper.isWIFI(this)) {
                Bravazo.log("SyncServiceJob onStartJob, exiting because device is not on wifi");
                jobFinished(params, true);
                return true;
            }
        }

            // Nothing is started unless synchronization (default on) or automatic upload (default
            // off) is enabled.
            if (prefs.getBoolean("synchronize", true) || prefs.getBoolean("autoupload", false)) {
                SyncService.updateSyncNotification(this, "Synchronizing with website. This can take a very long time.");
                try {
                    Thread.sleep(1000);
                    Intent intent = new Intent();
                    intent.setClass(this, SyncService.class);
                    // SyncService tells the two triggers apart by the "instantupload" or
                    // "schedule" extra.
                    if (params.getJobId() == JOB_INSTANT_ID) {
                        intent.putExtra("instantupload", true);
                    } else {
                        intent.putExtra("schedule", true);
                    }
                    startService(intent);
                } catch (Throwable t) {
                    Bravazo.log("", t);
                    ForegroundService.stopService();
                }
            }

        // The job's work ends with starting SyncService, so the job is finished and releases its
        // wake lock.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Bravazo.log("SyncServiceJob onStopJob");
        // Returning true asks the scheduler to reschedule a job that was stopped before it
        // finished.
        return true;
    }
}
