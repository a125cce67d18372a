/*
 * Reads text as UTF-8 from classpath resources, from streams or from files.
 */
package com.velsavan.kit;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOKit {

    /**
     * 读取 classpath 下的资源，如 "config/tables"；不存在或读取失败时返回 null
     */
    static public String readFile(String path) {
        // The resource is looked up through the class loader, so the path is relative to the
        // classpath root. A missing resource and a read error both give null.
        try (InputStream input = IOKit.class.getClassLoader().getResourceAsStream(path)) {
            if (input == null) {
                return null;
            }
            // The try-with-resources closes the stream here, since readToString leaves it open.
            return readToString(input);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 按 UTF-8 读完整个流，不关闭流
     */
    static public String readToString(InputStream input) throws IOException {
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * 读取文件系统中的文件
     */
    static public String readToString(String path) throws IOException {
        // A missing file surfaces as FileNotFoundException rather than null.
        try (InputStream input = new FileInputStream(path)) {
            return readToString(input);
        }
    }
}
