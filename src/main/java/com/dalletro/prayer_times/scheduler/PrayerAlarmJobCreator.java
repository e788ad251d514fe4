/*
 * Hands the job library a new PrayerAlarmJob for the alarm tag. Any other tag returns null,
 * meaning this creator does not handle it.
 */
package com.dalletro.prayer_times.scheduler;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class PrayerAlarmJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case "TAG_ALARM_JOB":
                return new PrayerAlarmJob();
            default:
                return null;
        }
    }
}
