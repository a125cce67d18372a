/*
 * Provides hashing, AES helpers and request-parameter parsing. The hash methods pass MessageDigest
 * output to toHex, which writes two lowercase hex characters per byte. They return null for null
 * or empty input or an unknown algorithm. aesEncrypt and aesDecrypt wrap a shared cipher helper
 * with Base64. parseParams picks a parsing path from the content type. parseMultipart also handles
 * a part named "__": its bytes are XOR-masked with a key cut from the sign string, then gunzipped
 * and parsed as JSON.
 */
package app.core;

import com.google.gson.JsonObject;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密算法工具
 *
 */
public class CryptoKit {

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final Logger log = LoggerFactory.getLogger(CryptoKit.class);

    /**
     * 对字符串进行MD5加密.
     */
    public static String md5(String input) {
        // Unlike sha1, this uses the platform default charset to get the bytes.
        return toHex(digest(input.getBytes(), "MD5"));
    }

    /**
     * 解析请求入参：表单、multipart、请求体JSON或查询串
     */
    public static JsonObject parseParams(RequestContext ctx, String sign) {
        // Form-encoded requests become a flat object of parameter values, and multipart goes to
        // parseMultipart. Anything else is parsed as a JSON body when bytes are available, or else
        // from the query string. A null content type skips the form branch.
        String contentType = ctx.getContentType();
        boolean isForm = false;
        try {
            if (contentType != null) {
                isForm = contentType.startsWith("multipart") || contentType.contains("x-www-form");
            }
            if (isForm) {
                if (!contentType.contains("multipart")) {
                    JsonObject json = new JsonObject();
                    for (String key : ctx.getParameterMap().keySet()) {
                        json.addProperty(key, ctx.getParameter(key));
                    }
                    return json;
                } else {
                    return parseMultipart(ctx, sign);
                }
            }
            RequestBody input = ctx.getBody();
            // Only when the body reports available bytes is it parsed as JSON. Otherwise the query
            // string is used.
            if (input.available() > 0) {
                return JsonKit.parse(input);
            }
            return StringKit.parseQueryString(ctx.getQuery());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 解析multipart入参，存在"__"部分时按签名解密并解压
     */
    public static JsonObject parseMultipart(RequestContext ctx, String sign) {
        try {
            // Without a __ part, each part that has no file name becomes a string property, and
            // file uploads are left out.
            FormPart formPart = ctx.findFile("__");
            if (formPart == null) {
                JsonObject json = new JsonObject();
                for (FormPart part: ctx.listFiles()) {
                    if (part.getFileName() == null) {
                        json.addProperty(part.getName(), IOKit.readToString(part.getInputStream()));
                    }
                }
                return json;
            }
            // 由签名截取的密钥
            String key = sign.substring(sign.length() - 11) + sign.substring(1, 5);
            // 获取原始字节数据
            byte[] encryptedBytes = formPart.getInputStream().readAllBytes();
            // 密钥字节数组
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            // The key is the last 11 characters of sign followed by its characters at positions 1
            // to 4, so 15 characters in all. A sign shorter than 11 makes substring throw, and the
            // catch below turns that into null.
            int keyLength = keyBytes.length;
            // 解密过程：使用字节数组进行异或操作
            byte[] decryptedBytes = new byte[encryptedBytes.length];
            for (int i = 0; i < encryptedBytes.length; i++) {
                // Byte i is XORed with key byte i mod keyLength, so the key repeats. For example,
                // with a 15-byte key, data byte 15 uses key byte 0. Applying the same XOR again
                // restores the input.
                decryptedBytes[i] = (byte) (encryptedBytes[i] ^ keyBytes[i % keyLength]);
            }
            // The unmasked bytes must form a gzip stream. Bad data throws here, and the catch
            // turns that into null.
            try (
                    GZIPInputStream gzipStream= new GZIPInputStream(new ByteArrayInputStream(decryptedBytes));
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
            ) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = gzipStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                return JsonKit.parse(new ByteArrayInputStream(output.toByteArray()));
            }
        } catch (Exception e) {
            // Any failure is logged and yields null instead of an exception.
            log.error("入参异常", e);
            return null;
        }
    }

    /**
     * 对字符串进行SHA-1加密.
     */
    public static String sha1(String input) {
        return toHex(digest(input.getBytes(StandardCharsets.UTF_8), "SHA1"));
    }

    public static String sha256(String input) {
        return toHex(digest(input.getBytes(), "SHA-256"));
    }

    public static String sha512(String input) {
        return toHex(digest(input.getBytes(), "SHA-512"));
    }

    /**
     * Both the empty-input case and the unsupported-algorithm case return null, which toHex passes
     * through unchanged.
     */
    private static byte[] digest(byte[] input, String algorithm) {
        if (input == null || input.length == 0) {
            return null;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
            md.update(input);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * Any exception yields null. For example, when cipher returns null, encodeToString throws and
     * the catch returns null.
     */
    public static String aesEncrypt(byte[] data, byte[] key) {
        try {
            return Base64.getEncoder().encodeToString(cipher(data, key, "AES", "AES/ECB/PKCS5Padding", true));
        } catch (Exception e) {
            return null;
        }
    }

    public static String aesDecrypt(byte[] data, byte[] key) {
        // Expects Base64 text as bytes. The cipher result goes straight into new String, which
        // uses the default charset and throws if cipher returned null.
        return new String(cipher(Base64.getDecoder().decode(data), key, "AES", "AES/ECB/PKCS5Padding", false));
    }

    /**
     * Null or empty data or key returns null. An AES key must be 16, 24 or 32 bytes long, or init
     * fails. That failure is logged and also returns null.
     */
    private static byte[] cipher(byte[] data, byte[] key, String algorithm, String transformation, boolean encrypt) {
        if (data == null || data.length == 0 || key == null || key.length == 0) {
            return null;
        }
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec, new SecureRandom());
            return cipher.doFinal(data);
        } catch (Throwable e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * Converts bytes to a lowercase hex string.
     */
    private static String toHex(byte[] bits) {
        if (bits == null) {
            return null;
        }
        int len = bits.length;
        if (len == 0) {
            return null;
        }
        // Shifting left by one doubles the length, giving two characters per byte.
        char[] out = new char[len << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < len; i++) {
            // The high nibble comes first, then the low one; the 0x0f mask keeps negative bytes in
            // range. For example, 0x3C gives 3 and C, which are lowercased to 3c at the end.
            out[j++] = HEX_DIGITS[(bits[i] >>> 4) & 0x0f];
            out[j++] = HEX_DIGITS[bits[i] & 0x0f];
        }
        return new String(out).toLowerCase();
    }
}
