/*
 * Submits Spark work to a serverless Spark service from spark-submit style options and follows it
 * to completion. loadConnection must run first: it reads credentials and workspace settings from
 * an environment JSON or a connection.properties file, picks reachable API and OSS endpoints, and
 * fills the static client, ossClient and serverlessSparkConnection that every other method reads.
 * submitAndPoll optionally merges a template into the SparkSubmit and turns it into a
 * StartJobRunRequest, uploading local files to the workspace bucket on the way. It then starts the
 * run with retries, polls every five seconds until a terminal state and prints the driver logs,
 * reporting progress over a local socket when a Spark launcher started the process. The other
 * public methods query, list, log or cancel an existing run by its target id, and removeUserFiles
 * deletes the objects that uploads created.
 */
package org.apache.spark.launcher;

import com.aliyun.emr.log.Logger;
import com.aliyun.emr.log.LoggerFactory;
import com.aliyun.emr.models.Connection;
import com.aliyun.emr.utils.StringsUtil;
import com.aliyun.emr_serverless_spark20230808.Client;
import com.aliyun.emr_serverless_spark20230808.models.CancelJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.CancelJobRunResponse;
import com.aliyun.emr_serverless_spark20230808.models.GetJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.GetJobRunResponse;
import com.aliyun.emr_serverless_spark20230808.models.GetTemplateRequest;
import com.aliyun.emr_serverless_spark20230808.models.GetTemplateResponse;
import com.aliyun.emr_serverless_spark20230808.models.JobDriver;
import com.aliyun.emr_serverless_spark20230808.models.ListJobRunsRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListJobRunsResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListLogContentsRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListLogContentsResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListTemplateRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListTemplateResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListWorkspaceQueuesRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListWorkspaceQueuesResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListWorkspacesRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListWorkspacesResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunResponse;
import com.aliyun.emr_serverless_spark20230808.models.Tag;
import com.aliyun.emr_serverless_spark20230808.models.Template;
import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.common.comm.SignVersion;
import com.aliyun.teaopenapi.models.Config;
import com.google.gson.Gson;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.launcher.models.Conf;
import org.apache.spark.launcher.models.SparkSubmit;
import org.apache.spark.launcher.utils.NetworkUtil;

/**
 * All state is static, so a process holds one connection, one current run id and one list of
 * uploaded files at a time.
 */
public class ServerlessSparkUtil {

    private static final Logger LOGGER = LoggerFactory.get(ServerlessSparkUtil.class);

    /**
     * Filled by loadConnection and read by every request for the workspace id, region, default
     * queue, release version and network service id.
     */
    public static Connection serverlessSparkConnection;
    /**
     * API client, assigned at the end of loadConnection; it is null until then, so any call made
     * before loadConnection throws.
     */
    private static Client client;

    /**
     * Object storage client used for uploads and deletions; if its setup in loadConnection throws,
     * it keeps its previous value, which is null on a first load.
     */
    private static OSS ossClient;

    /**
     * Process result: stays 0 unless polling ends in a terminal state other than Success, which
     * sets it to 127.
     */
    public static int returnCode = 0;

    private static final String SPARK_SQL_MAIN_CLASS = "org.apache.spark.sql.hive.thriftserver.SparkSQLCLIDriver";

    /**
     * True only when both launcher environment variables are present; sendLauncherMessage does
     * nothing while it is false.
     */
    public static Boolean fromSparkLauncher = false;

    /**
     * Opened only when fromSparkLauncher is true; out wraps its output stream and carries
     * serialized LauncherProtocol messages.
     */
    public static Socket socket;

    public static ObjectOutputStream out;

    /**
     * Set when the connection comes from the EMR_CACL_CONNECTION JSON; uploadLocalFile then adds
     * an extra prefix to object keys.
     */
    public static Boolean isDw = false;

    /**
     * Must run before any other method, in this order: launcher handshake if requested, connection
     * settings, OSS client, API client. Errors from opening the launcher socket or reading the
     * properties file propagate, but an OSS setup error is only logged.
     */
    public static void loadConnection() throws Exception {
        // Both the port and the secret must be set; the Hello message, which carries the secret,
        // is the first object written to the socket.
        if (Objects.nonNull(System.getenv("_SPARK_LAUNCHER_PORT")) && Objects.nonNull(System.getenv("_SPARK_LAUNCHER_SECRET"))) {
            LOGGER.info("launch from spark launcher port: " + System.getenv("_SPARK_LAUNCHER_PORT"));
            fromSparkLauncher = true;
            socket = new Socket("localhost", Integer.parseInt(System.getenv("_SPARK_LAUNCHER_PORT")));
            out = new ObjectOutputStream(socket.getOutputStream());
            sendLauncherMessage(new LauncherProtocol.Hello(System.getenv("_SPARK_LAUNCHER_SECRET"), "3.5.5"));
        }
        // A JSON connection in this variable takes precedence over any properties file, and its
        // endpoint is used exactly as given.
        String dwConnection = System.getenv("EMR_CACL_CONNECTION");
        if (dwConnection != null) {
            isDw = true;
            serverlessSparkConnection = new Gson().fromJson(dwConnection, Connection.class);
        } else {
            Properties prop = new Properties();
            String sparkConfDir = System.getenv("SPARK_CONF_DIR");
            // Without SPARK_CONF_DIR the file is read from the classpath root; with it, the file
            // is read from that directory.
            if (sparkConfDir == null) {
                try (InputStream in = ServerlessSparkUtil.class.getResourceAsStream("/connection.properties")) {
                    prop.load(in);
                }
            } else {
                try (FileReader reader = new FileReader(sparkConfDir + "/connection.properties")) {
                    prop.load(reader);
                }
            }
            String regionId = prop.getProperty("regionId");

            serverlessSparkConnection = new Connection();
            serverlessSparkConnection.setAccessKeyId(prop.getProperty("accessKeyId"));
            serverlessSparkConnection.setAccessKeySecret(prop.getProperty("accessKeySecret"));
            serverlessSparkConnection.setSecurityToken(prop.getProperty("securityToken"));
            serverlessSparkConnection.setWorkspaceId(prop.getProperty("workspaceId"));

            // The VPC host is used when a probe reaches it, otherwise the public host; both are
            // built from regionId alone.
            String vpcEndpoint = "emr-serverless-spark-vpc." + regionId + ".aliyuncs.com";
            String endpoint = "emr-serverless-spark." + regionId + ".aliyuncs.com";
            if (NetworkUtil.isReachable("https://" + vpcEndpoint)) {
                serverlessSparkConnection.setEndpoint(vpcEndpoint);
            } else {
                serverlessSparkConnection.setEndpoint(endpoint);
            }
            // Checked after the reachability probe, so an explicit endpoint property wins, but the
            // probe still runs first.
            if (prop.getProperty("endpoint") != null) {
                serverlessSparkConnection.setEndpoint(prop.getProperty("endpoint"));
            }

            serverlessSparkConnection.setRegionId(regionId);
            serverlessSparkConnection.setResourceQueueId(prop.getProperty("resourceQueueId"));
            serverlessSparkConnection.setReleaseVersion(prop.getProperty("releaseVersion"));
            serverlessSparkConnection.setNetworkServiceId(prop.getProperty("networkServiceId"));
        }
        // Built from the connection in both branches, so the JSON and the properties paths end
        // with the same client setup.
        Config config = new Config();
        config.setAccessKeyId(serverlessSparkConnection.getAccessKeyId());
        config.setAccessKeySecret(serverlessSparkConnection.getAccessKeySecret());
        config.setSecurityToken(serverlessSparkConnection.getSecurityToken());
        config.setRegionId(serverlessSparkConnection.getRegionId());
        config.setEndpoint(serverlessSparkConnection.getEndpoint());

        try {
            // Same preference as the API endpoint: the internal OSS host when reachable, otherwise
            // the public one, with no property that overrides it.
            String ossInternalEndpoint = "oss-" + serverlessSparkConnection.getRegionId() + "-internal.aliyuncs.com";
            String ossEndpoint = "oss-" + serverlessSparkConnection.getRegionId() + ".aliyuncs.com";
            if (NetworkUtil.isReachable("https://" + ossInternalEndpoint)) {
                serverlessSparkConnection.setOssEndpoint(ossInternalEndpoint);
            } else {
                serverlessSparkConnection.setOssEndpoint(ossEndpoint);
            }
            ClientBuilderConfiguration clientBuilderConfiguration = new ClientBuilderConfiguration();
            clientBuilderConfiguration.setSignatureVersion(SignVersion.V4);
            // With a security token, the provider gets the token together with the key pair;
            // without one, only the key pair is passed.
            if (serverlessSparkConnection.getSecurityToken() != null) {
                DefaultCredentialProvider credentialsProvider = new DefaultCredentialProvider(
                        serverlessSparkConnection.getAccessKeyId(), serverlessSparkConnection.getAccessKeySecret(),
                        serverlessSparkConnection.getSecurityToken());
                ossClient = OSSClientBuilder.create()
                        .endpoint(serverlessSparkConnection.getOssEndpoint())
                        .credentialsProvider(credentialsProvider)
                        .clientConfiguration(clientBuilderConfiguration)
                        .region(serverlessSparkConnection.getRegionId())
                        .build();
            } else {
                DefaultCredentialProvider credentialsProvider = new DefaultCredentialProvider(
                        serverlessSparkConnection.getAccessKeyId(), serverlessSparkConnection.getAccessKeySecret());
                ossClient = OSSClientBuilder.create()
                        .endpoint(serverlessSparkConnection.getOssEndpoint())
                        .credentialsProvider(credentialsProvider)
                        .clientConfiguration(clientBuilderConfiguration)
                        .region(serverlessSparkConnection.getRegionId())
                        .build();
            }
        } catch (Exception e) {
            // Only logged, so the method still builds the API client and a run can be submitted
            // even though object uploads and deletes depend on ossClient.
            LOGGER.warning("initialize oss client error: " + e.getMessage());
        }
        client = new Client(config);
    }

    private static String rewriteResourceConf(String confValue, String clientToken) throws Exception {
        if (confValue == null) {
            return null;
        }
        List<String> finalResource = new ArrayList<>();
        for (String resource : confValue.split(",")) {
            String alias = null;
            if (resource.contains("#")) {
                // lastIndexOf makes only the text after the final # the alias; a trailing # gives
                // no alias but is still stripped, so 'x.py#' uploads x.py and comes back without a
                // #.
                int idx = resource.lastIndexOf("#");
                if (idx != resource.length() - 1) { // have alias
                    alias = resource.substring(idx + 1);
                }
                resource = resource.substring(0, idx);
            }

            if (!resource.startsWith("oss://") && !resource.startsWith("dls://")) {
                resource = uploadLocalFile(resource, clientToken);
            }
            if (alias != null) {
                resource = resource + "#" + alias;
            }
            finalResource.add(resource);
        }
        LOGGER.info("rewrite resource conf: " + finalResource);
        return String.join(",", finalResource);
    }

    /**
     * Takes the first 16 of the 32 hex characters of a random UUID. The same value serves as the
     * request client token, the upload folder for this submit and the suffix of the default job
     * name.
     */
    private static String generateClientToken() {
        return UUID.randomUUID().toString().replace("-", "").toLowerCase().substring(0, 16);
    }

    /**
     * True only when the first conf with this key has a non-null value: map turns a null value
     * into an empty Optional, so a key present with a null value counts as absent.
     */
    private static boolean containsConfKey(String confKey, List<Conf> sparkConfs) {
        return sparkConfs.stream().filter(conf -> conf.getKey().equals(confKey)).findFirst().map(Conf::getValue).isPresent();
    }

    /**
     * Converts the parsed options into one StartJobRunRequest and mutates sparkSubmit on the way:
     * resource lists are rewritten to remote URIs, extra conf entries are appended and SQL
     * arguments are set. Every upload happens here, under a single client-token folder, before
     * anything is submitted.
     */
    public static StartJobRunRequest buildStartJobRunRequest(SparkSubmit sparkSubmit) throws Exception {
        String clientToken = generateClientToken();
        if (sparkSubmit.getSparkJars() != null) {
            sparkSubmit.setSparkJars(rewriteResourceConf(sparkSubmit.getSparkJars(), clientToken));
        }
        // The keytab is put in front of the files list before the rewrite, so it is uploaded and
        // shipped with them; e.g. keytab /k/u.keytab and files a.txt give '/k/u.keytab,a.txt'.
        if (sparkSubmit.getKeytab() != null) {
            if (sparkSubmit.getSparkFiles() == null) {
                sparkSubmit.setSparkFiles(sparkSubmit.getKeytab());
            } else {
                sparkSubmit.setSparkFiles(sparkSubmit.getKeytab() + "," + sparkSubmit.getSparkFiles());
            }
        }
        if (sparkSubmit.getSparkFiles() != null) {
            sparkSubmit.setSparkFiles(rewriteResourceConf(sparkSubmit.getSparkFiles(), clientToken));
        }
        if (sparkSubmit.getSparkPyFiles() != null) {
            sparkSubmit.setSparkPyFiles(rewriteResourceConf(sparkSubmit.getSparkPyFiles(), clientToken));
        }
        if (sparkSubmit.getSparkArchives() != null) {
            sparkSubmit.setSparkArchives(rewriteResourceConf(sparkSubmit.getSparkArchives(), clientToken));
        }
        StartJobRunRequest startJobRunRequest = new StartJobRunRequest();
        startJobRunRequest.setClientToken(clientToken);
        // A release version given in the options overrides the one from the connection.
        if (serverlessSparkConnection.getReleaseVersion() != null) {
            startJobRunRequest.setReleaseVersion(serverlessSparkConnection.getReleaseVersion());
        }
        if (sparkSubmit.getReleaseVersion() != null) {
            startJobRunRequest.setReleaseVersion(sparkSubmit.getReleaseVersion());
        }
        if (sparkSubmit.getDisplayVersion() != null) {
            startJobRunRequest.setDisplayReleaseVersion(sparkSubmit.getDisplayVersion());
        }
        if (sparkSubmit.getFusion() != null) {
            startJobRunRequest.setFusion(sparkSubmit.getFusion());
        }
        // The whole value is treated as one path, uploaded when local and passed as a conf entry
        // instead of a submit parameter.
        if (sparkSubmit.getDriverClassPath() != null) {
            String driverClassPath = sparkSubmit.getDriverClassPath();
            if (!driverClassPath.startsWith("oss://") && !driverClassPath.startsWith("dls://")) { // is local resource, need to upload to oss
                driverClassPath = uploadLocalFile(driverClassPath, clientToken);
            }
            sparkSubmit.getConf().add(Conf.builder().key("spark.emr.serverless.user.defined.jars").value(driverClassPath).build());
        }
        if (sparkSubmit.getSparkJarsRepository() != null) {
            sparkSubmit.getConf().add(Conf.builder().key("spark.jars.repositories").value(sparkSubmit.getSparkJarsRepository()).build());
        }
        if (sparkSubmit.getSparkJarsPackages() != null) {
            sparkSubmit.getConf().add(Conf.builder().key("spark.jars.packages").value(sparkSubmit.getSparkJarsPackages()).build());
        }
        // Default name; it is replaced below by the node name or by --name when either is given.
        startJobRunRequest.setName("spark-submit-tool-job-" + clientToken);
        startJobRunRequest.setRegionId(serverlessSparkConnection.getRegionId());
        JobDriver jobDriver = new JobDriver();
        JobDriver.JobDriverSparkSubmit jobDriverSparkSubmit = new JobDriver.JobDriverSparkSubmit();
        jobDriver.setSparkSubmit(jobDriverSparkSubmit);
        startJobRunRequest.setJobDriver(jobDriver);
        String appResource = sparkSubmit.getAppResource();
        List<String> sparkSubmitParameters = new ArrayList<>();
        // spark sql
        for (String item : sparkSubmit.getSqlDefines()) {
            // Only defines that split into exactly two parts are recorded: 'n=5' maps n to 5,
            // while 'a=b=c' and 'a=' are skipped. This runs before the SQL branch so that
            // replaceInternalVariable sees them, and because the map is static, entries from
            // earlier builds in the process remain.
            String[] items = item.split("=");
            if (items.length == 2) {
                internalVariableMapping.put(items[0], items[1]);
            }
        }
        // Without an application file the run is SQL. An inline expression has the defines
        // substituted locally, while a SQL file is uploaded when local and gets each define as a
        // --hivevar pair. Having neither is an error.
        if (appResource == null) { // appResource not submit, just use spark sql --class org.apache.spark.sql.hive.thriftserver.SparkSQLCLIDriver -e "sql" or -f file
            startJobRunRequest.setCodeType("SQL");
            sparkSubmitParameters.add("--class");
            sparkSubmitParameters.add(SPARK_SQL_MAIN_CLASS);
            if (sparkSubmit.getSqlExpression() != null) {
                // E.g. with define n=5, 'select ${ n }' becomes 'select 5' before it is sent with
                // -e.
                String content = replaceInternalVariable(sparkSubmit.getSqlExpression());
                sparkSubmit.setExtraArgs(Arrays.asList("-e", content));
            } else if (sparkSubmit.getSqlFile() != null) {
                if (!sparkSubmit.getSqlFile().startsWith("oss://") && !sparkSubmit.getSqlFile().startsWith("dls://")) { // is local resource, need to upload to oss
                    String ossSqlFile = uploadLocalFile(sparkSubmit.getSqlFile(), clientToken);
                    sparkSubmit.setSqlFile(ossSqlFile);
                }
                List<String> extraArgs = new ArrayList<>(Arrays.asList("-f", sparkSubmit.getSqlFile()));
                if (!sparkSubmit.getSqlDefines().isEmpty()) {
                    for (String sqlDefine : sparkSubmit.getSqlDefines()) {
                        extraArgs.addAll(Arrays.asList("--hivevar", sqlDefine));
                    }
                }
                sparkSubmit.setExtraArgs(extraArgs);
            } else {
                throw new Exception("no sql file or expression");
            }
        } else {
            // The code type comes from the suffix alone. .py and .jar are case-sensitive, the
            // notebook suffix is accepted only in all-lower or all-upper case, and anything else,
            // such as .PY or .zip, is rejected before the main file is uploaded.
            if (appResource.endsWith(".py")) { // pyspark
                startJobRunRequest.setCodeType("PYTHON");
            } else if (appResource.endsWith(".jar")) {
                startJobRunRequest.setCodeType("JAR");
            } else if (appResource.endsWith(".ipynb") || appResource.endsWith(".IPYNB")) {
                startJobRunRequest.setCodeType("NOTEBOOK");
            } else {
                throw new Exception("not supported main application file suffix: " + appResource);
            }
            if (!appResource.startsWith("oss://") && !appResource.startsWith("dls://")) { // is local resource, need to upload to oss
                appResource = uploadLocalFile(appResource, clientToken);
            }
        }

        String name = sparkSubmit.getName();
        // Name precedence: node name first, then --name, then the generated default.
        if (sparkSubmit.getDwNodeName() != null) {
            startJobRunRequest.setName(sparkSubmit.getDwNodeName());
        } else if (name != null) {
            startJobRunRequest.setName(name);
        }
        String queue = sparkSubmit.getQueue();
        String yarnQueueName = sparkSubmit.getYarnQueueName();
        // Queue precedence: yarn queue name, then --queue, then the connection's resourceQueueId,
        // then the first queue of the workspace dev environment, and finally the literal
        // dev_queue.
        if (yarnQueueName != null) {
            startJobRunRequest.setResourceQueueId(yarnQueueName);
        } else if (queue != null) {
            startJobRunRequest.setResourceQueueId(queue);
        } else if (serverlessSparkConnection.getResourceQueueId() != null) {
            startJobRunRequest.setResourceQueueId(serverlessSparkConnection.getResourceQueueId());
        } else {
            String defaultQueue = getDefaultQueue();
            if (defaultQueue == null) {
                LOGGER.info("no dev queue found in workspace, trying dev_queue...");
                defaultQueue = "dev_queue";
            }
            startJobRunRequest.setResourceQueueId(defaultQueue);
        }

        // For SQL runs appResource is still null, so there is no entry point; the CLI driver class
        // and the -e or -f arguments carry the work.
        jobDriverSparkSubmit.setEntryPoint(appResource);
        jobDriverSparkSubmit.setEntryPointArguments(sparkSubmit.getExtraArgs());
        // Each option becomes 'key value', e.g. key --k with value v gives '--k v', and all are
        // joined by spaces after any SQL --class pair.
        for (Map.Entry<String, String> opt : sparkSubmit.getParams().entrySet()) {
            sparkSubmitParameters.add(opt.getKey() + " " + opt.getValue());
        }
        jobDriverSparkSubmit.setSparkSubmitParameters(StringsUtil.join(sparkSubmitParameters, " "));

        StartJobRunRequest.StartJobRunRequestConfigurationOverrides configurationOverrides = new StartJobRunRequest.StartJobRunRequestConfigurationOverrides();
        startJobRunRequest.setConfigurationOverrides(configurationOverrides);
        List<StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations> configurations = new ArrayList<>();
        configurationOverrides.setConfigurations(configurations);

        // Driver and executor always get explicit values: 1 core and 4g unless given on the
        // command line or filled earlier from a template.
        int driverCores = sparkSubmit.getSparkDriverCores() != null ? sparkSubmit.getSparkDriverCores() : 1;
        int executorCores = sparkSubmit.getSparkExecutorCores() != null ? sparkSubmit.getSparkExecutorCores() : 1;
        String driverMemory = sparkSubmit.getSparkDriverMemory() != null ? sparkSubmit.getSparkDriverMemory() : "4g";
        String executorMemory = sparkSubmit.getSparkExecutorMemory() != null ? sparkSubmit.getSparkExecutorMemory() : "4g";
        configurations.add(
                new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                        .setConfigFileName("spark-defaults.conf")
                        .setConfigItemKey("spark.driver.cores")
                        .setConfigItemValue(Integer.toString(driverCores)));
        configurations.add(
                new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                        .setConfigFileName("spark-defaults.conf")
                        .setConfigItemKey("spark.driver.memory")
                        .setConfigItemValue(driverMemory));
        configurations.add(
                new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                        .setConfigFileName("spark-defaults.conf")
                        .setConfigItemKey("spark.executor.cores")
                        .setConfigItemValue(Integer.toString(executorCores)));
        configurations.add(
                new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                        .setConfigFileName("spark-defaults.conf")
                        .setConfigItemKey("spark.executor.memory")
                        .setConfigItemValue(executorMemory));
        // The entries below are added only when set; the resource lists already hold remote URIs
        // from the rewrite above.
        if (sparkSubmit.getSparkNumExecutors() != null) {
            configurations.add(
                    new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                            .setConfigFileName("spark-defaults.conf")
                            .setConfigItemKey("spark.executor.instances")
                            .setConfigItemValue(sparkSubmit.getSparkNumExecutors().toString()));
        }
        if (sparkSubmit.getSparkArchives() != null) {
            configurations.add(
                    new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                            .setConfigFileName("spark-defaults.conf")
                            .setConfigItemKey("spark.archives")
                            .setConfigItemValue(sparkSubmit.getSparkArchives()));
        }
        if (sparkSubmit.getSparkPyFiles() != null) {
            configurations.add(
                    new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                            .setConfigFileName("spark-defaults.conf")
                            .setConfigItemKey("spark.submit.pyFiles")
                            .setConfigItemValue(sparkSubmit.getSparkPyFiles()));
        }
        if (sparkSubmit.getSparkFiles() != null) {
            configurations.add(
                    new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                            .setConfigFileName("spark-defaults.conf")
                            .setConfigItemKey("spark.files")
                            .setConfigItemValue(sparkSubmit.getSparkFiles()));
        }
        if (sparkSubmit.getSparkJars() != null) {
            configurations.add(
                    new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                            .setConfigFileName("spark-defaults.conf")
                            .setConfigItemKey("spark.jars")
                            .setConfigItemValue(sparkSubmit.getSparkJars()));
        }
        // The network service id comes only from the connection settings, never from the command
        // line.
        if (serverlessSparkConnection.getNetworkServiceId() != null) {
            configurations.add(
                    new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                            .setConfigFileName("spark-defaults.conf")
                            .setConfigItemKey("spark.emr.serverless.network.service.name")
                            .setConfigItemValue(serverlessSparkConnection.getNetworkServiceId()));
        }
        // keytab
        if (sparkSubmit.getKeytab() != null && sparkSubmit.getConf().stream().noneMatch(conf -> conf.getKey().equals("spark.kerberos.keytab"))) {
            // Only the file name is used because the keytab was shipped as a file above; e.g.
            // /home/u/u.keytab gives u.keytab. This is skipped when spark.kerberos.keytab is
            // already among the confs.
            String fileName = sparkSubmit.getKeytab().substring(sparkSubmit.getKeytab().lastIndexOf("/") + 1);
            sparkSubmit.getConf().add(Conf.builder().key("spark.kerberos.keytab").value(fileName).build());
        }
        // The principal is added only if no conf already sets spark.kerberos.principal.
        if (sparkSubmit.getPrincipal() != null && sparkSubmit.getConf().stream().noneMatch(conf -> conf.getKey().equals("spark.kerberos.principal"))) {
            sparkSubmit.getConf().add(Conf.builder().key("spark.kerberos.principal").value(sparkSubmit.getPrincipal()).build());
        }
        // Every run carries these two tags; spark.tags.* confs below can add more.
        List<Tag> tags = new ArrayList<>(Arrays.asList(
                new Tag().setKey("workflow").setValue("false"),
                new Tag().setKey("toolVersion").setValue(sparkSubmit.getToolVersion())
        ));
        // The proxy user becomes HADOOP_USER_NAME in both the driver and the executor
        // environments.
        if (sparkSubmit.getProxyUser() != null) {
            configurations.add(
                    new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                            .setConfigFileName("spark-defaults.conf")
                            .setConfigItemKey("spark.kubernetes.driverEnv.HADOOP_USER_NAME")
                            .setConfigItemValue(sparkSubmit.getProxyUser()));
            configurations.add(
                    new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                            .setConfigFileName("spark-defaults.conf")
                            .setConfigItemKey("spark.executorEnv.HADOOP_USER_NAME")
                            .setConfigItemValue(sparkSubmit.getProxyUser()));
        }
        // User and template confs, plus the ones appended above, are added after the derived
        // entries and keep their list order.
        for (Conf conf : sparkSubmit.getConf()) {
            configurations.add(
                    new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations()
                            .setConfigFileName("spark-defaults.conf")
                            .setConfigItemKey(conf.getKey())
                            .setConfigItemValue(conf.getValue()));
            // E.g. conf spark.tags.team=data also becomes the tag team=data.
            if (conf.getKey().startsWith("spark.tags.")) {
                tags.add(new Tag().setKey(conf.getKey().replace("spark.tags.", "")).setValue(conf.getValue()));
            }
        }
        startJobRunRequest.setTags(tags);

        // The timeout is passed through unchanged as the execution timeout in seconds.
        if (sparkSubmit.getTimeout() != null) {
            startJobRunRequest.setExecutionTimeoutSeconds(sparkSubmit.getTimeout());
        }
        return startJobRunRequest;

    }

    /**
     * States in which a run no longer changes: seeing one ends polling, and cancelJobRun does
     * nothing for a run already in one.
     */
    private static final Set<String> needTermStates = new HashSet<>(Arrays.asList(
            "Success", "Failed", "Cancelled"
    ));

    /**
     * While polling, these states only produce a progress log line and, for Running, a launcher
     * RUNNING message.
     */
    private static final Set<String> needPollStates = new HashSet<>(Arrays.asList(
            "Running", "Submitted", "Cancelling"
    ));

    /**
     * Used for polling and queries: up to 20 retries on any exception, with the delay doubling
     * from 1 s up to a 600 s cap (1, 2, 4 ... 512, then 600).
     */
    private static final RetryPolicy<Object> retryPolicy = RetryPolicy.builder()
            .handle(Exception.class)
            .withMaxRetries(20)
            .withBackoff(1, 600, ChronoUnit.SECONDS).build();

    /**
     * Used only for submission: up to 3 retries with the delay doubling from 1 s up to a 10 s cap,
     * so at most four attempts.
     */
    private static final RetryPolicy<Object> startJobRunRetryPolicy = RetryPolicy.builder()
            .handle(Exception.class)
            .withMaxRetries(3)
            .withBackoff(1, 10, ChronoUnit.SECONDS).build();

    /**
     * Set by submitAndPoll from the start response and read by its poll loop.
     */
    private static String jobRunId;

    /**
     * Loop flag for submitAndPoll, set once a terminal state is seen.
     */
    private static boolean needTerm = false;

    /**
     * Prints the name, code type, state and web UI of the target run, one per line; the whole call
     * is retried under retryPolicy.
     */
    public static void getJobRun(SparkSubmit sparkSubmit) {
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), getJobRunRequest);
            List<String> items = Arrays.asList(
                    "Name: " + getJobRunResponse.getBody().getJobRun().getName(),
                    "Type: " + getJobRunResponse.getBody().getJobRun().getCodeType(),
                    "State: " + getJobRunResponse.getBody().getJobRun().getState(),
                    "WebUI: " + getJobRunResponse.getBody().getJobRun().getWebUI()
            );
            System.out.println(StringUtils.join(items, "\n"));
        });
    }

    /**
     * Prints only the bare state string of the target run, retried under retryPolicy.
     */
    public static void getJobRunState(SparkSubmit sparkSubmit) {
        LOGGER.info("start get job run: " + sparkSubmit.getTargetJrId());
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), getJobRunRequest);
            System.out.println(getJobRunResponse.getBody().getJobRun().getState());
        });
    }

    /**
     * Reads the target run first: a run already in a terminal state is left alone, and a run
     * submitted less than 30 s ago gets the rest of those 30 s before the cancel. E.g. a run
     * submitted 12000 ms ago waits 18000 ms. Any failure in this check, including an interrupted
     * sleep, is swallowed and the cancel goes ahead under retryPolicy.
     */
    public static void cancelJobRun(SparkSubmit sparkSubmit) {
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        try {
            GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), getJobRunRequest);
            if (needTermStates.contains(getJobRunResponse.getBody().getJobRun().getState())) {
                LOGGER.info("job run is already in term state: " + getJobRunResponse.getBody().getJobRun().getState());
                return;
            }
            // The submit time is treated as epoch milliseconds.
            long runTime = System.currentTimeMillis() - getJobRunResponse.getBody().getJobRun().getSubmitTime();
            long minRunTime = 30000;
            if (runTime <= minRunTime) {
                LOGGER.info("waiting for job run start up to\ufffd\ufffd\ufffd " + minRunTime + " ms");
                Thread.sleep(minRunTime - runTime);
            }
        } catch (Exception ignored) {
        }
        CancelJobRunRequest cancelJobRunRequest = new CancelJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            LOGGER.info("start cancel job run: " + sparkSubmit.getTargetJrId());
            CancelJobRunResponse cancelJobRunResponse = client.cancelJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), cancelJobRunRequest);
            LOGGER.info("cancel job run success: " + new Gson().toJson(cancelJobRunResponse.getBody()));
        });
    }

    /**
     * Sends the driver stdout lines to standard output and the stderr lines to the log, each after
     * writeLogContent's 10 s wait.
     */
    public static void logJobRun(SparkSubmit sparkSubmit) {
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), getJobRunRequest);
            LOGGER.info("=======================stdout=======================\n");
            writeLogContent(getJobRunResponse.getBody().getJobRun().getLog().getDriverStdOut(), true);
            LOGGER.info("=======================stderr=======================\n");
            writeLogContent(getJobRunResponse.getBody().getJobRun().getLog().getDriverStdError(), false);
        });
    }

    /**
     * Lists only the Running and Submitted runs of the workspace as a tab-separated table;
     * maxResults and nextToken are passed through when given.
     */
    public static void listJobRuns(SparkSubmit sparkSubmit) {
        ListJobRunsRequest listJobRunsRequest = new ListJobRunsRequest();
        if (sparkSubmit.getMaxResults() != null) {
            listJobRunsRequest.setMaxResults(sparkSubmit.getMaxResults());
        }
        if (sparkSubmit.getNextToken() != null) {
            listJobRunsRequest.setNextToken(sparkSubmit.getNextToken());
        }
        listJobRunsRequest.setStates(Arrays.asList("Running", "Submitted"));
        Failsafe.with(retryPolicy).run(() -> {
            List<String> headers = Arrays.asList("ApplicationId", "Name", "Type", "State");
            ListJobRunsResponse listJobRunsResponse = client.listJobRuns(serverlessSparkConnection.getWorkspaceId(), listJobRunsRequest);
            System.out.println(StringUtils.join(headers, "\t"));
            listJobRunsResponse.getBody().getJobRuns().forEach(jobRun -> {
                List<String> items = Arrays.asList(
                        jobRun.getJobRunId(),
                        jobRun.getName(),
                        jobRun.getCodeType(),
                        jobRun.getState()
                );
                System.out.println(StringUtils.join(items, "\t"));
            });
        });
    }

    /**
     * Launcher messages go CONNECTED, then, unless detached, the app id and SUBMITTED, RUNNING on
     * polls that see Running, and at the end FAILED when the state is not Success, always followed
     * by FINISHED. The template is merged before the build so its values can fill the request.
     */
    public static void submitAndPoll(SparkSubmit sparkSubmit) throws Exception {
        sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.CONNECTED));
        // Either the template flag or an explicit template id triggers the merge.
        if (sparkSubmit.getEnableTemplate() || sparkSubmit.getTemplateBizId() != null) {
            applyTemplate(sparkSubmit);
        }
        StartJobRunRequest startJobRunRequest = buildStartJobRunRequest(sparkSubmit);
        // The same request, and so the same client token and uploaded files, is sent on each
        // retry. The run id is stored on sparkSubmit as well, where methods such as cancelJobRun
        // read the target id.
        Failsafe.with(startJobRunRetryPolicy).run(() -> {
            LOGGER.info("start run request is: " + new Gson().toJson(startJobRunRequest));
            StartJobRunResponse startJobRunResponse;
            try {
                startJobRunResponse = client.startJobRun(serverlessSparkConnection.getWorkspaceId(), startJobRunRequest);
            } catch (Exception e) {
                LOGGER.info("start job run failed: " + e.getMessage());
                // Rethrown unchecked so that Failsafe sees the failure and retries it.
                throw new RuntimeException(e.getMessage());
            }
            jobRunId = startJobRunResponse.getBody().getJobRunId();
            sparkSubmit.setTargetJrId(jobRunId);
        });
        // Detached mode prints the id and returns without polling, SQL temp-file cleanup or logs.
        if (sparkSubmit.getDetach()) {
            System.out.println(jobRunId + " is running in detach mode");
            return;
        }
        sendLauncherMessage(new LauncherProtocol.SetAppId(jobRunId));
        sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.SUBMITTED));
        // The loop ends only through needTerm; once retryPolicy's retries are used up, the
        // exception leaves both the loop and the method.
        do {
            // Each iteration is one retried status read. The 5 s sleep sits inside the retried
            // block, so a poll happens about every five seconds plus request time.
            Failsafe.with(retryPolicy).run(() -> {
                GetJobRunRequest getJobRunRequest = new GetJobRunRequest().setRegionId(serverlessSparkConnection.getRegionId());
                GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), jobRunId, getJobRunRequest);
                String state = getJobRunResponse.getBody().getJobRun().getState();
                if (needPollStates.contains(state)) {
                    // Sent on every poll that sees Running, and only when a Spark launcher started
                    // the process.
                    if (fromSparkLauncher && state.equalsIgnoreCase("running")) {
                        sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.RUNNING));
                    }
                    LOGGER.info("job run id is : " + jobRunId + ", state is: " + state);
                    if (getJobRunResponse.getBody().getJobRun().getWebUI() != null) {
                        LOGGER.info("click this link to view spark runtime ui: " + getJobRunResponse.getBody().getJobRun().getWebUI());
                    }
                }
                if (needTermStates.contains(state)) {
                    needTerm = true;
                    // Failed or Cancelled gives exit code 127 and a FAILED message; FINISHED is
                    // sent for every terminal state.
                    if (!state.equalsIgnoreCase("success")) {
                        sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.FAILED));
                        returnCode = 127;
                    }
                    sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.FINISHED));
                    LOGGER.info("job run id is : " + jobRunId + ", final state is: " + state + ", stop polling");
                    if (getJobRunResponse.getBody().getJobRun().getWebUI() != null) {
                        LOGGER.info("click this link to view spark history ui: " + getJobRunResponse.getBody().getJobRun().getWebUI());
                    }
                    if (sparkSubmit.getSqlTmpFile() != null) {
                        String bucket = sparkSubmit.getSqlTmpFile().replace("oss://", "").split("/")[0];
                        String key = sparkSubmit.getSqlTmpFile().replace("oss://" + bucket + "/", "");
                        try {
                            ossClient.deleteObject(bucket, key);
                        } catch (Exception e) {
                            LOGGER.info("error delete object: " + e.getMessage());
                        }
                    }

                    // Logs are fetched only when the run has log info. Each stream waits 10 s
                    // first, so finishing takes about 20 s longer.
                    if (getJobRunResponse.getBody().getJobRun().getLog() != null) {
                        String stdoutUrl = getJobRunResponse.getBody().getJobRun().getLog().getDriverStdOut();
                        String stderrUrl = getJobRunResponse.getBody().getJobRun().getLog().getDriverStdError();
                        LOGGER.info("=======================stdout=======================\n");
                        writeLogContent(stdoutUrl, true);
                        LOGGER.info("=======================stderr=======================\n");
                        writeLogContent(stderrUrl, false);
                    }
                }
                Thread.sleep(5000);
            });
        } while (!needTerm);
    }

    /**
     * Fills unset submit options from a template: the one named by templateBizId, or the one the
     * service returns for a request without an id. The first template whose name equals
     * templateName replaces it when such a template exists. Command-line values win and template
     * values only fill nulls. Any error is logged and the submit continues without the template.
     */
    private static void applyTemplate(SparkSubmit sparkSubmit) {
        try {
            GetTemplateRequest getTemplateRequest = new GetTemplateRequest();
            if (sparkSubmit.getTemplateBizId() != null) {
                getTemplateRequest.setTemplateBizId(sparkSubmit.getTemplateBizId());
            }
            GetTemplateResponse getTemplateResponse = client.getTemplate(serverlessSparkConnection.getWorkspaceId(), getTemplateRequest);
            // A response without a biz id means no template applies and nothing is changed.
            if (getTemplateResponse.getBody().getData().getBizId() == null) {
                LOGGER.info("no default template, apply nothing");
                return;
            }
            Boolean templateFusion = getTemplateResponse.getBody().getData().getFusion();
            String templateDisplayVersion = getTemplateResponse.getBody().getData().getDisplaySparkVersion();
            Integer templateDriverCores = getTemplateResponse.getBody().getData().getSparkDriverCores();
            Integer templateExecutorCores = getTemplateResponse.getBody().getData().getSparkExecutorCores();
            // Template memory is in bytes and becomes whole GiB by integer division: 8589934592
            // gives 8g, while 1.5 GiB truncates to 1g.
            String templateDriverMemory = getTemplateResponse.getBody().getData().getSparkDriverMemory() / 1024 / 1024 / 1024 + "g";
            String templateExecutorMemory = getTemplateResponse.getBody().getData().getSparkExecutorMemory() / 1024 / 1024 / 1024 + "g";
            List<Conf> templateConf = getTemplateResponse.getBody().getData().getSparkConf().stream()
                    .map(item -> Conf.builder().key(item.getKey()).value(item.getValue()).build()).collect(Collectors.toList());

            // The name lookup lists the templates and takes the first exact match; without a
            // match, the values of the fetched template stay.
            if (sparkSubmit.getTemplateName() != null) {
                ListTemplateRequest listTemplateRequest = new ListTemplateRequest();
                listTemplateRequest.setRegionId(serverlessSparkConnection.getRegionId());
                ListTemplateResponse listTemplateResponse = client.listTemplate(serverlessSparkConnection.getWorkspaceId(), listTemplateRequest);
                Optional<Template> template = listTemplateResponse.getBody().getData().stream().filter(item -> item.getName().equals(sparkSubmit.getTemplateName())).findFirst();
                if (template.isPresent()) {
                    Template namedTemplate = template.get();
                    templateFusion = namedTemplate.getFusion();
                    templateDisplayVersion = namedTemplate.getDisplaySparkVersion();
                    templateDriverCores = namedTemplate.getSparkDriverCores();
                    templateExecutorCores = namedTemplate.getSparkExecutorCores();
                    templateDriverMemory = namedTemplate.getSparkDriverMemory() / 1024 / 1024 / 1024 + "g";
                    templateExecutorMemory = namedTemplate.getSparkExecutorMemory() / 1024 / 1024 / 1024 + "g";
                    templateConf = namedTemplate.getSparkConf().stream().map(item -> Conf.builder().key(item.getKey()).value(item.getValue()).build()).collect(Collectors.toList());
                }
            }
            // Confs with an empty key are dropped from whichever template was chosen.
            templateConf = templateConf.stream().filter(item -> !item.getKey().isEmpty()).collect(Collectors.toList());
            // Release settings come from the template only when no release version was given. In
            // that case the display version is always taken from it, and fusion only when unset.
            if (sparkSubmit.getReleaseVersion() == null) {
                if (sparkSubmit.getFusion() == null) {
                    sparkSubmit.setFusion(templateFusion);
                }
                sparkSubmit.setDisplayVersion(templateDisplayVersion);
            }
            if (sparkSubmit.getSparkDriverCores() == null) {
                sparkSubmit.setSparkDriverCores(templateDriverCores);
            }
            if (sparkSubmit.getSparkExecutorCores() == null) {
                sparkSubmit.setSparkExecutorCores(templateExecutorCores);
            }
            if (sparkSubmit.getSparkDriverMemory() == null) {
                sparkSubmit.setSparkDriverMemory(templateDriverMemory);
            }
            if (sparkSubmit.getSparkExecutorMemory() == null) {
                sparkSubmit.setSparkExecutorMemory(templateExecutorMemory);
            }
            // Template confs come first and user confs after them. A template's spark.files,
            // spark.jars, spark.archives or spark.submit.pyFiles entry is dropped when the
            // matching command-line option is set, so e.g. --jars x.jar suppresses the template's
            // spark.jars.
            if (sparkSubmit.getConf() == null) {
                sparkSubmit.setConf(templateConf);
            } else {
                List<Conf> tmpConf = new ArrayList<>();
                templateConf.forEach(conf -> {
                    switch (conf.getKey()) {
                        case "spark.files":
                            if (sparkSubmit.getSparkFiles() == null) {
                                tmpConf.add(conf);
                            }
                            break;
                        case "spark.jars":
                            if (sparkSubmit.getSparkJars() == null) {
                                tmpConf.add(conf);
                            }
                            break;
                        case "spark.archives":
                            if (sparkSubmit.getSparkArchives() == null) {
                                tmpConf.add(conf);
                            }
                            break;
                        case "spark.submit.pyFiles":
                            if (sparkSubmit.getSparkPyFiles() == null) {
                                tmpConf.add(conf);
                            }
                            break;
                        default:
                            if (!conf.getKey().isEmpty()) {
                                tmpConf.add(conf);
                            }
                            break;
                    }
                });
                tmpConf.addAll(sparkSubmit.getConf());
                sparkSubmit.setConf(tmpConf);
            }
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }

    /**
     * Waits 10 s, then requests the named log with length 100000 from offset 0; nothing beyond
     * that single page is fetched. Stdout lines go to standard output and the others to the log,
     * and any error while fetching is only logged.
     */
    private static void writeLogContent(String fileName, boolean stdout) {
        try {
            // An interrupt is only logged and cuts the wait short.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            LOGGER.warning("sleep error: " + e.getMessage());
        }
        ListLogContentsRequest listLogContentsRequest = new ListLogContentsRequest()
                .setRegionId(serverlessSparkConnection.getRegionId())
                .setFileName(fileName)
                .setLength(100000)
                .setOffset(0);
        try {
            ListLogContentsResponse listLogContentsResponse = client.listLogContents(serverlessSparkConnection.getWorkspaceId(), listLogContentsRequest);
            if (listLogContentsResponse != null) {
                listLogContentsResponse.getBody().getListLogContent().getContents().forEach(content -> {
                    if (stdout) {
                        System.out.println(content.getLineContent());
                    } else {
                        LOGGER.info(content.getLineContent());
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.warning("fetch log content error: " + e.getMessage());
        }
    }

    private static List<String> userFiles = new ArrayList<>();

    private static String uploadLocalFile(String appResource, String clientToken) {
        // check workspace bucket
        String bucket = getWorkspaceBucket();
        // Only the text after the last / names the object.
        String[] appResourceFileName = appResource.split("/");
        if (bucket != null) {
            String key = serverlessSparkConnection.getWorkspaceId() + "/tmp/" + clientToken + "/" + appResourceFileName[appResourceFileName.length - 1];
            if (isDw) {
                key = ".dataworks/" + key;
            }
            LOGGER.info("start putting object to : " + bucket + ", key: " + key);
            ossClient.putObject(bucket, key, new File(appResource));
            LOGGER.info("success putting object to : " + bucket + ", key: " + key);
            appResource = "oss://" + bucket + "/" + key;
            userFiles.add(appResource);
        }
        return appResource;
    }

    public static void removeUserFiles() {
        // Listed only when there is something to remove, so a failed listing is not met again on exit.
        String bucket = userFiles.isEmpty() ? null : getWorkspaceBucket();
        for (String fileName : userFiles) {
            String key = fileName.replace("oss://" + bucket + "/", "");
            LOGGER.info("remove object from : " + bucket + ", key: " + key);
            try {
                ossClient.deleteObject(bucket, key);
            } catch (Exception e) {
                LOGGER.info("delete object error: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the name of the first queue in the workspace dev environment, or null when there is
     * none or the call fails.
     */
    private static String getDefaultQueue() {
        ListWorkspaceQueuesRequest listWorkspaceQueuesRequest = new ListWorkspaceQueuesRequest();
        listWorkspaceQueuesRequest.setEnvironment("dev");
        try {
            ListWorkspaceQueuesResponse listWorkspaceQueuesResponse = client.listWorkspaceQueues(serverlessSparkConnection.getWorkspaceId(), listWorkspaceQueuesRequest);
            if (listWorkspaceQueuesResponse.getBody().getQueues().isEmpty()) {
                return null;
            } else {
                return listWorkspaceQueuesResponse.getBody().getQueues().get(0).getQueueName();
            }
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
            return null;
        }
    }

    private static String getWorkspaceBucket() {
        ListWorkspacesRequest listWorkspacesRequest = new ListWorkspacesRequest();
        listWorkspacesRequest.setState("RUNNING");
        listWorkspacesRequest.setMaxResults(1000);

        try {
            List<String> storageList = client.listWorkspaces(listWorkspacesRequest).getBody().getWorkspaces().stream()
                    .filter(item -> item.getWorkspaceId().equals(serverlessSparkConnection.getWorkspaceId()))
                    .map(ListWorkspacesResponseBody.ListWorkspacesResponseBodyWorkspaces::getStorage).collect(Collectors.toList());
            if (storageList.isEmpty()) {
                return null;
            }
            String storage = storageList.get(0);
            if (!storage.startsWith("oss://")) {
                return null;
            }
            storage = storage.replace("oss://", "");
            String bucket = storage.split("/")[0];
            // Everything after the first dot of the host part is dropped.
            return bucket.split("\\.")[0];
        } catch (Exception e) {
            throw new IllegalStateException("list workspaces error: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces each ${key} reference, with optional spaces inside the braces, by its define value.
     * The key is quoted so regex characters in it match literally, and quoteReplacement keeps $
     * and backslashes in values literal. E.g. with n=5, '${n} and ${ n }' gives '5 and 5';
     * references without a define are left as they are.
     */
    public static String replaceInternalVariable(String sql) {
        for (Map.Entry<String, String> entry : internalVariableMapping.entrySet()) {
            Pattern p = Pattern.compile("\\$\\{\\s*" + Pattern.quote(entry.getKey()) + "\\s*}");
            sql = p.matcher(sql).replaceAll(Matcher.quoteReplacement(entry.getValue()));
        }
        return sql;
    }

    /**
     * Filled by buildStartJobRunRequest from sqlDefines; being static, it persists across builds
     * in one process.
     */
    private static final Map<String, String> internalVariableMapping = new HashMap<>();

    /**
     * Does nothing unless a Spark launcher started the process; a write error is logged and never
     * thrown, so a launcher problem does not stop the run.
     */
    private static void sendLauncherMessage(LauncherProtocol.Message message) {
        if (fromSparkLauncher) {
            // the message class only, a Hello message carries the launcher secret
            LOGGER.info("writing message to launcher: " + message.getClass().getSimpleName());
            try {
                // Flushed after each object so the launcher receives it at once.
                out.writeObject(message);
                out.flush();
            } catch (IOException e) {
                LOGGER.info("error writing message to launcher: " + e.getMessage());
            }
        }
    }


}
