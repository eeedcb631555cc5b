/*
 * Parses the command-line arguments into a SparkSubmit, loads connection settings, then runs the
 * one ServerlessSparkUtil operation that matches the action and exits with the code left in
 * ServerlessSparkUtil.returnCode.
 */
package com.aliyun.emr;

import com.aliyun.emr.models.SparkSubmit;
import com.aliyun.emr.utils.ServerlessSparkUtil;
import com.aliyun.emr.utils.SparkSubmitOptionParser;

import java.util.Arrays;

public class ServerlessSparkSubmitMain {
    public static void main(String[] args) throws Exception {
        SparkSubmit sparkSubmit = SparkSubmitOptionParser.parse(Arrays.asList(args));
        ServerlessSparkUtil.loadConnection();
        // do actions
        switch (sparkSubmit.getAction()) {
            // SparkSubmit starts its action as SUBMIT, so this branch runs when the parser sets no
            // other action.
            case "SUBMIT" :
                ServerlessSparkUtil.submitAndPoll(sparkSubmit);
                break;
            case "DETAIL" :
                ServerlessSparkUtil.getJobRun(sparkSubmit);
                break;
            case "STATUS" :
                ServerlessSparkUtil.getJobRunState(sparkSubmit);
                break;
            case "KILL" :
                ServerlessSparkUtil.cancelJobRun(sparkSubmit);
                break;
            case "LIST" :
                ServerlessSparkUtil.listJobRuns(sparkSubmit);
                break;
            // An unrecognized action runs nothing and exits with whatever returnCode already
            // holds.
            default: break;
        }

        System.exit(ServerlessSparkUtil.returnCode);
    }
}
