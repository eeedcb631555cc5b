// Stand-in for the object-store client: builds an OSS that keeps objects as files under the store
// folder on this machine ($STUB_STORE_DIR, else stub-store in the temporary folder), which the
// service stand-in reads too. Endpoint, credentials and region are taken and not used.
package com.aliyun.oss;

import com.aliyun.oss.common.auth.DefaultCredentialProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class OSSClientBuilder {
    public static OSSClientBuilder create() {
        return new OSSClientBuilder();
    }

    public static Path storeDir() {
        String dir = System.getenv("STUB_STORE_DIR");
        return dir != null ? Paths.get(dir) : Paths.get(System.getProperty("java.io.tmpdir"), "stub-store");
    }

    public OSSClientBuilder endpoint(String endpoint) {
        return this;
    }

    public OSSClientBuilder credentialsProvider(DefaultCredentialProvider credentialsProvider) {
        return this;
    }

    /**
     * Ignored here, while the real builder applies these settings to the client.
     */
    public OSSClientBuilder clientConfiguration(ClientBuilderConfiguration clientConfiguration) {
        return this;
    }

    public OSSClientBuilder region(String region) {
        return this;
    }

    public OSS build() {
        Path store = storeDir();
        return new OSS() {
            @Override
            public void putObject(String bucketName, String key, File file) {
                try {
                    Path target = store.resolve(bucketName).resolve(key);
                    Files.createDirectories(target.getParent());
                    Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // Fails with UncheckedIOException, where the real client throws OSSException
                    // or ClientException.
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void deleteObject(String bucketName, String key) {
                try {
                    Files.deleteIfExists(store.resolve(bucketName).resolve(key));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
