// Stand-in for the service client package: only the members the tool calls, sent to the service stand-in.
package com.aliyun.emr_serverless_spark20230808.models;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
public class ListWorkspaceQueuesResponseBody {
    private List<ListWorkspaceQueuesResponseBodyQueues> queues;

    @Data
    @Accessors(chain = true)
    public static class ListWorkspaceQueuesResponseBodyQueues {
        private String queueName;
    }
}
