// Stand-in for the service client package: only the members the tool calls, sent to the service stand-in.
package com.aliyun.emr_serverless_spark20230808.models;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CancelJobRunResponseBody {
    private String jobRunId;
}
