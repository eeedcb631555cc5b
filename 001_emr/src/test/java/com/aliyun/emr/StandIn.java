/*
 * Starts a ServerlessSparkService and points connection.properties at it. It also gives tests a
 * Client on the same endpoint, and helpers to seed store objects, start and query runs, and run
 * commands as child processes. Children inherit this JVM's environment, so they read the same
 * connection file and store unless start overrides variables. The JSON helpers turn a logged start
 * request, or an SDK request object, into maps of configurations and tags for assertions. Every
 * new instance rewrites the connection file, and each instance should be closed to stop its
 * service.
 */
package com.aliyun.emr;

import com.aliyun.emr_serverless_spark20230808.Client;
import com.aliyun.emr_serverless_spark20230808.models.GetJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.JobDriver;
import com.aliyun.emr_serverless_spark20230808.models.ListJobRunsRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListJobRunsResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunRequest;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.teaopenapi.models.Config;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubs.ServerlessSparkService;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Test helper: the service stand-in on a free port, with $SPARK_CONF_DIR/connection.properties
 * pointing at it and the store at $STUB_STORE_DIR (both set by the build), and the starts run in
 * child processes that inherit that environment.
 */
public class StandIn implements AutoCloseable {
    /**
     * The workspace used in the connection file, in the connection JSON and in every client call
     * made here.
     */
    public static final String WS = "w-local";
    /**
     * Fixed when the class loads; child processes find the same directory through the environment
     * they inherit.
     */
    public static final Path CONF = Paths.get(System.getenv("SPARK_CONF_DIR"));
    /**
     * Objects are files under this directory, one path per bucket/key, as put and
     * SparkSubmitIT.uploads use it.
     */
    public static final Path STORE = OSSClientBuilder.storeDir();

    public final ServerlessSparkService service;
    public final Client client;

    /** Runs take runMillis, on the seed file of stubs/. */
    public StandIn(long runMillis) throws Exception {
        // The leading slash makes the lookup absolute from the classpath root.
        this(runMillis, new String(ServerlessSparkService.class.getResourceAsStream("/seed.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    public StandIn(long runMillis, String seed) throws Exception {
        // The seed is read from a StringReader, so a test can pass its own workspaces inline, as
        // SparkSubmitIT does.
        service = new ServerlessSparkService(0, STORE, new StringReader(seed), runMillis);
        client = new Client(new Config().setEndpoint(endpoint()));
        // Written only after the service is up, because the endpoint includes the service's port.
        writeConnection("");
    }

    public String endpoint() {
        return "localhost:" + service.port();
    }

    /** The same connection as JSON, for EMR_CACL_CONNECTION. */
    public String connectionJson() {
        // Carries the same workspace and endpoint as writeConnection, but no regionId.
        return "{\"accessKeyId\":\"k\",\"accessKeySecret\":\"s\",\"workspaceId\":\"" + WS + "\",\"endpoint\":\"" + endpoint() + "\"}";
    }

    /** connection.properties with the stand-in's endpoint and workspace, plus the given lines. */
    public void writeConnection(String extraLines) throws IOException {
        // Creates the directory first, so the write also works on a fresh build directory.
        Files.createDirectories(CONF);
        // The file is replaced whole each time, and extraLines go after the endpoint line. For
        // example, "resourceQueueId=cq\n" adds a queue.
        Files.writeString(CONF.resolve("connection.properties"),
                "accessKeyId=k\naccessKeySecret=s\nregionId=local\nworkspaceId=" + WS + "\nendpoint=" + endpoint() + "\n" + extraLines);
    }

    /** Puts an object in the store, bucket/key. */
    public static void put(String object) throws IOException {
        // For example, "ws-bucket/jobs/wc.jar" becomes STORE/ws-bucket/jobs/wc.jar, and the file's
        // content is the object name itself.
        Path path = STORE.resolve(object);
        Files.createDirectories(path.getParent());
        Files.writeString(path, object);
    }

    /** Starts a run through the client stand-in; its entry point is not in the store. */
    public String startRun(String name) throws Exception {
        // A JAR run whose entry point is absent from the store; tests expect such runs to end
        // Failed.
        return client.startJobRun(WS, new StartJobRunRequest().setName(name).setCodeType("JAR")
                .setJobDriver(new JobDriver().setSparkSubmit(new JobDriver.JobDriverSparkSubmit().setEntryPoint("oss://ws-bucket/none.jar"))))
                .getBody().getJobRunId();
    }

    public String state(String jobRunId) throws Exception {
        // Reads the state string that tests compare, such as "Cancelled".
        return client.getJobRun(WS, jobRunId, new GetJobRunRequest()).getBody().getJobRun().getState();
    }

    public List<ListJobRunsResponseBody.ListJobRunsResponseBodyJobRuns> runs() throws Exception {
        // One page of at most 100 runs; tests take get(0) as the run they started first.
        return client.listJobRuns(WS, new ListJobRunsRequest().setMaxResults(100)).getBody().getJobRuns();
    }

    /** Waits up to 20 s for the workspace's first run to reach the state, and answers its id. */
    public String awaitRun(String state) throws Exception {
        // 200 polls at 100 ms apart make up the 20 second limit.
        for (int i = 0; i < 200; i++) {
            List<ListJobRunsResponseBody.ListJobRunsResponseBodyJobRuns> runs = runs();
            // Only the first listed run is checked, so this suits tests with a single run in the
            // workspace.
            if (!runs.isEmpty() && runs.get(0).getState().equals(state)) {
                return runs.get(0).getJobRunId();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no run in state " + state);
    }

    @Override
    public void close() {
        // Only the service is stopped; child processes still running are left as they are.
        service.stop();
    }

    /** The command that runs a main class on this JVM's classpath. */
    public static List<String> java(String mainClass, String... args) {
        // Uses the running JVM's java binary and classpath, so the child sees the same classes and
        // test resources.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        return command;
    }

    /** Starts the command in dir; an env value of null removes that variable. */
    public static Child start(Path dir, Map<String, String> env, List<String> command) throws IOException {
        // The child's environment starts as a copy of this JVM's, and the entries of env are
        // applied on top.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile());
        env.forEach((key, value) -> {
            if (value == null) {
                builder.environment().remove(key);
            } else {
                builder.environment().put(key, value);
            }
        });
        Child child = new Child();
        // Output goes to temp files rather than pipes, so a child that writes a lot cannot block
        // on a full pipe before await reads it.
        child.outFile = Files.createTempFile("out", ".txt").toFile();
        child.errFile = Files.createTempFile("err", ".txt").toFile();
        child.process = builder.redirectOutput(child.outFile).redirectError(child.errFile).start();
        return child;
    }

    public static Child run(List<String> command) throws Exception {
        // Runs in the current directory with no environment changes and waits for the exit.
        return start(Paths.get("."), Map.of(), command).await();
    }

    public static class Child {
        public Process process;
        public int code;
        public String out;
        public String err;
        private File outFile;
        private File errFile;

        public Child await() throws Exception {
            // Blocks until the process exits and only then reads both files, so code, out and err
            // are set only after await.
            code = process.waitFor();
            out = Files.readString(outFile.toPath());
            err = Files.readString(errFile.toPath());
            return this;
        }

        public JsonObject request() {
            return StandIn.request(err);
        }
    }

    /** The request that a start logged. */
    public static JsonObject request(String log) {
        // Takes the first line with the marker and parses from its first brace; orElseThrow fails
        // the test if no start request was logged.
        String line = log.lines().filter(l -> l.contains("start run request is: ")).findFirst().orElseThrow();
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    public static JsonObject json(Object request) {
        // Gson serializes the SDK object by field name, so configs and tags read the same keys
        // here as in the logged JSON.
        return new Gson().toJsonTree(request).getAsJsonObject();
    }

    /** The request's configuration items, key to value. */
    public static Map<String, String> configs(JsonObject request) {
        Map<String, String> configs = new LinkedHashMap<>();
        // Insertion order is kept, and a repeated key keeps its last value because put overwrites.
        for (JsonElement item : request.getAsJsonObject("configurationOverrides").getAsJsonArray("configurations")) {
            configs.put(item.getAsJsonObject().get("configItemKey").getAsString(), item.getAsJsonObject().get("configItemValue").getAsString());
        }
        return configs;
    }

    public static Map<String, String> tags(JsonObject request) {
        // The merge function keeps the later value for a duplicate key, and the LinkedHashMap
        // keeps tag order.
        return request.getAsJsonArray("tags").asList().stream().map(JsonElement::getAsJsonObject)
                .collect(Collectors.toMap(tag -> tag.get("key").getAsString(), tag -> tag.get("value").getAsString(), (a, b) -> b, LinkedHashMap::new));
    }
}
