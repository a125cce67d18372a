/*
 * Validates strings against fixed regular expressions and extracts the host of an http or https
 * URL. Every is* check returns false for null, and getDomain returns null for null.
 */
package com.velsavan.kit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternKit {

    /**
     * The is* checks use matches, so the whole string must fit: "12a" fails isNumber, and the
     * empty string fails every pattern here.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    // 大陆 11 位手机号
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    // 手机号或带区号的固话
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8}");
    // 数字、大写、小写字母都有，且不少于 8 位
    private static final Pattern STRONG_PASSWORD = Pattern.compile("(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,}");
    // 字母、数字、下划线和连字符组成的值
    private static final Pattern VAR = Pattern.compile("[\\w-]+");
    /**
     * Case-insensitive and anchored at the start; the host group stops at the first /, :, ? or #.
     */
    private static final Pattern DOMAIN = Pattern.compile("^https?://([^/:?#]+)", Pattern.CASE_INSENSITIVE);

    static public boolean isNumber(String s) {
        return s != null && NUMBER.matcher(s).matches();
    }

    static public boolean isMobile(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }

    /**
     * A landline may omit the dash: 010-12345678 and 0101234567 both match, as do 11-digit mobile
     * numbers.
     */
    static public boolean isPhone(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    /**
     * Each lookahead scans the whole text for one character class, so Passw0rd1 passes and
     * password1 fails for lacking an upper-case letter.
     */
    static public boolean isStrongPassword(String s) {
        return s != null && STRONG_PASSWORD.matcher(s).matches();
    }

    /**
     * Without the Unicode flag, \w means ASCII letters, digits and underscore, so accented or CJK
     * letters fail.
     */
    static public boolean isVar(String s) {
        return s != null && VAR.matcher(s).matches();
    }

    /**
     * 取 URL 的主机名，如 "https://a.b.com:8080/x" 得到 "a.b.com"；不是 http(s) 地址时返回 null
     */
    static public String getDomain(String url) {
        if (url == null) {
            return null;
        }
        Matcher m = DOMAIN.matcher(url);
        return m.find() ? m.group(1) : null;
    }
}
