/*
 * Each call creates a new ObjectId and returns its hex text.
 */
package app.core;

/**
 * 生成 24 位十六进制的对象编号
 */
public final class IdGenerator {

    public String generate() {
        return new ObjectId().toHexString();
    }
}
