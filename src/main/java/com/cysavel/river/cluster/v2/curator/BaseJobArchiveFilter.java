/*
 * Archive predicate for jobs: it passes a job whose most recent status entry is older than a set
 * number of minutes, 10 by default. A null job and a job without status history never pass.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.JobStatus;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Predicate;

public class BaseJobArchiveFilter implements Predicate<JobInfo>
{
    private static final int DEFAULT_ARCHIVE_AGE_IN_MINUTES = 10;

    private final int ageInMinutes;

    public BaseJobArchiveFilter()
    {
        this(DEFAULT_ARCHIVE_AGE_IN_MINUTES);
    }

    public BaseJobArchiveFilter(int ageInMinutes)
    {
        this.ageInMinutes = ageInMinutes;
    }

    public int getAgeInMinutes()
    {
        return ageInMinutes;
    }

    @Override
    public boolean test(JobInfo jobInfo)
    {
        if (jobInfo == null)
            return false;

        List<JobStatus> statusHistory = jobInfo.getStatusHistory();
        if (statusHistory == null || statusHistory.size() == 0)
            return false;

        // Takes the last list entry as the latest status, so the history has to be in time order.
        JobStatus lastStatus = statusHistory.get(statusHistory.size() - 1);

        // The test is strict: with an age of 10, a status 11 minutes old passes, while one newer
        // than 10 minutes does not.
        return lastStatus.getTimestamp().isBefore(Instant.now().minus(ageInMinutes, ChronoUnit.MINUTES));
    }
}
