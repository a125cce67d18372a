/*
 * Common object-storage contract implemented by CosStorage, OssStorage, TosStorage and
 * LocalStorage: upload from form parts, streams or text, read text or streams, delete, and presign
 * GET or PUT access. Each method addresses objects by name and returns a name, link, stream or
 * target map.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public interface StorageBackend {

    void deleteObject(String path) throws IOException, NoSuchAlgorithmException, InvalidKeyException;

    String uploadFile(FormPart part, String objectName, String contentType, boolean isPublic) throws IOException;

    String uploadStream(InputStream input, String objectName, String contentType, boolean isPublic) throws IOException, NoSuchAlgorithmException, InvalidKeyException;

    String uploadText(String objectName, String text, String contentType);

    String readText(String name);

    InputStream openStream(String objectName);

    String presignGetUrl(String objectName);

    Map<String, String> presignPutUrl(String bucket, String objectName);
}
