/*
 * Entry point of the launcher: turns the command-line arguments into a SparkSubmit, stamps it with
 * the jar's implementation version, loads the shared connection in ServerlessSparkUtil and applies
 * any --workspace-id to it, then runs the chosen action and exits with
 * ServerlessSparkUtil.returnCode. The connection is loaded first because the workspace override
 * writes into it.
 */
package org.apache.spark.launcher;

import java.util.Arrays;

import org.apache.spark.launcher.models.SparkSubmit;

public class ServerlessSparkSubmitMain {
    public static void main(String[] args) throws Exception {
        SparkSubmit sparkSubmit = org.apache.spark.launcher.utils.SparkSubmitOptionParser.parse(Arrays.asList(args));

        String packageVersion = ServerlessSparkSubmitMain.class.getPackage().getImplementationVersion();
        // getImplementationVersion reads the jar manifest and gives null when it carries no
        // version, hence the fallback.
        sparkSubmit.setToolVersion(packageVersion == null ? "dev-version" : packageVersion);

        ServerlessSparkUtil.loadConnection();
        if (sparkSubmit.getWorkspaceId() != null) {
            ServerlessSparkUtil.serverlessSparkConnection.setWorkspaceId(sparkSubmit.getWorkspaceId());
        }

        switch (sparkSubmit.getAction()) {
            case "SUBMIT":
                // Kill job run after main process is terminated
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    // The hook also runs after submitAndPoll returns normally, so it cancels only
                    // when a job run id is set and --detach was not given; user files are removed
                    // in every case.
                    if (sparkSubmit.getTargetJrId() != null && !sparkSubmit.getDetach()) {
                        ServerlessSparkUtil.cancelJobRun(sparkSubmit);
                    }

                    ServerlessSparkUtil.removeUserFiles();
                }));

                ServerlessSparkUtil.submitAndPoll(sparkSubmit);
                break;
            case "LIST":
                ServerlessSparkUtil.listJobRuns(sparkSubmit);
                break;
            case "DETAIL":
                ServerlessSparkUtil.getJobRun(sparkSubmit);
                break;
            case "STATUS":
                ServerlessSparkUtil.getJobRunState(sparkSubmit);
                break;
            case "KILL":
                ServerlessSparkUtil.cancelJobRun(sparkSubmit);
                break;
        }

        System.exit(ServerlessSparkUtil.returnCode);
    }
}
