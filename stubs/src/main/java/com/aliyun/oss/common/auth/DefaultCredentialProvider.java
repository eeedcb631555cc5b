// Stand-in for the object-store client: a key pair, with a token for temporary credentials.
package com.aliyun.oss.common.auth;

public class DefaultCredentialProvider {
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String securityToken;

    public DefaultCredentialProvider(String accessKeyId, String secretAccessKey) {
        this(accessKeyId, secretAccessKey, null);
    }

    public DefaultCredentialProvider(String accessKeyId, String secretAccessKey, String securityToken) {
        // Unlike the real provider, this does not reject a null or empty key.
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.securityToken = securityToken;
    }
}
