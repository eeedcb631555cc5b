// Stand-in for the service client package: only the members the tool calls, sent to the service stand-in.
package com.aliyun.emr_serverless_spark20230808.models;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
public class Template {
    private String bizId;
    private String name;
    private Boolean isDefault;
    private Boolean fusion;
    private String displaySparkVersion;
    private Integer sparkDriverCores;
    private Integer sparkExecutorCores;
    /** In bytes. */
    private Long sparkDriverMemory;
    private Long sparkExecutorMemory;
    private List<TemplateSparkConf> sparkConf;

    @Data
    @Accessors(chain = true)
    public static class TemplateSparkConf {
        private String key;
        private String value;
    }
}
