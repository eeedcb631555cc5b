/*
 * Holds credentials, endpoints, and the workspace, queue, network and release settings used to
 * reach the serverless Spark service; Lombok's @Data generates the accessors.
 */
package com.aliyun.emr.models;

import lombok.Data;

@Data
public class Connection {
  private String accessKeyId;
  private String accessKeySecret;
  private String securityToken;

  private String endpoint;
  private String ossEndpoint;
  private String regionId;
  private String workspaceId;
  private String resourceQueueId;
  private String networkServiceId;
  private String releaseVersion;
}
