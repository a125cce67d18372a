package app.core;

import org.junit.jupiter.api.Test;

/**
 * Upload job through TOS (the cloud is chosen once a process, hence a class of its own).
 */
class TosUploadTest {
    @Test
    void tosUpload() throws Exception {
        // All checks run inside FlowCronUploadTest.cloudUpload; this method supplies only
        // TOS-specific strings.
        FlowCronUploadTest.cloudUpload("t_flow_tos", "tosAccessKey", "tosSecretKey", "tosEndpoint", "tosPublic", "tosPrivate", "tosRegion", "cn-beijing");
    }
}
