/*
 * Loads connection settings and builds a Serverless Spark API client, then turns a parsed
 * SparkSubmit into API calls that start, describe, cancel or list job runs. loadConnection must
 * run first, because every other method reads the static connection and client it fills in. Each
 * remote call is wrapped in the shared Failsafe retry policy. submitAndPoll builds a
 * StartJobRunRequest, submits it, and unless detached polls the run until it reaches a terminal
 * state. The job run id, the stop flag and returnCode are shared as static state between the
 * retried lambdas and the polling loop.
 */
package com.aliyun.emr.utils;

import com.aliyun.emr.log.Logger;
import com.aliyun.emr.log.LoggerFactory;
import com.aliyun.emr.models.Connection;
import com.aliyun.emr.models.SparkSubmit;
import com.aliyun.emr_serverless_spark20230808.Client;
import com.aliyun.emr_serverless_spark20230808.models.CancelJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.CancelJobRunResponse;
import com.aliyun.emr_serverless_spark20230808.models.GetJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.GetJobRunResponse;
import com.aliyun.emr_serverless_spark20230808.models.JobDriver;
import com.aliyun.emr_serverless_spark20230808.models.ListJobRunsRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListJobRunsResponse;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunResponse;
import com.aliyun.emr_serverless_spark20230808.models.Tag;
import com.aliyun.teaopenapi.models.Config;
import com.google.gson.Gson;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import java.io.FileReader;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class ServerlessSparkUtil {
    private final static Logger LOGGER = LoggerFactory.get(ServerlessSparkUtil.class);
    /**
     * Filled by loadConnection and read by every request builder and call below; it is null until
     * loadConnection has run.
     */
    private static Connection serverlessSparkConnection;
    private static Client client;
    /**
     * Stays 0 unless submitAndPoll sees a terminal state other than Success, in which case it
     * becomes 127.
     */
    public static int returnCode = 0;

    public static void loadConnection() throws Exception {
        // A JSON connection in this environment variable takes precedence, and no properties file
        // is read at all in that case.
        String dwConnection = System.getenv("EMR_CACL_CONNECTION");
        if (dwConnection != null) {
            serverlessSparkConnection = new Gson().fromJson(dwConnection, Connection.class);
        } else {
            Properties prop = new Properties();
            String sparkConfDir = System.getenv("SPARK_CONF_DIR");
            // Without SPARK_CONF_DIR the file comes from the classpath; a missing resource gives a
            // null stream, which Properties.load rejects with an exception.
            if (sparkConfDir == null) {
                try (InputStream in = ServerlessSparkUtil.class.getResourceAsStream("/connection.properties")) {
                    prop.load(in);
                }
            } else {
                // A missing file here throws out of loadConnection, so no client is created.
                try (FileReader reader = new FileReader(sparkConfDir + "/connection.properties")) {
                    prop.load(reader);
                }
            }

            // Keys absent from the file come back from getProperty as null and are stored as null.
            serverlessSparkConnection = new Connection();
            serverlessSparkConnection.setAccessKeyId(prop.getProperty("accessKeyId"));
            serverlessSparkConnection.setAccessKeySecret(prop.getProperty("accessKeySecret"));
            serverlessSparkConnection.setSecurityToken(prop.getProperty("securityToken"));
            serverlessSparkConnection.setWorkspaceId(prop.getProperty("workspaceId"));
            serverlessSparkConnection.setEndpoint(prop.getProperty("endpoint"));
            serverlessSparkConnection.setRegionId(prop.getProperty("regionId"));
            serverlessSparkConnection.setResourceQueueId(prop.getProperty("resourceQueueId"));
            serverlessSparkConnection.setReleaseVersion(prop.getProperty("releaseVersion"));
            serverlessSparkConnection.setNetworkServiceId(prop.getProperty("networkServiceId"));
        }

        // Only credentials, region and endpoint configure the client; workspace, queue, release
        // version and network service stay on the connection for building requests.
        Config config = new Config();
        config.setAccessKeyId(serverlessSparkConnection.getAccessKeyId())
                .setAccessKeySecret(serverlessSparkConnection.getAccessKeySecret())
                .setSecurityToken(serverlessSparkConnection.getSecurityToken())
                .setRegionId(serverlessSparkConnection.getRegionId())
                .setEndpoint(serverlessSparkConnection.getEndpoint());
        client = new Client(config);
    }

    private static String generateClientToken() {
        // The UUID is 32 lowercase hex digits once the dashes are removed, and only the first 16
        // are kept as the idempotency token and default name suffix.
        return UUID.randomUUID().toString().replace("-", "").toLowerCase().substring(0, 16);
    }

    /**
     * Requires loadConnection to have run, and throws when the main resource is missing or is
     * neither a .py nor a .jar file.
     */
    public static StartJobRunRequest buildStartJobRunRequest(SparkSubmit sparkSubmit) throws Exception {
        String clientToken = generateClientToken();
        StartJobRunRequest startJobRunRequest = new StartJobRunRequest();
        startJobRunRequest.setClientToken(clientToken);
        startJobRunRequest.setReleaseVersion(serverlessSparkConnection.getReleaseVersion());
        // This generated name is replaced further down when --name was given.
        startJobRunRequest.setName("spark-submit-tool-job-" + clientToken);
        startJobRunRequest.setRegionId(serverlessSparkConnection.getRegionId());

        JobDriver jobDriver = new JobDriver();
        JobDriver.JobDriverSparkSubmit jobDriverSparkSubmit = new JobDriver.JobDriverSparkSubmit();
        jobDriver.setSparkSubmit(jobDriverSparkSubmit);
        startJobRunRequest.setJobDriver(jobDriver);

        String appResource = sparkSubmit.getAppResource();
        if (appResource == null) {
            throw new Exception("no main application");
        }
        // The resource suffix alone picks the code type: "main.py" gives PYTHON, "app.jar" gives
        // JAR, and "app.zip" throws.
        if (appResource.endsWith(".py")) {
            startJobRunRequest.setCodeType("PYTHON");
        } else if (appResource.endsWith(".jar")) {
            startJobRunRequest.setCodeType("JAR");
        } else {
            throw new Exception("not supported main application file suffix: " + appResource);
        }

        String name = sparkSubmit.getName();
        if (name != null) {
            startJobRunRequest.setName(name);
        }

        // Queue precedence is the command-line --queue, then resourceQueueId from the connection,
        // then the fixed "dev_queue".
        String queue = sparkSubmit.getQueue();
        if (queue != null) {
            startJobRunRequest.setResourceQueueId(queue);
        } else if (serverlessSparkConnection.getResourceQueueId() != null) {
            startJobRunRequest.setResourceQueueId(serverlessSparkConnection.getResourceQueueId());
        } else {
            startJobRunRequest.setResourceQueueId("dev_queue");
        }

        jobDriverSparkSubmit.setEntryPoint(appResource);
        // The extra args are whatever the parser left after the main resource, and they are passed
        // to the application unchanged.
        jobDriverSparkSubmit.setEntryPointArguments(sparkSubmit.getExtraArgs());
        List<String> sparkSubmitParameters = new ArrayList<>();
        // Each params entry becomes "key value", and the entries are joined with spaces; for
        // example --class com.example.Main, which the parser's default branch stores, becomes
        // "--class com.example.Main".
        for (Map.Entry<String, String> opt : sparkSubmit.getParams().entrySet()) {
            sparkSubmitParameters.add(opt.getKey() + " " + opt.getValue());
        }
        jobDriverSparkSubmit.setSparkSubmitParameters(StringsUtil.join(sparkSubmitParameters, " "));

        StartJobRunRequest.StartJobRunRequestConfigurationOverrides configurationOverrides = new StartJobRunRequest.StartJobRunRequestConfigurationOverrides();
        startJobRunRequest.setConfigurationOverrides(configurationOverrides);

        List<StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations> configurations = new ArrayList<>();
        configurationOverrides.setConfigurations(configurations);

        // Driver and executor settings are always sent, defaulting to 1 core and "1g" when neither
        // the dedicated flag nor the matching --conf key set them.
        int driverCores = sparkSubmit.getSparkDriverCores() != null ? sparkSubmit.getSparkDriverCores() : 1;
        int executorCores = sparkSubmit.getSparkExecutorCores() != null ? sparkSubmit.getSparkExecutorCores() : 1;
        String driverMemory = sparkSubmit.getSparkDriverMemory() != null ? sparkSubmit.getSparkDriverMemory() : "1g";
        String executorMemory = sparkSubmit.getSparkExecutorMemory() != null ? sparkSubmit.getSparkExecutorMemory() : "1g";
        configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.driver.cores").setConfigItemValue(Integer.toString(driverCores)));
        configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.driver.memory").setConfigItemValue(driverMemory));
        configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.executor.cores").setConfigItemValue(Integer.toString(executorCores)));
        configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.executor.memory").setConfigItemValue(executorMemory));
        // The remaining dedicated settings are sent only when present, so the service applies its
        // own values otherwise.
        if (sparkSubmit.getSparkNumExecutors() != null) {
            configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.executor.instances").setConfigItemValue(sparkSubmit.getSparkNumExecutors().toString()));
        }
        if (sparkSubmit.getSparkArchives() != null) {
            configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.archives").setConfigItemValue(sparkSubmit.getSparkArchives()));
        }
        if (sparkSubmit.getSparkPyFiles() != null) {
            configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.submit.pyFiles").setConfigItemValue(sparkSubmit.getSparkPyFiles()));
        }
        if (sparkSubmit.getSparkFiles() != null) {
            configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.files").setConfigItemValue(sparkSubmit.getSparkFiles()));
        }
        if (sparkSubmit.getSparkJars() != null) {
            configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.jars").setConfigItemValue(sparkSubmit.getSparkJars()));
        }
        // The network service id comes only from the connection settings, never from the command
        // line.
        if (serverlessSparkConnection.getNetworkServiceId() != null) {
            configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey("spark.emr.serverless.network.service.name").setConfigItemValue(serverlessSparkConnection.getNetworkServiceId()));
        }

        // Arrays.asList is fixed-size, so it is copied into an ArrayList to allow the spark.tags
        // entries below to be appended.
        List<Tag> tags = new ArrayList<>(Arrays.asList(new Tag().setKey("workflow").setValue("false")));

        for (String conf : sparkSubmit.getConf()) {
            // Only a conf entry that splits into exactly two parts is sent: "spark.tags.team=data"
            // adds a config item plus a tag team=data, while "a=b=c" or "k=" is skipped.
            String[] confArr = conf.split("=");
            if (confArr.length == 2) {
                configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey(confArr[0]).setConfigItemValue(confArr[1]));
                if (confArr[0].startsWith("spark.tags.")) {
                    tags.add(new Tag().setKey(confArr[0].replace("spark.tags.", "")).setValue(confArr[1]));
                }
            }
        }
        startJobRunRequest.setTags(tags);
        return startJobRunRequest;
    }

    // for polling
    private static final Set<String> needTermStates = new HashSet<>(Arrays.asList("Success", "Failed", "Cancelled"));
    /**
     * Only these states are logged with the runtime UI link while polling; a state in neither set
     * is not logged and does not stop the loop.
     */
    private static final Set<String> needPollStates = new HashSet<>(Arrays.asList("Running", "Submitted", "Cancelling"));

    /**
     * Any exception triggers one retry after 3 seconds, so each call gets at most two attempts
     * before the last failure propagates out of run.
     */
    private static final RetryPolicy<Object> retryPolicy = RetryPolicy.builder()
            .handle(Exception.class)
            .withDelay(Duration.ofSeconds(3))
            .withMaxRetries(1)
            .build();

    /**
     * Static so the submission lambda can assign it, since a lambda cannot assign a local
     * variable; the polling loop then reads it.
     */
    private static String jobRunId;
    /**
     * Set to true inside the polling lambda and checked by the loop after each retried attempt
     * completes.
     */
    private static boolean needTerm = false;

    /**
     * Logs the whole job run as JSON for the id given with --detail.
     */
    public static void getJobRun(SparkSubmit sparkSubmit) {
        LOGGER.info("start get job run: " + sparkSubmit.getTargetJrId());
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), getJobRunRequest);
            LOGGER.info("job run id detail is: " + new Gson().toJson(getJobRunResponse.getBody().getJobRun()));
        });
    }

    /**
     * Same lookup as getJobRun, but logs only the state.
     */
    public static void getJobRunState(SparkSubmit sparkSubmit) {
        LOGGER.info("start get job run: " + sparkSubmit.getTargetJrId());
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), getJobRunRequest);
            LOGGER.info("job run state is: " + getJobRunResponse.getBody().getJobRun().getState());
        });
    }

    /**
     * Asks the service to cancel the run named by --kill and logs the response body.
     */
    public static void cancelJobRun(SparkSubmit sparkSubmit) {
        LOGGER.info("start cancel job run: " + sparkSubmit.getTargetJrId());
        CancelJobRunRequest cancelJobRunRequest = new CancelJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            CancelJobRunResponse cancelJobRunResponse = client.cancelJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), cancelJobRunRequest);
            LOGGER.info("cancel job run success: " + new Gson().toJson(cancelJobRunResponse.getBody()));
        });
    }

    /**
     * maxResults and nextToken are set only when given, so an unset option leaves paging to the
     * service defaults.
     */
    public static void listJobRuns(SparkSubmit sparkSubmit) {
        LOGGER.info("start listing job run");
        ListJobRunsRequest listJobRunsRequest = new ListJobRunsRequest();
        if (sparkSubmit.getMaxResults() != null) {
            listJobRunsRequest.setMaxResults(sparkSubmit.getMaxResults());
        }
        if (sparkSubmit.getNextToken() != null) {
            listJobRunsRequest.setNextToken(sparkSubmit.getNextToken());
        }
        Failsafe.with(retryPolicy).run(() -> {
            ListJobRunsResponse listJobRunsResponse = client.listJobRuns(serverlessSparkConnection.getWorkspaceId(), listJobRunsRequest);
            LOGGER.info("list job run success: " + new Gson().toJson(listJobRunsResponse.getBody()));
        });
    }

    /**
     * If submission still fails after the retry, the exception propagates and no polling starts.
     */
    public static void submitAndPoll(SparkSubmit sparkSubmit) throws Exception {
        StartJobRunRequest startJobRunRequest = buildStartJobRunRequest(sparkSubmit);
        LOGGER.info("start run request is: " + new Gson().toJson(startJobRunRequest));
        Failsafe.with(retryPolicy).run(() -> {
            StartJobRunResponse startJobRunResponse = client.startJobRun(serverlessSparkConnection.getWorkspaceId(), startJobRunRequest);
            jobRunId = startJobRunResponse.getBody().getJobRunId();
        });

        // In detached mode the method returns right after submission, so returnCode stays 0
        // whatever the job later does.
        if (sparkSubmit.getDetach()) {
            return;
        }

        // Each iteration makes one retried getJobRun call; a failed attempt waits 3 seconds before
        // retrying, and success waits 5 seconds inside the lambda.
        while (true) {
            Failsafe.with(retryPolicy).run(() -> {
                GetJobRunRequest getJobRunRequest = new GetJobRunRequest()
                        .setRegionId(serverlessSparkConnection.getRegionId());
                GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), jobRunId, getJobRunRequest);
                String state = getJobRunResponse.getBody().getJobRun().getState();
                if (needPollStates.contains(state)) {
                    LOGGER.info("job run id is : " + jobRunId + ", state is: " + state);
                    if (getJobRunResponse.getBody().getJobRun().getWebUI() != null) {
                        LOGGER.info("click this link to view spark runtime ui: " + getJobRunResponse.getBody().getJobRun().getWebUI());
                    }
                }
                if (needTermStates.contains(state)) {
                    needTerm = true;
                    // The comparison ignores case, so "Success" keeps returnCode 0, while Failed
                    // or Cancelled sets 127.
                    if (!state.equalsIgnoreCase("success")) {
                        returnCode = 127;
                    }
                    LOGGER.info("job run id is : " + jobRunId + ", final state is: " + state + ", stop polling");
                    if (getJobRunResponse.getBody().getJobRun().getWebUI() != null) {
                        LOGGER.info("click this link to view spark history ui: " + getJobRunResponse.getBody().getJobRun().getWebUI());
                    }
                }
                // The sleep runs even after a terminal state, adding 5 seconds before the loop
                // breaks.
                Thread.sleep(5000);
            });
            // The loop exits only once the lambda has seen a terminal state; a failure after the
            // retry throws out of submitAndPoll instead.
            if (needTerm) {
                break;
            }
        }
    }
}
