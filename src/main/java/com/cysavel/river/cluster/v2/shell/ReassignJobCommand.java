/*
 * Shell command that moves an unfinished job to a chosen worker after the user types a
 * confirmation word. It reads the job and worker ids from the second and third arguments and
 * prompts for confirmation. It then checks against the observer's current state that the job
 * exists and is not done, and that the worker exists and is enabled. If the worker lists
 * capabilities, the job's type must be among them. Only after all checks pass does it call the
 * manager's reassign.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterObserver;
import com.cysavel.river.cluster.v2.api.ClusterState;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.WorkerInfo;

import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Reassigns a job to the given worker after confirmation
 */
public class ReassignJobCommand implements Callable<String> {
    private ClusterManager manager;
    private List<String> argList;
    private ClusterObserver observer;
    /**
     * The same Scanner the shell loop reads from, so with a command file the confirmation word
     * must be on the line after the command.
     */
    private Scanner scanner;

    public ReassignJobCommand(
            ClusterManager manager, ClusterObserver observer, Scanner scanner, List<String> argList) {
        this.manager = manager;
        this.observer = observer;
        this.scanner = scanner;
        this.argList = argList;
    }

    @Override
    public String call() {
        if (argList.size() < 2) {
            return "No job id";
        }

        if (argList.size() < 3) {
            return "No worker id";
        }

        // Confirmation is asked before any state lookup, so a wrong job or worker id is reported
        // only after the user confirms.
        String response = askConfirmation();
        // Exact, case-sensitive match: "reassign" or " REASSIGN" aborts.
        if (!response.equals("REASSIGN")) {
            return "Aborted";
        }

        String jobId = argList.get(1);
        String workerId = argList.get(2);

        try {
            ClusterState state = observer.getState();

            JobInfo job = state.getJobMap().get(jobId);
            if (job == null) {
                return "Job not found: " + jobId;
            }

            if (job.getDone()) {
                return "Job is in DONE state and can't be re-assigned";
            }

            WorkerInfo worker = state.getWorkerMap().get(workerId);
            if (worker == null) {
                return "Worker not found: " + workerId;
            }

            if (!worker.getEnabled()) {
                return "Worker is not in enabled state and can't accept jobs";
            }

            // A null or empty capability list lets the worker take any job type, so the type check
            // below is skipped.
            final boolean workerCapabilitiesSpecified = worker.getCapabilities() !=null &&
                    worker.getCapabilities().size() > 0;

            if (workerCapabilitiesSpecified) {
                if (job.getArgs().size() < 2) {
                    return "Job type not specified";
                }

                // The job type is the job's second argument, so args [x, "etl", ...] gives "etl".
                // A job with fewer than two args can't go to a worker that lists capabilities.
                String jobType = job.getArgs().get(1);
                if (!worker.getCapabilities().contains(jobType)) {
                    return String.format("Worker capabilites %s do not include job type %s, job can't be assigned to worker",
                            worker.getCapabilities(), jobType);
                }
            }

            manager.reassign(job, worker);
            return String.format("Job %s reassigned to worker %s", job.getJobId(), worker.getWorkerId());
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    private String askConfirmation() {
        System.out.println("----------------!!!!! WARNING !!!!!----------------");
        System.out.println("Manual job reassignment should only be performed in extreme cases\n" +
                "Type in REASSIGN to confirm\n");
        // If input has ended, nextLine throws NoSuchElementException from outside call's try
        // block, and the shell prints it as an error.
        return scanner.nextLine();
    }
}
