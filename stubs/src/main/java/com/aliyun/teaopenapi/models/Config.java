// Stand-in for the service client package: the connection settings the tool passes to the client.
package com.aliyun.teaopenapi.models;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Holds far fewer settings than the real Config.
 */
@Data
@Accessors(chain = true)
public class Config {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String regionId;
    /** host:port of the service. */
    private String endpoint;
}
