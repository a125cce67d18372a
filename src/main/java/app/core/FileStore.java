/*
 * Names the object with CloudStorage.newName from the part's file name, guesses the content type
 * from that original name, and rethrows IOException as RuntimeException.
 */
package app.core;

import java.io.IOException;

/**
 * 上传表单文件到 CloudStorage 选择的存储，返回其地址
 */
public class FileStore {

    public static String upload(FormPart part, boolean isPublic) {
        String name = CloudStorage.newName(part.getFileName());
        try {
            return CloudStorage.backend().uploadFile(part, name, CloudStorage.contentType(part.getFileName()), isPublic);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
