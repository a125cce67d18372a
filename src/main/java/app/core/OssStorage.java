/*
 * Implements the storage contract with an OSS client built from ConfigKit endpoint and key
 * settings, over a public and a private bucket. Uploads choose the bucket by isPublic: public ones
 * return domainPrefix plus the name, private ones just the name, which presignGetUrl can turn into
 * a time-limited link. Text reads and deletes use the public bucket, while stream reads and
 * presigning use the private one.
 */
package app.core;

import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.google.common.base.Strings;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.StringKit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OssStorage implements StorageBackend {

    private final String publicBucket;
    private final String privateBucket;
    private final String domainPrefix;

    private OSS ossClient = null;


    /**
     * With an empty bucketAK the constructor stops before building the client, so ossClient stays
     * null while the bucket fields are still set.
     */
    public OssStorage() {
        var ak = ConfigKit.get("bucketAK");
        var sk = ConfigKit.get("bucketSK");
        var endpoint = ConfigKit.get("bucketEndpoint");
        this.publicBucket = ConfigKit.get("bucketPublic");
        this.privateBucket = ConfigKit.get("bucketPrivate");
        this.domainPrefix = ConfigKit.get("storageDomain") + "/";
        if (StringKit.isEmpty(ak)) {
            return;
        }
        ossClient = new OSSClientBuilder().build(endpoint, ak, sk);
    }


    @Override
    public final void deleteObject(String objectName) {
        // Deletes from the public bucket, as CosStorage and TosStorage do.
        ossClient.deleteObject(publicBucket, objectName);
    }

    /**
     * Delegates to uploadStream; the checked IOException from getInputStream is wrapped because
     * this override throws none.
     */
    @Override
    public final String uploadFile(FormPart part, String objectName, String contentType, boolean isPublic) {
        try {
            return uploadStream(part.getInputStream(), objectName, contentType, isPublic);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final String uploadStream(InputStream input, String objectName, String contentType, boolean isPublic) throws IOException {
        ObjectMetadata metadata = new ObjectMetadata();
        // Content type is set only when given, leaving the client's default otherwise.
        if (contentType != null) {
            metadata.setContentType(contentType);
        }
        if (isPublic) {
            ossClient.putObject(publicBucket, objectName, input, metadata);
            return domainPrefix + objectName;
        } else {
            ossClient.putObject(privateBucket, objectName, input, metadata);
            return objectName;
        }
    }

    @Override
    public final String uploadText(String objectName, String text, String contentType) {
        // Empty or null text or name returns objectName without any upload.
        if (Strings.isNullOrEmpty(text) || Strings.isNullOrEmpty(objectName)) {
            return objectName;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(contentType);
        // Declared length is the UTF-8 byte count, so "é" counts as two.
        metadata.setContentLength(bytes.length);
        PutObjectRequest putObjectRequest = new PutObjectRequest(publicBucket, objectName, bis, metadata);
        ossClient.putObject(putObjectRequest);
        return objectName;
    }


    @Override
    public final String readText(String name) {
        try {
            // Any failure is logged under "uploader" and null is returned.
            var input = ossClient.getObject(publicBucket, name).getObjectContent();
            return IOKit.readToString(input);
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public final InputStream openStream(String objectName) {
        try {
            return ossClient.getObject(privateBucket, objectName).getObjectContent();
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public final String presignGetUrl(String objectName) {
        // 300000 ms from now is shorter than CosStorage's GET expiry, and there is no catch, so
        // signing errors reach the caller.
        Date expiration = new Date(System.currentTimeMillis() + 300000); //5分钟
        var req = new GeneratePresignedUrlRequest(privateBucket, objectName);
        req.setExpiration(expiration);
        return ossClient.generatePresignedUrl(req).toString();
    }

    @Override
    public final Map<String, String> presignPutUrl(String bucket, String objectName) {
        // 60 * 60 * 1000 ms is one hour, so upload links outlive the download links from
        // presignGetUrl; errors propagate.
        Date expiration = new Date(new Date().getTime() + 60 * 60 * 1000);
        var request = new GeneratePresignedUrlRequest(privateBucket, objectName, HttpMethod.PUT);
        request.setExpiration(expiration);

        var url = ossClient.generatePresignedUrl(request);
        Map<String, String> result = new HashMap<>();
        result.put("target", url.toString());
        result.put("method", "PUT");
        result.put("path", objectName);
        return result;
    }

}
