/*
 * Runs RiverIgniteClusteringService end to end in one container, with agents that subclass
 * WorkerAgent and ResultCollectorAgent and push each handled event into a queue. The test waits on
 * the queue with timeouts, first for the job and then for its result. A second test checks that
 * the constructor refuses two empty options.
 */
package com.cysavel.river.cluster.ignite.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavel.river.base.container.DefaultRiverContainer;
import com.cysavel.river.core.annotation.RiverAgentClass;
import com.cysavel.river.core.annotation.RiverEventHandler;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RiverIgniteClusteringServiceTest {

    static final BlockingQueue<Object> handled = new LinkedBlockingQueue<>();

    /**
     * RiverAgentClass has no Inherited meta-annotation, so the subclass must carry it itself to be
     * taken as an agent.
     */
    @RiverAgentClass
    public static class RecordingWorkerAgent extends WorkerAgent {
        /**
         * Method annotations are not inherited, and getMethods returns only this override, so
         * RiverEventHandler must be repeated here.
         */
        @Override
        @RiverEventHandler
        public void onJob(JobEvent jobEvent) {
            // The base handling runs before the event is recorded.
            super.onJob(jobEvent);
            handled.add(jobEvent);
        }
    }

    @RiverAgentClass
    public static class RecordingResultCollectorAgent extends ResultCollectorAgent {
        @Override
        @RiverEventHandler
        public void onJob(RiverIgniteJobResult resultEvent) {
            super.onJob(resultEvent);
            handled.add(resultEvent);
        }
    }

    @Test
    void jobRunsOnTheNodeAndItsResultComesBack() throws Exception {
        DefaultRiverContainer container = new DefaultRiverContainer();
        RiverIgniteClusteringService igniteService = new RiverIgniteClusteringService(Optional.empty(),
                Optional.of("228.10.10.57"), "worker");
        container.add(igniteService);
        container.add(new RecordingWorkerAgent());
        container.add(new RecordingResultCollectorAgent());
        container.start();
        try {
            igniteService.runJob("Job-test-0");
            // poll returns null on timeout, so a job that never arrives fails the test at the next
            // line.
            JobEvent jobEvent = (JobEvent) handled.poll(30, TimeUnit.SECONDS);
            assertEquals("Job-test-0", jobEvent.getJobDetails());
            Object result = handled.poll(60, TimeUnit.SECONDS);
            assertTrue(result instanceof RiverIgniteJobResult, String.valueOf(result));
            assertTrue(result.toString().contains("result=OK"), result.toString());
        } finally {
            // Shuts down even when an assertion fails.
            container.shutdown();
        }
    }

    @Test
    void refusesNeitherPeersNorGroup() {
        // Both options empty gives IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new RiverIgniteClusteringService(Optional.empty(), Optional.empty(), "worker"));
    }
}
