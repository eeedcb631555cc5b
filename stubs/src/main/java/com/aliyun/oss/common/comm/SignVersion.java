// Stand-in for the object-store client: the signature version the tool asks for.
package com.aliyun.oss.common.comm;

public enum SignVersion {
    /**
     * Only V4 here; the real enum also has V1.
     */
    V4
}
