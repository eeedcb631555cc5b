// Stand-in for the service client package: only the members the tool calls, sent to the service stand-in.
package com.aliyun.emr_serverless_spark20230808.models;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * A plain Lombok bean that Gson serializes by field name, whereas the SDK's class extends
 * TeaModel.
 */
@Data
@Accessors(chain = true)
public class StartJobRunRequest {
    private String regionId;
    private String clientToken;
    private String releaseVersion;
    private String displayReleaseVersion;
    private Boolean fusion;
    private String name;
    private String codeType;
    private String resourceQueueId;
    private Integer executionTimeoutSeconds;
    private JobDriver jobDriver;
    private StartJobRunRequestConfigurationOverrides configurationOverrides;
    private List<Tag> tags;

    @Data
    @Accessors(chain = true)
    public static class StartJobRunRequestConfigurationOverrides {
        private List<StartJobRunRequestConfigurationOverridesConfigurations> configurations;
    }

    @Data
    @Accessors(chain = true)
    public static class StartJobRunRequestConfigurationOverridesConfigurations {
        private String configFileName;
        private String configItemKey;
        private String configItemValue;
    }
}
