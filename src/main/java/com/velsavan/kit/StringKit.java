/*
 * Static string helpers: random values drawn from one shared SecureRandom, hash and cipher calls
 * forwarded to CryptoKit and TimeSaltCodec, id generation, blank checks with conditional
 * callbacks, padding, conversion between camel and snake case, and URL and query-string parsing.
 * Most methods stand alone. The non-blank callback helpers route through isNotEmpty, which treats
 * null and whitespace-only strings as empty. The keyed encrypt/decrypt pair shares toKeyBytes to
 * derive the key.
 */
package com.velsavan.kit;

import com.google.common.base.Strings;
import com.google.gson.JsonObject;
import com.velsavan.domain.DecryptResult;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import app.core.CryptoKit;
import app.core.IdGenerator;
import app.core.TimeSaltCodec;

@Slf4j
public class StringKit {
    static private final Random random = new SecureRandom();

    static public int rand(int min, int max) {
        // The draw covers 0 to max-min, so each of min..max is equally likely.
        int value = random.nextInt(max - min + 1);
        // The modulo leaves value unchanged because it is already below the bound; for rand(3, 5)
        // the bound is 3, value is 0..2, and the result is 3..5. If max is less than min the bound
        // is not positive and nextInt throws IllegalArgumentException.
        return value % (max - min + 1) + min;
    }

    static public String rand(int size) {
        StringBuilder sb = new StringBuilder();
        String dt = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        for (int i = 0; i < size; i++) {
            // Indices run 0..61 over the 62 characters, so each character is equally likely; a
            // size of 0 or less returns an empty string.
            int loc = StringKit.rand(0, dt.length() - 1);
            sb.append(dt.charAt(loc));
        }

        return sb.toString();
    }

    
    static public String md5(String words) {
        return CryptoKit.md5(words);
    }

    
    static public String SHA1(String words) {
        return CryptoKit.sha1(words);
    }

    
    static public String SHA512(String words) {
        return CryptoKit.sha512(words);
    }

    
    static public String SHA256(String words) {
        return CryptoKit.sha256(words);
    }

    
    static public String encrypt(String content) {
        return TimeSaltCodec.encode(content);
    }

    
    static public String encrypt(String content, String ukey) {
        byte[] bs = toKeyBytes(ukey);
        // The content is encoded as UTF-8 before encryption, and a null ukey fails inside
        // toKeyBytes.
        return CryptoKit.aesEncrypt(content.getBytes(StandardCharsets.UTF_8), bs);
    }

    
    static public String decrypt(String content, String ukey) {
        byte[] bs = toKeyBytes(ukey);
        return CryptoKit.aesDecrypt(content.getBytes(StandardCharsets.UTF_8), bs);
    }

    
    static public DecryptResult decrypt(String content) {
        return TimeSaltCodec.decode(content);
    }

    static public String objectId() {
        return new IdGenerator().generate();
    }

    static public String shortId() {
        String oid = objectId();
        // Keeps the first 8 characters and everything from index 18 on, dropping the ten between;
        // an id shorter than 18 characters would throw StringIndexOutOfBoundsException.
        return oid.substring(0, 8) + oid.substring(18);
    }

    // Derives a 16-byte key: the key itself, its last 16 chars, or the first 16 chars of its MD5
    private static byte[] toKeyBytes(String ukey) {
        // The length checks count characters, so the result is 16 bytes only when those characters
        // are ASCII. For a 20-character key, characters 4..19 are kept.
        if (ukey.length() == 16) {
            return ukey.getBytes(StandardCharsets.UTF_8);
        }
        if (ukey.length() > 16) {
            return ukey.substring(ukey.length() - 16).getBytes(StandardCharsets.UTF_8);
        }
        return md5(ukey).substring(0, 16).getBytes(StandardCharsets.UTF_8);
    }

    
    static public boolean isNotEmpty(String... str) {
        // A null array gives false, but a call with no arguments gives true because the loop never
        // runs.
        if (str == null) {
            return false;
        }

        for (String s : str) {
            if (isEmpty(s)) {
                return false;
            }
        }

        return true;
    }

    
    static public void isNotBlankThen(String str, Consumer<String> consumer) {
        // Identity mapping means the consumer receives str unchanged, and only when it is not null
        // or blank.
        notBankAccept(str, Function.identity(), consumer);
    }

    
    static public void isBlankThen(String str, Consumer<String> consumer) {
        // The consumer runs for null as well as whitespace-only input, so it must accept a null
        // argument.
        if (StringKit.isEmpty(str)) {
            consumer.accept(str);
        }
    }

    
    static public String urlEncode(String content) {
        if (Strings.isNullOrEmpty(content)) {
            return "";
        }

        // URLEncoder uses form encoding, so a space becomes '+'; only null or "" return early, so
        // "  " encodes to "++".
        return URLEncoder.encode(content, StandardCharsets.UTF_8);
    }

    
    static public <R> void notBankAccept(String str, Function<String, R> function, Consumer<R> consumer) {
        if (isNotEmpty(str)) {
            consumer.accept(function.apply(str));
        }
    }

    
    static public void notBankThen(String str, Runnable action) {
        if (isNotEmpty(str)) {
            action.run();
        }
    }

    
    static public <T> T noNullElseGet(@NonNull Supplier<T> s1, @NonNull Supplier<T> s2) {
        T t1 = s1.get();
        if (t1 != null) {
            return t1;
        }

        return s2.get();
    }

    /**
     * @return Is Null or Blank
     */
    static public boolean isEmpty(String str) {
        // trim strips every character up to U+0020, so tabs and newlines alone also count as
        // empty.
        return str == null || str.trim().isEmpty();
    }

    /**
     * Chosen only when the static type is not String; it does no trimming, so " " passed as an
     * Object is not empty.
     */
    static public boolean isEmpty(Object str) {
        return str == null || str.equals("");
    }

    /**
     * @return Is Number
     */
    static public boolean isNumber(String value) {
        // parseDouble also accepts forms such as "NaN", "Infinity", "1e5" and "2f", and
        // surrounding whitespace; a null argument throws NullPointerException, which is not
        // caught.
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Pads a string on the right side to make it the same size as the specified size
     */
    static public String alignLeft(Object o, int width, char ch) {
        if (o == null) {
            return null;
        }
        String s = o.toString();

        int len = s.length();
        if (len >= width) {
            return s;
        }

        // Example: alignLeft(42, 5, '0') gives "42000"; a NUL fill char makes dup return "" and
        // the result stays short.
        return s + dup(ch, width - len);
    }

    /**
     * Pads the string on the left side so that it is the same size as the specified size
     */
    static public String alignRight(Object o, int width, char ch) {
        if (o == null) {
            return null;
        }
        String s = o.toString();

        int len = s.length();
        if (len >= width) {
            return s;
        } else {
            // Example: alignRight("7", 3, '0') gives "007".
            return dup(ch, width - len) + s;
        }
    }

    /**
     * Returns a string that consists of a character repeated num times
     */
    static public String dup(char ch, int num) {
        if (ch == 0 || num <= 0) {
            return "";
        }
        return String.valueOf(ch).repeat(num);
    }

    /**
     * Get the file extension in lowercase
     */
    static public String fileExt(String fname) {
        // Only the last dot counts: "a.tar.GZ" gives "gz", "name." gives "" and ".bashrc" gives
        // "bashrc".
        if (isEmpty(fname) || fname.indexOf('.') == -1) {
            return null;
        }

        return fname.substring(fname.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * Returns a new string with a specified length of the string on the left side, padded on the right side if the string is not long enough
     */
    static public String padRight(String s, int n) {
        // With n = 4, "ab" becomes "ab  "; longer strings are not truncated and a null s is
        // formatted as "null".
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Returns a new string of a specified length. The string is right-aligned, padded on the left if it is not long enough
     */
    static public String padLeft(String s, int n) {
        // With n = 3, "7" becomes "  7"; longer strings are returned whole.
        return String.format("%1$" + n + "s", s);
    }

    
    static public boolean equals(String str1, String str2) {
        // A null first argument gives false even when the second is also null.
        if (str1 == null) {
            return false;
        }
        return str1.equals(str2);
    }

    
    static public String toMongoName(String s) {
        if ("id".equals(s)) {
            return "_id";
        }
        return toSnakeName(s);
    }

    
    static public String toSnakeName(String camel) {
        if (camel == null) {
            return null;
        }

        boolean first = false;
        StringBuilder snake = new StringBuilder();
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            boolean nextUpperCase = true;
            if (i < camel.length() - 1) {
                nextUpperCase = Character.isUpperCase(camel.charAt(i + 1));
            }

            if (Character.isUpperCase(c)) {
                // An underscore goes before an uppercase letter unless it starts the string or
                // sits inside an uppercase run whose next letter is also uppercase. Traces:
                // "getURL" gives "get_url", "HTTPServer" gives "http_server" because the 'S'
                // before a lowercase letter starts a new word.
                if (first && nextUpperCase || i <= 0) {
                } else {
                    snake.append('_');
                }
                first = true;
            } else {
                first = false;
            }

            snake.append(Character.toLowerCase(c));
        }
        return snake.toString();
    }

    
    static public String host(String url) {
        if (isEmpty(url)) {
            return null;
        }

        try {
            URI link = new URI(url);
            String host = link.getScheme() + "://" + link.getHost();
            int port = link.getPort();
            if (port >= 80) {
                host += ":" + port;
            }
            return host;
        } catch (URISyntaxException e) {
            log.error(e.getMessage());
        }

        return null;
    }

    
    static public String toCamelCase(String s) {
        if (s == null) {
            return null;
        }

        // Strings without an underscore keep their original case; all others are lowercased first.
        if (!s.contains("_")) {
            return s;
        }

        s = s.toLowerCase();

        StringBuilder sb = new StringBuilder(s.length());
        boolean upCaseNextChar = false;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c == '_') {
                upCaseNextChar = true;
            } else {
                if (upCaseNextChar) {
                    // A letter after an underscore at index 0 stays lowercase, so "_id" gives
                    // "id", while "user_name" gives "userName"; repeated underscores collapse.
                    if (i > 1) {
                        sb.append(Character.toUpperCase(c));
                    } else {
                        sb.append(c);
                    }
                    upCaseNextChar = false;
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    
    static public String toCapitalizeCamelCase(String s) {
        if (s == null) {
            return null;
        }

        s = toCamelCase(s);
        // An empty string throws StringIndexOutOfBoundsException here, because toCamelCase returns
        // it unchanged.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    
    static public JsonObject parseQueryString(String queryString) {
        JsonObject data = new JsonObject();
        if (isEmpty(queryString)) {
            return data;
        }

        String[] params = queryString.split("&");
        for (String param : params) {
            // Segments without '=' are skipped: "a=1&b&c=x%20y" gives {a:"1", c:"x y"}, and a
            // repeated key keeps its last value.
            int idx = param.indexOf("=");
            if (idx == -1) {
                continue;
            }

            try {
                data.addProperty(URLDecoder.decode(param.substring(0, idx), StandardCharsets.UTF_8.name()),
                        URLDecoder.decode(param.substring(idx + 1), StandardCharsets.UTF_8.name()));
            } catch (Exception e) {
                // A malformed percent escape makes URLDecoder throw; the error is logged and only
                // that segment is dropped.
                log.error(e.getMessage());
            }
        }

        return data;
    }
}
