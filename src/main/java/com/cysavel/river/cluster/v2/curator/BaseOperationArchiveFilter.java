package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.OperationResult;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.function.Predicate;

/**
 * Archive filter for operation results based on the age of the result.
 *
 */
public class BaseOperationArchiveFilter implements Predicate<OperationResult> {

    /** Default number of minutes back in history results should be retained by. */
    private static final int DEFAULT_ARCHIVE_AGE_IN_MINUTES = 10;
    /**
     * The cutoff is now minus this many minutes. Zero archives anything older than now, and a
     * negative value puts the cutoff in the future.
     */
    private final int ageInMinutes;

    /**
     * Construct a base archive cluster processor using the default archive age of 10 minutes.
     */
    public BaseOperationArchiveFilter() {
        this(DEFAULT_ARCHIVE_AGE_IN_MINUTES);
    }

    /**
     * Construct a base archive cluster processor using a given archive age in minutes.
     *
     * @param ageInMinutes Number of minutes back in history results should be retained by
     */
    public BaseOperationArchiveFilter(int ageInMinutes) {
        this.ageInMinutes = ageInMinutes;
    }

    /**
     * Accessor for our age in minutes interval
     *
     * @return The number of minutes before results should be archived.
     */
    public int getAgeInMinutes() {
        return ageInMinutes;
    }

    /**
     * See {@link Predicate#test(Object)}.
     *
     * @param operationResult The cluster operation result to test the age of
     * @return true if the operation result is older than our given age in minutes
     */
    @Override
    public boolean test(OperationResult operationResult) {
        // A null result is never archived.
        if (operationResult == null) {
            return false;
        }
        // Strictly older only. With 10 minutes and a time of 12:00, the cutoff is 11:50: a result
        // at 11:49 matches, one at exactly 11:50 does not.
        return (operationResult.getTimestamp().isBefore(Instant.now().minus(ageInMinutes, ChronoUnit.MINUTES)));
    }

}
