/*
 * Runs ServerlessSparkSubmitMain as a separate JVM for each command-line mode: attached submit,
 * detach, status, detail, kill, list, connection lookup and bad input. Each test then checks the
 * exit code, the stderr log and the request that the StandIn service received. Each test opens a
 * StandIn with a run length in milliseconds, which decides whether a run is still going or already
 * over when the child looks at it. Closing the StandIn in try-with-resources stops the service
 * before the next test. Nearly every check reads stderr, because the program logs its requests and
 * answers there, and Child.request parses that log.
 */
package com.aliyun.emr;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static com.aliyun.emr.StandIn.configs;
import static com.aliyun.emr.StandIn.java;
import static com.aliyun.emr.StandIn.run;
import static com.aliyun.emr.StandIn.tags;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the 001 start, each run as a user runs it, against the service stand-in.
 */
class ServerlessSparkSubmitMainTest {
    /**
     * The list returned here is a mutable ArrayList, which the connection test relies on when it
     * rewrites the classpath entry in place.
     */
    private static List<String> main(String... args) {
        return java(ServerlessSparkSubmitMain.class.getName(), args);
    }

    @Test
    void submitWaitsForTheRunAndExitsWithItsState() throws Exception {
        // Runs last 1000 ms here, so the attached submit has to keep polling before it can log the
        // final Success state.
        try (StandIn standIn = new StandIn(1000)) {
            // The jar is put in the store first; a run whose entry point is not in the store ends
            // Failed, as the next test shows.
            StandIn.put("ws-bucket/jobs/wc.jar");
            StandIn.Child child = run(main("--name", "wc", "--queue", "q1", "--num-executors", "2", "--class", "Main",
                    "--conf", "spark.tags.team=etl", "oss://ws-bucket/jobs/wc.jar", "in", "out"));
            assertEquals(0, child.code, child.err);
            JsonObject request = child.request();
            assertEquals("JAR", request.get("codeType").getAsString());
            assertEquals("wc", request.get("name").getAsString());
            assertEquals("q1", request.get("resourceQueueId").getAsString());
            // Expected configs: the 1-core/1g driver and executor defaults, executor instances
            // taken from --num-executors 2, and the --conf pair passed through unchanged.
            assertEquals(Map.of("spark.driver.cores", "1", "spark.driver.memory", "1g", "spark.executor.cores", "1",
                    "spark.executor.memory", "1g", "spark.executor.instances", "2", "spark.tags.team", "etl"), configs(request));
            // The team=etl tag comes from the spark.tags.team key with its prefix dropped, next to
            // a workflow=false tag.
            assertEquals(Map.of("workflow", "false", "team", "etl"), tags(request));
            JsonObject sparkSubmit = request.getAsJsonObject("jobDriver").getAsJsonObject("sparkSubmit");
            // Only --class goes into sparkSubmitParameters; the arguments after the jar become
            // entryPointArguments.
            assertEquals("--class Main", sparkSubmit.get("sparkSubmitParameters").getAsString());
            assertEquals("[\"in\",\"out\"]", sparkSubmit.get("entryPointArguments").toString());
            assertTrue(child.err.contains("final state is: Success"), child.err);
        }
    }

    @Test
    void aRunThatFailsExits127() throws Exception {
        // With 0 ms runs the run is over at once; the absent jar makes it Failed, and a failed run
        // gives exit code 127.
        try (StandIn standIn = new StandIn(0)) {
            StandIn.Child child = run(main("oss://ws-bucket/jobs/missing.jar"));
            assertEquals(127, child.code);
            assertTrue(child.err.contains("final state is: Failed"), child.err);
        }
    }

    @Test
    void detachReturnsRightAfterTheStart() throws Exception {
        // A 60 s run outlasts the test, so after the detached child exits the run can only be
        // Submitted or Running.
        try (StandIn standIn = new StandIn(60000)) {
            StandIn.Child child = run(main("--detach", "--name", "d", "oss://ws-bucket/jobs/wc.py"));
            assertEquals(0, child.code, child.err);
            assertEquals("d", standIn.runs().get(0).getName());
            assertTrue(List.of("Submitted", "Running").contains(standIn.state(standIn.runs().get(0).getJobRunId())));
        }
    }

    @Test
    void statusOfARun() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            // startRun's entry point is not in the store, so with 0 ms runs the state is already
            // Failed when --status asks.
            assertTrue(run(main("--status", standIn.startRun("s"))).err.contains("job run state is: Failed"));
        }
    }

    @Test
    void detailOfARun() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            String id = standIn.startRun("s");
            String detail = run(main("--detail", id)).err;
            // The detail JSON is expected to begin with jobRunId and then name, so this prefix
            // checks both fields and their order.
            assertTrue(detail.contains("job run id detail is: {\"jobRunId\":\"" + id + "\",\"name\":\"s\""), detail);
        }
    }

    @Test
    void killCancelsARunningRunAndItsAttachedSubmitExits127() throws Exception {
        try (StandIn standIn = new StandIn(60000)) {
            StandIn.put("ws-bucket/jobs/wc.jar");
            // Started without await, so the attached submit keeps waiting in the background while
            // the test kills its run.
            StandIn.Child attached = StandIn.start(Paths.get("."), Map.of(), main("oss://ws-bucket/jobs/wc.jar"));
            // Waits for Running, so --kill acts on a live run rather than one still Submitted.
            String id = standIn.awaitRun("Running");
            StandIn.Child kill = run(main("--kill", id));
            assertTrue(kill.err.contains("cancel job run success: {\"jobRunId\":\"" + id + "\"}"), kill.err);
            assertEquals("Cancelled", standIn.state(id));
            // The attached child sees the Cancelled end state and exits with 127, the same code as
            // for a failure.
            assertEquals(127, attached.await().code);
            assertTrue(attached.err.contains("final state is: Cancelled"), attached.err);
        }
    }

    @Test
    void listPagesByMaxResultsAndNextToken() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            String first = standIn.startRun("a");
            standIn.startRun("b");
            String third = standIn.startRun("c");
            // Three runs with a page size of 2: the first page starts at the first run and carries
            // nextToken 2, and passing that token back gives a page that starts at the third run.
            String page = run(main("--list", "--max-results", "2")).err;
            assertTrue(page.contains("list job run success: {\"jobRuns\":[{\"jobRunId\":\"" + first), page);
            assertTrue(page.contains("\"nextToken\":\"2\""), page);
            String next = run(main("--list", "--next-token", "2")).err;
            assertTrue(next.contains("{\"jobRuns\":[{\"jobRunId\":\"" + third + "\""), next);
        }
    }

    @Test
    void theConnectionComesFromTheEnvironmentThenTheConfDirThenTheClasspath() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            standIn.startRun("a");
            Path empty = Files.createTempDirectory("conf");
            // SPARK_CONF_DIR points at an empty directory, so the JSON in EMR_CACL_CONNECTION is
            // the only place the connection can come from.
            StandIn.Child fromJson = StandIn.start(empty, Map.of("EMR_CACL_CONNECTION", standIn.connectionJson(), "SPARK_CONF_DIR", empty.toString()), main("--list")).await();
            assertTrue(fromJson.err.contains("list job run success"), fromJson.err);

            List<String> command = main("--list");
            // Index 2 is the classpath value after the java binary and "-cp"; putting the conf
            // directory in front makes connection.properties a classpath resource.
            command.set(2, StandIn.CONF + java.io.File.pathSeparator + command.get(2));
            Map<String, String> noConfDir = new java.util.HashMap<>();
            // A null value makes start remove SPARK_CONF_DIR from the child's environment; Map.of
            // rejects null values, hence the HashMap.
            noConfDir.put("SPARK_CONF_DIR", null);
            StandIn.Child fromClasspath = StandIn.start(empty, noConfDir, command).await();
            assertTrue(fromClasspath.err.contains("list job run success"), fromClasspath.err);
        }
    }

    @Test
    void mistakesOnTheCommandLine() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            // Options with no application resource are expected to fail with a nonzero exit code.
            StandIn.Child noApplication = run(main("--name", "x"));
            assertNotEquals(0, noApplication.code);
            assertTrue(noApplication.err.contains("no main application"), noApplication.err);
            // An id option at the end of the line, with no value, is expected to report the
            // missing argument.
            assertTrue(run(main("--status")).err.contains("Missing argument for option '--status'."));
        }
    }
}
