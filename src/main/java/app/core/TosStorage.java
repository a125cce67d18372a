/*
 * Implements the storage contract on a TOSV2 client built from the tos-prefixed ConfigKit
 * settings, with separate public and private buckets. Uploads go to the bucket picked by isPublic
 * and return domainPrefix plus the name for public objects and the bare name otherwise, while
 * uploadText always writes publicly and returns the prefixed name. Reads and both presign methods
 * catch exceptions, log them and return null or an empty map.
 */
package app.core;

import com.volcengine.tos.TOSV2;
import com.volcengine.tos.TOSV2ClientBuilder;
import com.volcengine.tos.model.object.GetObjectV2Input;
import com.volcengine.tos.model.object.ObjectMetaRequestOptions;
import com.volcengine.tos.model.object.PreSignedURLInput;
import com.volcengine.tos.model.object.PutObjectInput;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.StringKit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TosStorage implements StorageBackend {
    private final String publicBucket;
    private final String privateBucket;
    private final String domainPrefix;
    private TOSV2 tosClient;

    /**
     * Region, endpoint and keys feed TOSV2ClientBuilder; an empty tosAccessKey returns early, so
     * the bucket fields are set but tosClient stays null.
     */
    public TosStorage() {
        var ak = ConfigKit.get("tosAccessKey");
        var sk = ConfigKit.get("tosSecretKey");
        var region = ConfigKit.get("tosRegion");
        var endpoint = ConfigKit.get("tosEndpoint");
        this.publicBucket = ConfigKit.get("tosPublic");
        this.privateBucket = ConfigKit.get("tosPrivate");
        this.domainPrefix = ConfigKit.get("storageDomain") + "/";
        if (StringKit.isEmpty(ak)) {
            return;
        }
        tosClient = new TOSV2ClientBuilder()
                .build(region, endpoint, ak, sk);
    }

    @Override
    public final void deleteObject(String objectName) {
        tosClient.deleteObject(publicBucket, objectName);
    }

    /**
     * Reuses uploadStream; an IOException from getInputStream is rethrown unchecked since this
     * override declares none.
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
        ObjectMetaRequestOptions options = new ObjectMetaRequestOptions();
        if (contentType != null) {
            options.setContentType(contentType);
        }
        // isPublic decides both where the object is written and, below, which kind of name is
        // returned.
        var bucket = isPublic ? publicBucket : privateBucket;
        PutObjectInput putObjectInput = new PutObjectInput()
                .setBucket(bucket)
                .setOptions(options)
                .setKey(objectName)
                .setContent(input);
        tosClient.putObject(putObjectInput);
        if (isPublic) {
            // With storageDomain "files", a public "a.png" returns "files/a.png", while a private
            // upload returns "a.png".
            return domainPrefix + objectName;
        }
        return objectName;
    }

    @Override
    public final String uploadText(String objectName, String text, String contentType) {
        // A null or empty text or name skips the upload and returns the raw objectName, while a
        // real upload returns the prefixed one.
        if (StringKit.isEmpty(text) || StringKit.isEmpty(objectName)) {
            return objectName;
        }
        byte[] inputBytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream bis = new ByteArrayInputStream(inputBytes);
        ObjectMetaRequestOptions options = new ObjectMetaRequestOptions();
        // Unlike the CosStorage and OssStorage text uploads, a null content type is left unset and
        // no content length is declared.
        if (contentType != null) {
            options.setContentType(contentType);
        }
        PutObjectInput input = new PutObjectInput()
                .setBucket(publicBucket)
                .setOptions(options)
                .setKey(objectName)
                .setContent(bis);
        tosClient.putObject(input); // 上传对象
        return domainPrefix + objectName;
    }

    @Override
    public final String readText(String name) {
        try {

            // Text reads use the public bucket, the same one uploadText writes to.
            GetObjectV2Input input = new GetObjectV2Input().setBucket(publicBucket)
                    .setKey(name);
            var content = tosClient.getObject(input).getContent();
            return IOKit.readToString(content);
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public final InputStream openStream(String objectName) {
        try {
            // Stream reads use the private bucket; any failure is logged and null is returned.
            GetObjectV2Input input = new GetObjectV2Input().setBucket(privateBucket)
                    .setKey(objectName);
            return tosClient.getObject(input).getContent();
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public final String presignGetUrl(String objectName) {
        try {
            //10分钟有效期
            PreSignedURLInput getInput = new PreSignedURLInput();
            getInput.setBucket(privateBucket);
            getInput.setKey(objectName);
            getInput.setHttpMethod("GET");
            // Expiry is passed as the count 600 instead of the absolute Date the COS and OSS
            // backends compute.
            getInput.setExpires(600);
            return tosClient.preSignedURL(getInput).getSignedUrl();
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public final Map<String, String> presignPutUrl(String bucket, String objectName) {
        try {
            PreSignedURLInput putInput = new PreSignedURLInput();
            // Signs a PUT on the private bucket with the same 600 expiry; the map holds target,
            // method and path, or is empty when signing fails.
            putInput.setBucket(privateBucket);
            putInput.setKey(objectName);
            putInput.setHttpMethod("PUT");
            putInput.setExpires(600);
            var url = tosClient.preSignedURL(putInput).getSignedUrl();
            Map<String, String> result = new HashMap<>();
            result.put("target", url);
            result.put("method", "PUT");
            result.put("path", objectName);
            return result;
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return Map.of();
    }

}
