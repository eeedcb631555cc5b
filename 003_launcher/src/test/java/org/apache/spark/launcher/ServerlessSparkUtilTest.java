/*
 * Exercises ServerlessSparkUtil against the StandIn fixture, which is opened with a seed;
 * BARE_SEED gives a workspace with no queues or templates. Each test calls loadConnection inside
 * its fixture block, because the util keeps its connection in a static field that outlives each
 * fixture. submit builds a minimal SparkSubmit, and capture collects what an action prints.
 * detachedRequest reads back the request that a detached submitAndPoll prints to standard error.
 */
package org.apache.spark.launcher;

import com.aliyun.emr.StandIn;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunRequest;
import com.google.gson.JsonObject;
import org.apache.spark.launcher.models.Conf;
import org.apache.spark.launcher.models.SparkSubmit;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.aliyun.emr.StandIn.configs;
import static com.aliyun.emr.StandIn.json;
import static com.aliyun.emr.StandIn.tags;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerlessSparkUtilTest {
    /** A workspace with no queues and no templates. */
    private static final String BARE_SEED = "{\"workspaces\":[{\"workspaceId\":\"w-local\",\"state\":\"RUNNING\",\"storage\":\"oss://ws-bucket/w-local\"}]}";

    /**
     * Conf comes as key, value pairs, so an odd count fails on conf[i + 1]. The tool version "v"
     * set here reappears as the toolVersion tag.
     */
    private static SparkSubmit submit(String appResource, String... conf) {
        SparkSubmit sparkSubmit = new SparkSubmit();
        sparkSubmit.setAppResource(appResource);
        sparkSubmit.setExtraArgs(List.of());
        sparkSubmit.setToolVersion("v");
        for (int i = 0; i < conf.length; i += 2) {
            sparkSubmit.getConf().add(Conf.builder().key(conf[i]).value(conf[i + 1]).build());
        }
        return sparkSubmit;
    }

    /**
     * Unlike Runnable, this lets the captured action throw checked exceptions.
     */
    interface Action {
        void run() throws Exception;
    }

    /** What the action printed on standard output and standard error. */
    private static String[] capture(Action action) throws Exception {
        // The old streams are put back in finally, so a failing action cannot leave later output
        // going into these buffers.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {outBytes.toString(), errBytes.toString()};
    }

    /** The request that a detached submit logged. */
    private static JsonObject detachedRequest(SparkSubmit sparkSubmit) throws Exception {
        // Detach is set on the caller's object. The request is parsed from the captured standard
        // error, which is index 1.
        sparkSubmit.setDetach(true);
        return StandIn.request(capture(() -> ServerlessSparkUtil.submitAndPoll(sparkSubmit))[1]);
    }

    @Test
    void requestDefaultsAndTheQueueAndNamePrecedence() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            ServerlessSparkUtil.loadConnection();
            // With nothing given, the name is the fixed prefix plus the client token, and the
            // queue is the seeded ws_dev_queue. Four driver and executor defaults are added.
            // spark.tags.team stays a conf and also becomes the tag team, next to workflow=false
            // and toolVersion=v.
            StartJobRunRequest defaults = ServerlessSparkUtil.buildStartJobRunRequest(submit("oss://b/x.py", "spark.tags.team", "etl"));
            assertEquals("spark-submit-tool-job-" + defaults.getClientToken(), defaults.getName());
            assertEquals("ws_dev_queue", defaults.getResourceQueueId());
            assertEquals(Map.of("spark.driver.cores", "1", "spark.driver.memory", "4g", "spark.executor.cores", "1",
                    "spark.executor.memory", "4g", "spark.tags.team", "etl"), configs(json(defaults)));
            assertEquals(Map.of("workflow", "false", "toolVersion", "v", "team", "etl"), tags(json(defaults)));

            SparkSubmit given = submit("oss://b/x.ipynb");
            given.setName("n");
            given.setQueue("q");
            // An .ipynb resource is sent with code type NOTEBOOK.
            assertEquals("NOTEBOOK", ServerlessSparkUtil.buildStartJobRunRequest(given).getCodeType());
            assertEquals("q", ServerlessSparkUtil.buildStartJobRunRequest(given).getResourceQueueId());
            assertEquals("n", ServerlessSparkUtil.buildStartJobRunRequest(given).getName());
            // A yarn queue name outranks the queue option, and a node name outranks the name
            // option.
            given.setYarnQueueName("y");
            given.setDwNodeName("node");
            assertEquals("y", ServerlessSparkUtil.buildStartJobRunRequest(given).getResourceQueueId());
            assertEquals("node", ServerlessSparkUtil.buildStartJobRunRequest(given).getName());

            // A queue id set on the static connection outranks the workspace's queue, and it lasts
            // until the next loadConnection.
            ServerlessSparkUtil.serverlessSparkConnection.setResourceQueueId("cq");
            assertEquals("cq", ServerlessSparkUtil.buildStartJobRunRequest(submit("oss://b/x.py")).getResourceQueueId());
        }
        try (StandIn bare = new StandIn(0, BARE_SEED)) {
            ServerlessSparkUtil.loadConnection();
            // A workspace with no queues falls back to dev_queue.
            assertEquals("dev_queue", ServerlessSparkUtil.buildStartJobRunRequest(submit("oss://b/x.py")).getResourceQueueId());
        }
    }

    @Test
    void localResourcesAreUploadedUnderTheTokenAndKeepTheirAlias() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            ServerlessSparkUtil.loadConnection();
            Path local = Files.createTempFile("a", ".jar");
            SparkSubmit sparkSubmit = submit("oss://b/x.py");
            // The local file is uploaded to the workspace storage under tmp/<client token>/ and
            // its path is replaced, keeping the alias dep. The oss entry is left as is, and the
            // empty alias after the last '#' is dropped.
            sparkSubmit.setSparkJars(local + "#dep,oss://b/c.jar#c," + local + "#");
            StartJobRunRequest request = ServerlessSparkUtil.buildStartJobRunRequest(sparkSubmit);
            String uploaded = "oss://ws-bucket/w-local/tmp/" + request.getClientToken() + "/" + local.getFileName();
            assertEquals(uploaded + "#dep,oss://b/c.jar#c," + uploaded, configs(json(request)).get("spark.jars"));
            // STORE holds objects as files at bucket/key.
            Path object = StandIn.STORE.resolve(uploaded.substring("oss://".length()));
            assertTrue(Files.exists(object));
            ServerlessSparkUtil.removeUserFiles();
            assertFalse(Files.exists(object));
        }
    }

    @Test
    void theTemplateFillsWhatWasNotGiven() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            ServerlessSparkUtil.loadConnection();
            // Given values beat the default template, so driver cores stay 1 and spark.files keeps
            // the given path. Executor memory 8g and the display release version come from the
            // template. The plain user conf passes through unchanged.
            SparkSubmit given = submit("oss://b/x.py", "spark.sql.shuffle.partitions", "7");
            given.setSparkDriverCores(1);
            given.setSparkFiles("oss://b/f.csv");
            JsonObject request = detachedRequest(given);
            Map<String, String> configs = configs(request);
            assertEquals("1", configs.get("spark.driver.cores"));
            assertEquals("8g", configs.get("spark.executor.memory"));
            assertEquals("oss://b/f.csv", configs.get("spark.files"));
            assertEquals("7", configs.get("spark.sql.shuffle.partitions"));
            assertEquals("Spark 3.5.5", request.get("displayReleaseVersion").getAsString());

            // With no files given, the default template's spark.files is used.
            JsonObject byDefault = detachedRequest(submit("oss://b/x.py"));
            assertEquals("oss://ws-bucket/shared/lookup.csv", configs(byDefault).get("spark.files"));

            SparkSubmit chosen = submit("oss://b/x.py");
            // Naming tpl-large picks that template over the default. The given release version is
            // sent, and the display release version is then left unset.
            chosen.setTemplateBizId("tpl-large");
            chosen.setReleaseVersion("rv");
            JsonObject large = detachedRequest(chosen);
            assertEquals("32g", configs(large).get("spark.executor.memory"));
            assertEquals("true", configs(large).get("spark.sql.adaptive.enabled"));
            assertEquals("rv", large.get("releaseVersion").getAsString());
            assertNull(large.get("displayReleaseVersion"));
        }
        try (StandIn bare = new StandIn(0, BARE_SEED)) {
            ServerlessSparkUtil.loadConnection();
            // With no templates, the 4g default driver memory holds.
            assertEquals("4g", configs(detachedRequest(submit("oss://b/x.py"))).get("spark.driver.memory"));
        }
    }

    @Test
    void replaceInternalVariableTakesKeysAndValuesLiterally() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            ServerlessSparkUtil.loadConnection();
            // Building the request records the SQL defines in the util's static state, which
            // replaceInternalVariable still reads after the fixture closes.
            SparkSubmit sparkSubmit = submit(null);
            sparkSubmit.setSqlExpression("select 1");
            sparkSubmit.getSqlDefines().addAll(List.of("a.b=$1", "c=x=y"));
            ServerlessSparkUtil.buildStartJobRunRequest(sparkSubmit);
        }
        // $1 is inserted literally, not as a group reference, and ${ a.b } with spaces matches
        // too. The dot is not a wildcard, so ${aXb} stays. c=x=y registers nothing under c, so
        // ${c} stays.
        assertEquals("$1 $1 ${aXb} ${c}", ServerlessSparkUtil.replaceInternalVariable("${a.b} ${ a.b } ${aXb} ${c}"));
    }

    @Test
    void logJobRunPrintsTheDriverLogs() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            ServerlessSparkUtil.loadConnection();
            SparkSubmit sparkSubmit = new SparkSubmit();
            // The job is started straight through the fixture's client, so logJobRun only looks it
            // up by id. Entry point and arguments go to standard output, and the driver log goes
            // to standard error.
            sparkSubmit.setTargetJrId(standIn.client.startJobRun(StandIn.WS, ServerlessSparkUtil.buildStartJobRunRequest(submit("oss://b/x.py"))).getBody().getJobRunId());
            String[] printed = capture(() -> ServerlessSparkUtil.logJobRun(sparkSubmit));
            assertEquals("entry point: oss://b/x.py\narguments: []\n", printed[0]);
            assertTrue(printed[1].contains("spark.driver.memory=4g"), printed[1]);
        }
    }
}
