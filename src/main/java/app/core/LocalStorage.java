package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Writes files under AppConfig.getFileDir(). Text, reads, deletes and presigning are no-ops here
 * that return the name, null or an empty map.
 */
public final class LocalStorage implements StorageBackend {

    @Override
    public final String uploadFile(FormPart part, String objectName, String contentType, boolean isPublic) throws IOException {
        // The first seven characters of objectName name the subdirectory, so names shorter than
        // seven characters throw. Files.copy fails if the target already exists.
        Files.createDirectories(Path.of(AppConfig.getFileDir() + "/" + objectName.substring(0, 7)));
        //保存文件
        Files.copy(part.getInputStream(), Path.of(AppConfig.getFileDir() + "/" + objectName));
        var webDomain = AppConfig.getValue("fileWebDomain");
        if (webDomain != null) {
            // The domain is prepended with no separator, so any slash has to be part of the
            // configured value.
            return webDomain + objectName;
        }
        return objectName;
    }

    @Override
    public final String uploadStream(InputStream input, String objectName, String contentType, boolean isPublic) throws IOException {
        Files.createDirectories(Path.of(AppConfig.getFileDir() + "/" + objectName.substring(0, 7)));
        Files.copy(input, Path.of(AppConfig.getFileDir() + "/" + objectName));
        // Unlike uploadFile, this returns the bare object name even when fileWebDomain is set.
        return objectName;
    }
    @Override
    public final String uploadText(String objectName, String text, String contentType) {
        return objectName;
    }


    @Override
    public final void deleteObject(String objectName) {

    }


    @Override
    public final String readText(String name) {
        return null;
    }

    @Override
    public final InputStream openStream(String objectName) {
        return null;
    }

    @Override
    public final String presignGetUrl(String objectName) {
        return null;
    }

    @Override
    public final Map<String, String> presignPutUrl(String bucket, String objectName) {
        return Map.of();
    }
}
