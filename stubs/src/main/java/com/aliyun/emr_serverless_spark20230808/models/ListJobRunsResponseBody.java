// Stand-in for the service client package: only the members the tool calls, sent to the service stand-in.
package com.aliyun.emr_serverless_spark20230808.models;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
public class ListJobRunsResponseBody {
    private List<ListJobRunsResponseBodyJobRuns> jobRuns;
    private String nextToken;
    private Integer maxResults;
    private Integer totalCount;

    @Data
    @Accessors(chain = true)
    public static class ListJobRunsResponseBodyJobRuns {
        private String jobRunId;
        private String name;
        private String codeType;
        private String state;
    }
}
