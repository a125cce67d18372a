/*
 * Chooses one storage backend lazily from configuration, routes every upload, read, URL and delete
 * call to it, and names new objects by month and a fresh object id. The choice is made once per
 * process, so settings changed afterwards do not switch the backend.
 */
package app.core;

import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.StringKit;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 对象存储入口：按配置选择存储(tosAccessKey 为 TOS，bucketAK+bucketEndpoint 为 OSS，
 * bucketAK+bucketRegion 为 COS，都没有时存本地 fileDir)，并为上传的文件命名
 */
@Slf4j
public class CloudStorage {

    /**
     * Volatile so the double-checked lock in backend() publishes a fully built backend to other
     * threads.
     */
    private static volatile StorageBackend backend = null;

    static StorageBackend backend() {
        if (backend == null) {
            synchronized (CloudStorage.class) {
                if (backend == null) {
                    if (StringKit.isNotEmpty(ConfigKit.get("tosAccessKey"))) {
                        backend = new TosStorage();
                    } else if (StringKit.isNotEmpty(ConfigKit.get("bucketAK"), ConfigKit.get("bucketEndpoint"))) {
                        backend = new OssStorage();
                    } else if (StringKit.isNotEmpty(ConfigKit.get("bucketAK"), ConfigKit.get("bucketRegion"))) {
                        backend = new CosStorage();
                    } else {
                        backend = new LocalStorage();
                    }
                }
            }
        }
        return backend;
    }

    /**
     * 新对象名: yyyyMM/ + objectId + 原扩展名，前7个字符是本地存储的目录
     */
    static String newName(String fileName) {
        String ext = StringKit.fileExt(fileName);
        // Example: report.pdf becomes the yyyyMM month, a slash, a new object id, then .pdf; a
        // name without an extension gets no suffix.
        return DateKit.toString(new Date(), "yyyyMM") + "/" + StringKit.objectId() + (ext == null ? "" : "." + ext);
    }

    static String contentType(String name) {
        return name == null ? null : URLConnection.guessContentTypeFromName(name);
    }

    public static String upload(InputStream in, String path) {
        try {
            return backend().uploadStream(in, path, contentType(path), true);
        } catch (Exception e) {
            // Checked failures from the backend surface as an unchecked RuntimeException, whereas
            // delete() below only logs them.
            throw new RuntimeException(e);
        }
    }

    public static String putContent(String path, String content) {
        return backend().uploadText(path, content, contentType(path));
    }

    public static String getContent(String path) {
        return backend().readText(path);
    }

    public static String getUrl(String path) {
        return backend().presignGetUrl(path);
    }

    public static Map<String, String> preSign(String fileName) {
        // The presigned upload targets a freshly generated name, not the given file name.
        return backend().presignPutUrl(null, newName(fileName));
    }

    public static void delete(String path) {
        try {
            backend().deleteObject(path);
        } catch (Exception e) {
            log.error("uploader", e);
        }
    }

    public static InputStream openStream(String path) {
        return backend().openStream(path);
    }
}
