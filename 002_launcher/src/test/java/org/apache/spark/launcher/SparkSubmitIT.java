/*
 * Runs the packaged bin/spark-submit from target/dist against a StandIn service, in a temp
 * directory that holds local files. It checks exit codes, stdout, stderr logs and the logged start
 * request. Local files named on the command line are expected to be uploaded under the workspace's
 * tmp/<clientToken>/ prefix in the store. They are expected to be gone once the run ends or the
 * process is interrupted. The tests also cover list, detail, status and kill, workspace and
 * connection sources, templates, request options, and a SparkLauncher handle that starts the same
 * script through setSparkHome.
 */
package org.apache.spark.launcher;

import com.aliyun.emr.StandIn;
import com.aliyun.emr_serverless_spark20230808.models.JobDriver;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunRequest;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.aliyun.emr.StandIn.configs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of bin/spark-submit in the packaged distribution, run as a user runs them, against the
 * service stand-in.
 */
class SparkSubmitIT {
    /**
     * Resolved against the test JVM's working directory, so the distribution must sit under
     * target/dist when these tests run.
     */
    private static final Path DIST = Paths.get("target/dist").toAbsolutePath();

    private Path dir;

    @BeforeEach
    void localFiles() throws Exception {
        // A new directory for each test; children run with it as their working directory, so
        // relative paths such as lib/a.jar resolve here.
        dir = Files.createTempDirectory("job");
        Files.createDirectories(dir.resolve("lib"));
        for (String file : List.of("lib/a.jar", "data.csv", "util.py", "env.zip", "job.py", "q.sql")) {
            // Each file's content is its own relative path.
            Files.writeString(dir.resolve(file), file);
        }
    }

    private StandIn.Child start(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(DIST.resolve("bin/spark-submit").toString()));
        command.addAll(Arrays.asList(args));
        // The env overrides apply on top of the inherited environment, and the child is not
        // awaited here.
        return StandIn.start(dir, env, command);
    }

    private StandIn.Child submit(String... args) throws Exception {
        return start(Map.of(), args).await();
    }

    /** Files left under <ws>/tmp in the store. */
    private static long uploads(String ws) throws Exception {
        Path tmp = StandIn.STORE.resolve("ws-bucket").resolve(ws).resolve("tmp");
        // Files.walk throws on a directory that does not exist, so an absent tmp counts as zero;
        // closing the stream releases the walk.
        try (Stream<Path> files = Files.exists(tmp) ? Files.walk(tmp) : Stream.empty()) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    @Test
    void submitUploadsLocalFilesAppliesTheTemplateWaitsAndPrintsTheDriverLog() throws Exception {
        try (StandIn standIn = new StandIn(1000)) {
            StandIn.Child child = submit("--name", "wc", "--jars", "lib/a.jar#dep", "--files", "data.csv", "--py-files", "util.py",
                    "--archives", "env.zip", "--executor-cores", "3", "job.py", "x", "y");
            assertEquals(0, child.code, child.err);
            JsonObject request = child.request();
            String tmp = "oss://ws-bucket/w-local/tmp/" + request.get("clientToken").getAsString() + "/";
            // The 2-core driver, 8g memory and 50 shuffle partitions differ from the 1-core/1g
            // defaults of the plain entry point and are expected from the template. Executor cores
            // 3 comes from the command line. Each local file becomes its tmp URL, and the #dep
            // fragment follows the uploaded name.
            assertEquals(Map.of("spark.driver.cores", "2", "spark.driver.memory", "8g", "spark.executor.cores", "3",
                    "spark.executor.memory", "8g", "spark.archives", tmp + "env.zip", "spark.submit.pyFiles", tmp + "util.py",
                    "spark.files", tmp + "data.csv", "spark.jars", tmp + "a.jar#dep", "spark.sql.shuffle.partitions", "50"), configs(request));
            assertEquals("ws_dev_queue", request.get("resourceQueueId").getAsString());
            // The driver log printed to stdout is expected to show the uploaded entry point and
            // both arguments.
            assertEquals("entry point: " + tmp + "job.py\narguments: [x, y]\n", child.out);
            assertTrue(child.err.contains("final state is: Success"), child.err);
            assertTrue(child.err.contains("spark.jars=" + tmp + "a.jar#dep"), child.err);
            // The tmp uploads are expected to be gone once the run has ended.
            assertEquals(0, uploads("w-local"));
        }
    }

    @Test
    void sqlRunsAnExpressionOrAnUploadedFile() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            // -d d=1 is expected to replace ${d} before the request is sent, giving "select 1",
            // with SparkSQLCLIDriver as the class.
            JsonObject expression = submit("--detach", "-e", "select ${d}", "-d", "d=1").request();
            assertEquals("SQL", expression.get("codeType").getAsString());
            JsonObject sparkSubmit = expression.getAsJsonObject("jobDriver").getAsJsonObject("sparkSubmit");
            assertEquals("--class org.apache.spark.sql.hive.thriftserver.SparkSQLCLIDriver", sparkSubmit.get("sparkSubmitParameters").getAsString());
            assertEquals("[\"-e\",\"select 1\"]", sparkSubmit.get("entryPointArguments").toString());

            // -f names a local file, which is uploaded like the others; --hivevar is passed on
            // unchanged after it.
            JsonObject file = submit("--detach", "-f", "q.sql", "--hivevar", "d=1").request();
            String sql = "oss://ws-bucket/w-local/tmp/" + file.get("clientToken").getAsString() + "/q.sql";
            assertEquals("[\"-f\",\"" + sql + "\",\"--hivevar\",\"d=1\"]",
                    file.getAsJsonObject("jobDriver").getAsJsonObject("sparkSubmit").get("entryPointArguments").toString());
            // With 0 ms runs, a detached SQL run already reads Success here.
            assertEquals("Success", standIn.state(standIn.runs().get(1).getJobRunId()));
        }
    }

    @Test
    void detachPrintsTheRunId() throws Exception {
        try (StandIn standIn = new StandIn(60000)) {
            StandIn.Child child = submit("--detach", "job.py");
            assertEquals(0, child.code, child.err);
            // stdout is exactly the run id followed by " is running in detach mode".
            assertEquals(standIn.runs().get(0).getJobRunId() + " is running in detach mode\n", child.out);
        }
    }

    @Test
    void listShowsTheRunsThatAreNotOver() throws Exception {
        try (StandIn standIn = new StandIn(60000)) {
            String first = standIn.startRun("a");
            String second = standIn.startRun("b");
            // Cancelling the first run leaves only the second one not over.
            standIn.client.cancelJobRun(StandIn.WS, first, null);
            Thread.sleep(1000); // past the stand-in's Submitted second, so the state holds while the list runs
            // A header and one tab-separated row; the state is read from the service, since the
            // run may be Submitted or Running.
            assertEquals("ApplicationId\tName\tType\tState\n" + second + "\tb\tJAR\t" + standIn.state(second) + "\n", submit("--list").out);
        }
    }

    @Test
    void detailOfARun() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            String id = standIn.startRun("n");
            // WebUI is expected under /ui/<workspace>/<run id> on the service endpoint.
            assertEquals("Name: n\nType: JAR\nState: Failed\nWebUI: http://" + standIn.endpoint() + "/ui/w-local/" + id + "\n",
                    submit("--detail", id).out);
        }
    }

    @Test
    void statusOfARun() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            // Only the state and a newline go to stdout.
            assertEquals("Failed\n", submit("--status", standIn.startRun("n")).out);
        }
    }

    @Test
    void killWaitsUntil30SecondsAfterTheSubmitAndLeavesAnEndedRunAlone() throws Exception {
        try (StandIn standIn = new StandIn(60000)) {
            String id = standIn.startRun("k");
            long submitted = System.currentTimeMillis();
            StandIn.Child kill = submit("--kill", id);
            // submitted is taken after startRun returns, so allowing 29000 ms instead of 30000
            // absorbs the time startRun itself took.
            assertTrue(System.currentTimeMillis() - submitted >= 29000);
            assertTrue(kill.err.contains("cancel job run success"), kill.err);
            assertEquals("Cancelled", standIn.state(id));
            StandIn.Child again = submit("--kill", id);
            // A second kill on an ended run only logs its term state and sends no cancel.
            assertTrue(again.err.contains("job run is already in term state: Cancelled"), again.err);
            assertFalse(again.err.contains("start cancel job run"), again.err);
        }
    }

    @Test
    void workspaceIdSendsEveryCallToThatWorkspace() throws Exception {
        // Two workspaces, each with its own storage prefix in ws-bucket.
        String seed = "{\"workspaces\":[{\"workspaceId\":\"w-local\",\"state\":\"RUNNING\",\"storage\":\"oss://ws-bucket/w-local\"},"
                + "{\"workspaceId\":\"w-other\",\"state\":\"RUNNING\",\"storage\":\"oss://ws-bucket/w-other\"}]}";
        try (StandIn standIn = new StandIn(0, seed)) {
            StandIn.Child child = submit("--workspace-id", "w-other", "--detach", "job.py");
            // The detach line starts with the run id followed by a space.
            String id = child.out.split(" ")[0];
            // The run is found in w-other, which shows the start went to that workspace.
            assertEquals("Success", standIn.client.getJobRun("w-other", id, null).getBody().getJobRun().getState());
            assertTrue(child.request().getAsJsonObject("jobDriver").toString().contains("oss://ws-bucket/w-other/tmp/"));
        }
    }

    @Test
    void anInterruptCancelsTheRunAndRemovesTheUploads() throws Exception {
        try (StandIn standIn = new StandIn(60000)) {
            // Not awaited, so the 60 s run is still live when the process is stopped.
            StandIn.Child child = start(Map.of(), "job.py");
            String id = standIn.awaitRun("Running");
            // Exactly one upload, job.py, exists while the run is live.
            assertEquals(1, uploads("w-local"));
            // destroy asks the process to terminate rather than forcing it, and the test expects
            // the script to cancel the run and delete its uploads before exiting.
            child.process.destroy();
            child.await();
            assertEquals("Cancelled", standIn.state(id));
            assertEquals(0, uploads("w-local"));
        }
    }

    @Test
    void sparkLauncherGetsTheRunIdAndItsStates() throws Exception {
        // 7 s runs leave time for the launcher to report SUBMITTED and RUNNING before FINISHED.
        try (StandIn standIn = new StandIn(7000)) {
            StandIn.put("ws-bucket/jobs/job.py");
            // The listener is called on the launcher's threads, so the states go into a
            // thread-safe list and a latch signals the final state.
            List<SparkAppHandle.State> states = new CopyOnWriteArrayList<>();
            CountDownLatch done = new CountDownLatch(1);
            SparkAppHandle handle = new SparkLauncher().setSparkHome(DIST.toString()).setAppResource("oss://ws-bucket/jobs/job.py")
                    .startApplication(new SparkAppHandle.Listener() {
                        @Override
                        public void stateChanged(SparkAppHandle handle) {
                            states.add(handle.getState());
                            if (handle.getState().isFinal()) {
                                done.countDown();
                            }
                        }

                        @Override
                        public void infoChanged(SparkAppHandle handle) {
                        }
                    });
            // Waits up to 60 s; on a timeout, the message lists the states seen so far.
            assertTrue(done.await(60, TimeUnit.SECONDS), states.toString());
            // The handle's app id is expected to be the service's job run id.
            assertEquals(standIn.runs().get(0).getJobRunId(), handle.getAppId());
            // The launcher's server reports CONNECTED on the Hello too.
            assertEquals(List.of(SparkAppHandle.State.CONNECTED, SparkAppHandle.State.SUBMITTED, SparkAppHandle.State.RUNNING,
                    SparkAppHandle.State.FINISHED), states.stream().distinct().collect(Collectors.toList()));
            handle.kill(); // the child is still fetching the driver log, which the stand-in's end would hold up
        }
    }

    @Test
    void connectionFromTheEnvironmentUploadsUnderDataworksAndNodeNameNamesTheJob() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            // SPARK_CONF_DIR points at the job directory, which has no connection.properties, so
            // the connection comes from EMR_CACL_CONNECTION.
            JsonObject request = start(Map.of("EMR_CACL_CONNECTION", standIn.connectionJson(), "SPARK_CONF_DIR", dir.toString()),
                    "--detach", "--name", "wc", "--conf", "spark.emr.SKYNET_NODENAME=n", "job.py").await().request();
            // The spark.emr.SKYNET_NODENAME value is expected to name the job instead of --name.
            assertEquals("n", request.get("name").getAsString());
            // With the connection taken from the environment, uploads are expected under
            // .dataworks/<workspace>/tmp rather than <workspace>/tmp.
            assertEquals("oss://ws-bucket/.dataworks/w-local/tmp/" + request.get("clientToken").getAsString() + "/job.py",
                    request.getAsJsonObject("jobDriver").getAsJsonObject("sparkSubmit").get("entryPoint").getAsString());
        }
    }

    @Test
    void templateIdChoosesTheTemplate() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            // The templateId conf selects tpl-large, whose settings are expected in the request
            // along with fusion.
            JsonObject request = submit("--detach", "--conf", "spark.emr.serverless.templateId=tpl-large", "job.py").request();
            assertEquals("4", configs(request).get("spark.driver.cores"));
            assertEquals("true", configs(request).get("spark.sql.adaptive.enabled"));
            assertTrue(request.get("fusion").getAsBoolean());
        }
    }

    @Test
    void requestOptionsAndARunThatOutlastsItsTimeoutExits127() throws Exception {
        try (StandIn standIn = new StandIn(3000)) {
            // --timeout 1 against 3 s runs: the run outlasts its timeout and ends Failed, so the
            // exit code is 127.
            StandIn.Child child = submit("--timeout", "1", "--proxy-user", "u", "--release-version", "rv", "--packages", "g:a:1",
                    "--repositories", "r", "--conf", "spark.x=\"a b\"", "job.py");
            assertEquals(127, child.code, child.err);
            assertTrue(child.err.contains("final state is: Failed"), child.err);
            JsonObject request = child.request();
            assertEquals(1, request.get("executionTimeoutSeconds").getAsInt());
            assertEquals("rv", request.get("releaseVersion").getAsString());
            Map<String, String> configs = configs(request);
            // --proxy-user is expected to set HADOOP_USER_NAME for both the driver and the
            // executors.
            assertEquals("u", configs.get("spark.kubernetes.driverEnv.HADOOP_USER_NAME"));
            assertEquals("u", configs.get("spark.executorEnv.HADOOP_USER_NAME"));
            assertEquals("g:a:1", configs.get("spark.jars.packages"));
            assertEquals("r", configs.get("spark.jars.repositories"));
            // The double quotes around the conf value are expected to be stripped, leaving "a b".
            assertEquals("a b", configs.get("spark.x"));
            // The toolVersion tag is compared with this JVM's project.version system property.
            assertEquals(System.getProperty("project.version"), StandIn.tags(request).get("toolVersion"));
        }
    }

    @Test
    void mistakesOnTheCommandLine() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            assertTrue(submit("--status").err.contains("Missing argument for option '--status'."));
            // A resource that is neither .py nor .jar is expected to be refused with the SQL
            // file-or-expression message.
            StandIn.Child notAnApplication = submit("job.txt");
            assertTrue(notAnApplication.err.contains("no sql file or expression"), notAnApplication.err);
        }
    }
}
