package com.velsavan.kit;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import app.core.CloudStorage;

public class UploadKit {
    /**
     * Upload online pictures to cloud storage
     */
    static public String image(String url, String path) {
        InputStream in = HttpKit.download(url);
        // If the download fails the given path is returned unchanged, so callers cannot tell from
        // the result whether anything was uploaded.
        if (in != null) {
            return CloudStorage.upload(in, path);
        }

        return path;
    }

    /**
     * Upload images to cloud storage
     */
    static public String image(byte[] img, String path) {
        // A null array throws before any upload is attempted.
        return CloudStorage.upload(new ByteArrayInputStream(img), path);
    }

    static public String put(String path, String content) {
        return CloudStorage.putContent(path, content);
    }

    static public String put(String path, InputStream in) {
        return CloudStorage.upload(in, path);
    }

    /**
     * Obtain the file based on the files cloud storage
     */
    static public String get(String path) {
        return CloudStorage.getContent(path);
    }

    /**
     * Get access addresses
     */
    static public String getURL(String path) {
        return CloudStorage.getUrl(path);
    }

    /**
     * Obtain the access address and valid token of the uploaded file
     */
    static public Map<String, String> preSign(String filename) {
        return CloudStorage.preSign(filename);
    }

    /**
     * Delete the files on the cloud storage
     */
    static public void remove(String path) {
        CloudStorage.delete(path);
    }

    static public InputStream getAsStream(String path) {
        return CloudStorage.openStream(path);
    }
}
