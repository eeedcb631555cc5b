/*
 * Checks how ServerlessSparkUtil builds a StartJobRunRequest from parsed options: built-in
 * defaults first, command-line values over them, then the queue and network service from the
 * loaded connection. loadConnection reads the file that StandIn writes, so it is called again
 * after writeConnection changes that file.
 */
package com.aliyun.emr.utils;

import com.aliyun.emr.StandIn;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunRequest;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;

import static com.aliyun.emr.StandIn.configs;
import static com.aliyun.emr.StandIn.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerlessSparkUtilTest {
    private static StartJobRunRequest build(String... args) throws Exception {
        // Parses and builds in process; no run is started.
        return ServerlessSparkUtil.buildStartJobRunRequest(SparkSubmitOptionParser.parse(Arrays.asList(args)));
    }

    @Test
    void defaultsThenTheCommandLineThenTheConnectionForTheQueue() throws Exception {
        try (StandIn standIn = new StandIn(0)) {
            ServerlessSparkUtil.loadConnection();
            // A .py resource gives code type PYTHON, and with no --name the name is expected to be
            // derived from the client token.
            StartJobRunRequest defaults = build("x.py");
            assertEquals("PYTHON", defaults.getCodeType());
            assertEquals("spark-submit-tool-job-" + defaults.getClientToken(), defaults.getName());
            // dev_queue is expected when neither the command line nor the connection names a
            // queue.
            assertEquals("dev_queue", defaults.getResourceQueueId());
            assertEquals(Map.of("spark.driver.cores", "1", "spark.driver.memory", "1g", "spark.executor.cores", "1",
                    "spark.executor.memory", "1g"), configs(json(defaults)));

            StartJobRunRequest given = build("--name", "n", "--queue", "q", "--executor-memory", "2g", "--jars", "oss://b/a.jar", "x.jar");
            assertEquals("JAR", given.getCodeType());
            assertEquals("n", given.getName());
            assertEquals("q", given.getResourceQueueId());
            assertEquals("2g", configs(json(given)).get("spark.executor.memory"));
            assertEquals("oss://b/a.jar", configs(json(given)).get("spark.jars"));

            // Rewrites connection.properties; the change only takes effect after the next
            // loadConnection.
            standIn.writeConnection("resourceQueueId=cq\nnetworkServiceId=net\n");
            ServerlessSparkUtil.loadConnection();
            StartJobRunRequest fromConnection = build("x.py");
            assertEquals("cq", fromConnection.getResourceQueueId());
            assertEquals("net", configs(json(fromConnection)).get("spark.emr.serverless.network.service.name"));
        }
    }
}
