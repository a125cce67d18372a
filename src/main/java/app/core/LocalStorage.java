/*
 * Maps object names onto paths in the local file system via file(), creating parent directories
 * before each write so nested names such as a/b.txt work. Read failures are logged and return
 * null; write failures reach the caller, as IOException or, in uploadText, wrapped in
 * RuntimeException.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes, reads and deletes files under AppConfig.getFileDir(). Presigning is a no-op here that
 * returns null or an empty map.
 */
@Slf4j
public final class LocalStorage implements StorageBackend {

    /**
     * When fileWebDomain is set it is prepended with no separator added, so "static/" and "x.png"
     * give "static/x.png"; otherwise the bare object name comes back.
     */
    @Override
    public final String uploadFile(FormPart part, String objectName, String contentType, boolean isPublic) throws IOException {
        // Files.copy fails if the target already exists.
        Path target = file(objectName);
        // Succeeds when the directories already exist, so repeated uploads into one folder do not
        // fail at this step.
        Files.createDirectories(target.getParent());
        //保存文件
        Files.copy(part.getInputStream(), target);
        var webDomain = AppConfig.getValue("fileWebDomain");
        if (webDomain != null) {
            return webDomain + objectName;
        }
        return objectName;
    }

    /**
     * Same copy as uploadFile, but the result is always the bare object name.
     */
    @Override
    public final String uploadStream(InputStream input, String objectName, String contentType, boolean isPublic) throws IOException {
        Path target = file(objectName);
        Files.createDirectories(target.getParent());
        Files.copy(input, target);
        return objectName;
    }
    @Override
    public final String uploadText(String objectName, String text, String contentType) {
        try {
            Path path = file(objectName);
            Files.createDirectories(path.getParent());
            // writeString encodes UTF-8 and, with default options, creates or truncates the file,
            // so a text upload replaces an existing file.
            Files.writeString(path, text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return objectName;
    }


    @Override
    public final void deleteObject(String objectName) throws IOException {
        // A missing file is not an error; deleteIfExists just returns false.
        Files.deleteIfExists(file(objectName));
    }


    @Override
    public final String readText(String name) {
        try {
            return Files.readString(file(name));
        } catch (IOException e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public final InputStream openStream(String objectName) {
        try {
            return Files.newInputStream(file(objectName));
        } catch (IOException e) {
            log.error("uploader", e);
        }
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

    /**
     * The object's file under fileDir.
     */
    private static Path file(String objectName) {
        return Path.of(AppConfig.getFileDir() + "/" + objectName);
    }
}
