// Stand-in for the service client package: only the members the tool calls, sent to the service stand-in.
package com.aliyun.emr_serverless_spark20230808.models;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetJobRunResponseBody {
    private GetJobRunResponseBodyJobRun jobRun;

    @Data
    @Accessors(chain = true)
    public static class GetJobRunResponseBodyJobRun {
        private String jobRunId;
        private String name;
        private String codeType;
        private String state;
        private String webUI;
        /** In milliseconds. */
        private Long submitTime;
        private GetJobRunResponseBodyJobRunLog log;
    }

    @Data
    @Accessors(chain = true)
    public static class GetJobRunResponseBodyJobRunLog {
        /** Names of the driver's logs, read with ListLogContents. */
        private String driverStdOut;
        private String driverStdError;
    }
}
