/*
 * Stores, reads, deletes and presigns objects through a COSClient over a public and a private
 * bucket named in ConfigKit settings. On upload, isPublic picks the bucket: public objects are
 * reported as domainPrefix plus the name, private ones as the client's object URL. Text reads and
 * deletes use the public bucket, while stream reads and presigned links use the private one.
 */
package app.core;

import com.google.common.base.Strings;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.http.HttpMethodName;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.region.Region;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.StringKit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CosStorage implements StorageBackend {


    private final String publicBucket;
    private final String privateBucket;
    /**
     * Set to the storageDomain setting plus a slash: storageDomain "files" gives "files/", so a
     * public upload of "a.png" is reported as "files/a.png".
     */
    private final String domainPrefix;

    private COSClient cosClient = null;


    /**
     * Bucket names and prefix are read even without credentials; when bucketAK is empty the
     * constructor returns before building a client, leaving cosClient null.
     */
    public CosStorage() {
        var ak = ConfigKit.get("bucketAK");
        var sk = ConfigKit.get("bucketSK");
        var region = ConfigKit.get("bucketRegion");
        this.publicBucket = ConfigKit.get("bucketPublic");
        this.privateBucket = ConfigKit.get("bucketPrivate");
        this.domainPrefix = ConfigKit.get("storageDomain") + "/";
        if (StringKit.isEmpty(ak)) {
            return;
        }
        BasicCOSCredentials cred = new BasicCOSCredentials(ak, sk);
        ClientConfig clientConfig = new ClientConfig(new Region(region));
        cosClient = new COSClient(cred, clientConfig);
    }

    @Override
    public final void deleteObject(String objectName) {
        cosClient.deleteObject(publicBucket, objectName);
    }

    @Override
    public final String uploadFile(FormPart part, String objectName, String contentType, boolean isPublic) {
        // Turns the part into a stream and reuses uploadStream; an IOException from getInputStream
        // is rethrown unchecked because this override declares no checked exceptions.
        try {
            return uploadStream(part.getInputStream(), objectName, contentType, isPublic);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final String uploadStream(InputStream input, String objectName, String contentType, boolean isPublic) throws IOException {
        ObjectMetadata metadata = new ObjectMetadata();
        // A null content type leaves the metadata default in place rather than setting null.
        if (contentType != null) {
            metadata.setContentType(contentType);
        }
        PutObjectRequest putObjectRequest = new PutObjectRequest(isPublic ? publicBucket : privateBucket, objectName, input, metadata);
        cosClient.putObject(putObjectRequest);
        if (isPublic) {
            //公有桶的链接
            return domainPrefix + objectName;
        } else {
            GetObjectRequest getObjectRequest = new GetObjectRequest(privateBucket, objectName);
            return cosClient.getObjectUrl(getObjectRequest).toString();
        }
    }


    @Override
    public final String uploadText(String objectName, String text, String contentType) {
        // Null or empty text or name skips the upload and just returns objectName, so the caller
        // cannot tell a skip from a write.
        if (Strings.isNullOrEmpty(text) || Strings.isNullOrEmpty(objectName)) {
            return objectName;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(contentType);
        // The length is the UTF-8 byte count, not the character count: "é" is one char but two
        // bytes.
        metadata.setContentLength(bytes.length);
        PutObjectRequest putObjectRequest = new PutObjectRequest(publicBucket, objectName, bis, metadata);
        cosClient.putObject(putObjectRequest);
        return objectName;
    }


    @Override
    public final String readText(String name) {
        try {
            // Reads from the public bucket, unlike openStream; any exception is logged and becomes
            // null.
            var input = cosClient.getObject(publicBucket, name).getObjectContent();
            return IOKit.readToString(input);
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public final InputStream openStream(String objectName) {
        try {
            return cosClient.getObject(privateBucket, objectName).getObjectContent();
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public final String presignGetUrl(String objectName) {
        try {
            // The link signs a GET for the object in the private bucket and expires 600000 ms
            // after this call.
            Date expiration = new Date(System.currentTimeMillis() + 600000); //10minuter
            return cosClient.generatePresignedUrl(privateBucket, objectName, expiration, HttpMethodName.GET).toString();
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public final Map<String, String> presignPutUrl(String bucket, String objectName) {
        Date expiration = new Date(System.currentTimeMillis() + 600000); //10minuter
        URL url = cosClient.generatePresignedUrl(privateBucket, objectName, expiration, HttpMethodName.PUT);
        Map<String, String> result = new HashMap<>();
        result.put("target", url.toString());
        result.put("method", "PUT");
        result.put("path", objectName);
        return result;
    }

}
