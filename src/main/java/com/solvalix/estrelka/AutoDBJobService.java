/*
 * Runs an automatic database sync through JobScheduler. scheduleJob schedules job jobId when the
 * "autostartDBLoad" preference is 1, and otherwise cancels it. When the scheduler starts the job
 * and the conditions hold, onStartJob starts a TelemetryCollector. Its onResult callback passes a
 * URL, and runDbUpdate then runs SyncClient on a new thread. jobFinished is called from
 * runDbUpdate with the sync result, and also from onProgress for type 6, which additionally hands
 * the value to ThisApp.scheduleDbLoad.
 */
package com.solvalix.estrelka;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.solvalix.util.AppLog;
import com.solvalix.util.ProgressListener;
import com.solvalix.util.SpeedcamData;
import com.solvalix.util.SyncClient;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)

public class AutoDBJobService  extends JobService implements ResultCallback, ProgressListener {
    /**
     * The same id is used by scheduleJob, isJobPending and cancelJob. Scheduling again with this
     * id replaces any job already pending.
     */
    static int jobId = 1573;
    JobParameters jobParams;

    SyncClient dbTask;
    TelemetryCollector collector;

    /**
     * configLoadComplete picks the minimum delay before the job may run: dbLoadInterval when true,
     * cacheLifetime when false. onStartJob always passes true when it reschedules.
     */
    static void scheduleJob(boolean configLoadComplete) {
        ComponentName serviceName = new ComponentName(ThisApp.getAppContext(), AutoDBJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId,serviceName);
        boolean enableDBLoad = false, onlyWiFI = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext());
            // Both flags default to 0, so missing keys or a read failure lead to cancelJob instead
            // of scheduling.
            onlyWiFI = prefs.getInt("autostartDBonlyWIFI", 0) == 1;
            enableDBLoad = prefs.getInt("autostartDBLoad", 0) == 1;
        } catch (Exception e) {
            AppLog.logException(e);
        }


        if(enableDBLoad) {
            builder.setRequiredNetworkType(onlyWiFI ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY);
            builder.setMinimumLatency(configLoadComplete?ExtCommands.dbLoadInterval:ExtCommands.cacheLifetime);
            // When the job asks to be rescheduled, retries are spaced linearly starting from
            // dbCheckInterval.
            builder.setBackoffCriteria(ExtCommands.dbCheckInterval, JobInfo.BACKOFF_POLICY_LINEAR);
            try {
                builder.setPersisted(true);
            } catch (Exception e) {
                AppLog.logException(e);
            }

            JobScheduler jobScheduler = (JobScheduler) ThisApp.getAppContext().getSystemService(JOB_SCHEDULER_SERVICE);
            if(jobScheduler!=null) {
                try {
                    jobScheduler.schedule(builder.build());
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }else{
            cancelJob();
        }
    }

    /**
     * Returns true only if a pending job carries jobId. It returns false when the scheduler is
     * unavailable or the lookup throws.
     */
    static boolean isJobPending(){
        JobScheduler jobScheduler = (JobScheduler) ThisApp.getAppContext().getSystemService(JOB_SCHEDULER_SERVICE);
        boolean result=false;
        if(jobScheduler!=null) {
            try {
                List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
                for (JobInfo jobInfo : jobs) {
                    if (jobInfo.getId() == jobId) {
                        result = true;
                        break;
                    }
                }
            }catch (Exception e){
                AppLog.logException(e);
            }
        }
        return result;
    }

    static void cancelJob(){
        JobScheduler jobScheduler = (JobScheduler) ThisApp.getAppContext().getSystemService(JOB_SCHEDULER_SERVICE);
        try{
        // If jobScheduler is null, the exception is logged and the service is still stopped below.
        jobScheduler.cancel(jobId);
        }catch (Exception e){
            AppLog.logException(e);
        }

        ThisApp.getAppContext().stopService(new Intent(ThisApp.getAppContext(), AutoDBJobService.class));
    }

    /**
     * Blocks on execute, so it must run off the main thread. A nonzero result asks the scheduler
     * to retry with backoff.
     */
    protected void runDbUpdate(String url){
        dbTask = new SyncClient(this, this,0, url);
        int result = dbTask.execute();
        jobFinished(jobParams, result != 0);
    }

    @Override
    public void onProgress(int type, int value) {
        // Progress type 6 also finishes the job, asking for a retry when value is positive.
        if (type == 6) {
            jobFinished(jobParams, value > 0);
            ThisApp.scheduleDbLoad(value);
            }
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onDestroy() {
        if(dbTask!=null){
            dbTask.cancelled=true;
        }
        dbTask=null;
        if (collector != null) collector.stop();
        collector=null;
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams=params;

        // Work starts only when neither a sync nor the GPS service is running, and only
        // on a connected network. Otherwise the job is rescheduled and reports no ongoing work.
        if (!SyncClient.running && !SpeedcamData.serviceRunning) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo=null;
            if(connManager!=null){
                networkInfo = connManager.getActiveNetworkInfo();
            }
            if (connManager != null && networkInfo != null && networkInfo.isConnected()) {
                try{
                    // Any earlier collector is stopped before a new one replaces it.
                    if (collector != null) collector.stop();
                    collector=null;
                    collector = new TelemetryCollector(this, this);
                    collector.start();
                }catch (Exception e){
                    // If the collector cannot start, the update runs with an empty url, off the main
                    // thread as onResult starts it.
                    onResult("");
                }
                // Returning true tells the scheduler the work continues asynchronously until
                // jobFinished is called.
                return true;
            }
        }
        // Because scheduleJob rereads the preferences, this cancels the job instead if auto load
        // was switched off.
        scheduleJob(true); //reschedule update later
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A running sync is flagged to stop without a retry. With no sync running, returning true
        // asks the scheduler to retry.
        if(dbTask!=null){
            dbTask.cancelled = true;
            return false;
        }
        return true;
    }

    @Override
    public void onResult(final String url) {
        // The sync runs on its own thread; the collector is stopped right after the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runDbUpdate(url);
            }
        }).start();
        if (collector != null) collector.stop();
        collector=null;
    }
}
