package app.core;

import org.junit.jupiter.api.Test;

/**
 * Upload job through OSS (the cloud is chosen once a process, hence a class of its own).
 */
class OssUploadTest {
    @Test
    void ossUpload() throws Exception {
        // Runs the shared upload check with the OSS bucket setting names.
        FlowCronUploadTest.cloudUpload("t_flow_oss", "bucketAK", "bucketSK", "bucketEndpoint", "bucketPublic", "bucketPrivate");
    }
}
