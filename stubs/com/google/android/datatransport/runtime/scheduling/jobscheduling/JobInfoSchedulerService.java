package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import app.ui.DispatchTask3;

// Stands in for datatransport's upload job service. No transport runtime is built in this app, so
// a started job has no events to upload and is finished at once (DispatchTask3 kind 9).
public final class JobInfoSchedulerService extends JobService {

    public static int a;

    @Override
    public boolean onStartJob(JobParameters params) {
        new Handler(Looper.getMainLooper()).post(new DispatchTask3(this, 9, params));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

}
