// Stand-in for the object-store client: its settings, kept and not used.
package com.aliyun.oss;

import com.aliyun.oss.common.comm.SignVersion;

public class ClientBuilderConfiguration {
    private SignVersion signatureVersion;

    public void setSignatureVersion(SignVersion signatureVersion) {
        this.signatureVersion = signatureVersion;
    }
}
