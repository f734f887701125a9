/*
 * Interactive or scripted shell for a River cluster kept in ZooKeeper. main reads the app name,
 * connect string, path prefix and optional command file, opens a Curator connection, and calls
 * run. run builds the observer, client, worker and manager over that one connection, then loops
 * over input lines. Each line is split on whitespace and parsed with Commons CLI, and its first
 * argument selects a Callable in getCommand whose string result is printed. Subclasses can add
 * commands through getUserCommand, which is tried only after no built-in name matches.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterClient;
import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterObserver;
import com.cysavel.river.cluster.v2.api.ClusterWorker;
import com.cysavel.river.cluster.v2.curator.ClusterClientImpl;
import com.cysavel.river.cluster.v2.curator.ClusterConfig;
import com.cysavel.river.cluster.v2.curator.ClusterManagerImpl;
import com.cysavel.river.cluster.v2.curator.ClusterObserverImpl;
import com.cysavel.river.cluster.v2.curator.ClusterWorkerImpl;
import com.cysavel.river.cluster.v2.curator.CuratorConnection;
import com.cysavel.river.cluster.v2.curator.CuratorConnectionFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ClusterShell {
    /**
     * These four are created once in run before the read loop and are shared by every command
     * getCommand builds.
     */
    private ClusterObserver observer;
    private ClusterManager manager;
    private ClusterClient client;
    private ClusterWorker worker;
    /**
     * Built in run as user name and local host name, such as "ops@host1", and passed to each
     * command that sends requests through the client.
     */
    private String source;
    /**
     * Shared with ReassignJobCommand, so its confirmation prompt reads the next line from the same
     * input as the command loop.
     */
    private Scanner scanner;

    public static void main(String[] args) {
        // Exit codes tell failures apart: 1 for a missing app name, 2 for a command file that
        // can't be opened, 3 for a failed connection, and 4 in run for an unknown local host.
        if (args.length < 1) {
            System.err.println("Usage: cluster-shell appname [zkPath [prefix [fileName]]");
            System.exit(1);
        }
        String appName = args[0];
        // Positional defaults: with only "myapp" given, the shell connects to localhost:2181 with
        // an empty path prefix and reads commands from standard input.
        String connectString = args.length > 1 ? args[1] : "localhost:2181";
        String pathPrefix = args.length > 2 ? args[2] : "";
        String fileName = args.length > 3 ? args[3] : null;

        InputStream input = null;
        try {
            input = fileName == null ? System.in : new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }

        CuratorConnection connection = null;
        try {
            connection = createConnection(connectString);
            System.out.println("Connected to ZooKeeper at " + connectString);
        } catch (Exception e) {
            System.err.println("Failed to connect to ZooKeeper: " + connectString);
            System.err.println("Error: " + e.getMessage());
            System.exit(3);
        }

        // connection is non-null here, because each failure path above calls System.exit first.
        new ClusterShell().run(input, connection, pathPrefix, appName);
    }

    public void run(InputStream input, CuratorConnection connection, String pathPrefix, String appName) {
        try {
            this.source = String.format("%s@%s", System.getProperty("user.name"), InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            System.err.println(e.getMessage());
            System.exit(4);
        }

        this.observer = new ClusterObserverImpl(connection, pathPrefix, appName);
        this.client = new ClusterClientImpl(connection, pathPrefix, appName);
        this.worker = new ClusterWorkerImpl(connection, pathPrefix, appName);
        this.manager = new ClusterManagerImpl(connection, pathPrefix, appName);

        System.out.printf("Connected for app %s, pathPrefix [%s]\n", appName, pathPrefix);
        // The prompt is printed only when a console is attached, so piped input or a command file
        // gives output without prompt text.
        final boolean isConsole = System.console() != null;
        this.scanner = new Scanner(input);

        CommandLineParser parser = new DefaultParser();

        final Options options = new Options();
        // Commons CLI removes a "-v value" pair from the line, and getArgList keeps only the
        // command word and its arguments.
        options.addOption(Option.builder("v").hasArg().desc("verbose").build());

        CommandLine commandLine;
        while (true) {
            if (isConsole) {
                System.out.printf("river-cluster:%s> ", appName);
                System.out.flush();
            }

            // Input that ends without quit or exit ends the shell too.
            if (!scanner.hasNextLine()) {
                break;
            }
            final String command = scanner.nextLine();
            // Matched case-insensitively against the whole raw line, so "QUIT" ends the loop but
            // "quit now" does not.
            if (command.equalsIgnoreCase("quit") || command.equalsIgnoreCase("exit")) {
                break;
            }

            try {
                // Splitting an empty line gives a single empty string, which the blank-line check
                // below skips.
                commandLine = parser.parse(options, command.split("\\s+"));

                final List<String> argList = commandLine.getArgList();
                // skip blank lines
                if (argList.size() < 1 || (argList.size() == 1 && argList.get(0).equals(""))) {
                    continue;
                }
                runCommandLine(commandLine);
            } catch (ParseException e) {
                System.out.println("Error parsing command: " + e.getMessage());
            }

        }
        // Closing the Scanner also closes its source, including System.in when no file was given.
        scanner.close();
    }

    private void runCommandLine(CommandLine commandLine) {
        // Exceptions from call are printed instead of thrown, so a failing command never ends the
        // loop.
        final Callable<String> command = getCommand(commandLine);
        try {
            System.out.println(command.call());
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
    }

    /**
     * Names are matched exactly and case-sensitively. getUserCommand is asked only after all
     * built-in names, so a subclass cannot replace a built-in command.
     */
    private Callable<String> getCommand(CommandLine commandLine) {
        String firstArg = commandLine.getArgList().get(0);
        if (firstArg.equals("help")) {
            return new HelpCommand();
        }

        if (firstArg.equals("status")) {
            return new StatusCommand(observer,  commandLine.getArgList());
        }

        if (firstArg.equals("submit-job")) {
            return new SubmitJobCommand(client, source, commandLine.getArgList());
        }

        if (firstArg.equals("cancel-job")) {
            return new CancelJobCommand(client, source, commandLine.getArgList());
        }

        if (firstArg.equals("modify-job")) {
            return new ModifyJobCommand(client, source, commandLine.getArgList());
        }

        if (firstArg.equals("cancel-operation")) {
            return new CancelOperationCommand(client, source, commandLine.getArgList());
        }

        if (firstArg.equals("show-operation-result")) {
            return new ShowOperationResultCommand(client, commandLine.getArgList());
        }

        // admin commands
        if (firstArg.equals("enable-worker")) {
            // Enable and disable share one command class and differ only in the boolean flag.
            return new SetWorkerEnbableStatusCommand(manager, commandLine.getArgList(), true);
        }

        if (firstArg.equals("disable-worker")) {
            return new SetWorkerEnbableStatusCommand(manager, commandLine.getArgList(), false);
        }

        if (firstArg.equals("archive-job")) {
            return new ArchiveJobCommand(manager, observer, commandLine.getArgList());
        }

        if (firstArg.equals("archive-operation")) {
            return new ArchiveOperationCommand(manager, observer, commandLine.getArgList());
        }

        if (firstArg.equals("update-job-status")) {
            return new UpdateJobStatusCommand(worker, commandLine.getArgList());
        }

        if (firstArg.equals("force-finish-job")) {
            return new ForceFinishJobCommand(worker, observer, commandLine.getArgList());
        }

        if (firstArg.equals("reassign-job")) {
            return new ReassignJobCommand(manager, observer, scanner, commandLine.getArgList());
        }

        // The hook receives the observer, client and worker, but not the manager, the scanner or
        // the source string.
        Callable<String> userCommand = getUserCommand(commandLine, observer, client, worker);
        if (userCommand != null) {
            return userCommand;
        }

        // A name that matches nothing falls through to UnknwonCommand, which is built with that
        // name.
        return new UnknwonCommand(firstArg);
    }

    /**
     * Returns null by default, meaning no extra commands. An override should return null for names
     * it does not handle, so they still reach the unknown-command fallback.
     */
    protected Callable<String> getUserCommand(CommandLine commandLine, ClusterObserver observer, ClusterClient client, ClusterWorker worker) {
        return null;
    }

    /**
     * Static, so main can connect before any shell instance exists. The settings are fixed:
     * ClusterConfig's default wait time, 5 retry seconds, 10 reconnect retries and a 2-second
     * maximum wait. The connection is started before it is returned.
     */
    public static CuratorConnection createConnection(String connectString) throws Exception {
        int connectionWaitTimeSeconds = ClusterConfig.DEFAULT_CONNECTION_WAIT_TIME_SECONDS;
        int connectionRetrySeconds = 5;
        int reconnectRetries = 10;
        int connectionMaxWaitSeconds = 2;

        ClusterConfig clusterConfig = new ClusterConfig(connectString, connectionWaitTimeSeconds,
                connectionRetrySeconds, reconnectRetries, connectionMaxWaitSeconds);

        CuratorConnectionFactory connectionFactory = new CuratorConnectionFactory(clusterConfig);
        CuratorConnection connection = new CuratorConnection(connectionFactory);
        connection.start();
        return connection;
    }

    /**
     * Fixed text for the built-in commands only. It is kept by hand in step with getCommand, and
     * commands from getUserCommand do not appear in it.
     */
    private class HelpCommand implements Callable<String> {
        @Override
        public String call() throws Exception {
            return "Commands:\n" +
                    "  help - this help\n" +
                    "  status [json]\n" +
                    "  submit-job jobType [jobarg]+\n" +
                    "  cancel-job jobId\n" +
                    "  modify-job jobid [jobarg]+\n" +
                    "  cancel-operation operationId\n" +
                    "  show-operation-result operationId\n" +
                    "  disable-worker workerid\n" +
                    "  enable-worker workerid\n" +
                    "  archive-job jobId\n" +
                    "  archive-operation operationId\n" +
                    "  update-job-status jobid status\n" +
                    "  force-finish-job jobid\n" +
                    "  reassign-job jobId workerid\n";
        }
    }
}
