// Stand-in for the object-store client: objects are files under the store folder, bucket/key.
package com.aliyun.oss;

import java.io.File;

public interface OSS {
    void putObject(String bucketName, String key, File file);

    void deleteObject(String bucketName, String key);
}
