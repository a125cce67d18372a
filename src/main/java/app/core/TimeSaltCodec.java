/*
 * Reversibly masks a string with a pseudo-random byte stream seeded by the current time, and
 * carries that seed inside the output. encode XORs each byte with java.util.Random output and
 * writes two uppercase hex digits per byte, then inserts an 8-character base-32 form of the time
 * after the first hex character. decode reads those 8 characters back into the seed, rebuilds the
 * same sequence and XORs again. Both use the platform default charset for string bytes.
 */
package app.core;

import com.velsavan.domain.DecryptResult;
import com.velsavan.kit.DateKit;

import java.util.Random;

public final class TimeSaltCodec {

    /**
     * 以当前时间为随机种子异或编码，种子以32进制写入结果的第2~9位
     */
    public static String encode(String plain) {
        long time = DateKit.now();
        Random random = new Random(time);
        byte[] data = plain.getBytes();
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            int base = b & 0xFF;
            int randomByte = random.nextInt(256);
            int encryptedByte = base ^ randomByte;
            String hexValue = String.format("%02X", encryptedByte);
            hex.append(hexValue);
        }
        String toStr;
        if (time == 0) {
            toStr = "0";
        } else {
            StringBuilder ss = new StringBuilder();
            // Base-32 digits are collected least significant first and then reversed. For example,
            // time 1000 gives remainder 8, then 31, which reads as V8.
            for (long value = time; value > 0; value /= 32) {
                ss.append(DIGITS.charAt((int) (value % 32)));
            }
            toStr = ss.reverse().toString();
        }
        // Short forms are left-padded with _ up to 8 characters, and longer ones keep only their
        // last 8 digits, which is 40 bits.
        if (toStr.length() < 8) {
            toStr = "_".repeat(8 - toStr.length()) + toStr;
        } else if (toStr.length() > 8) {
            toStr = toStr.substring(toStr.length() - 8);
        }
        // An empty input leaves hex empty, so charAt(0) throws.
        return hex.charAt(0) + toStr + hex.substring(1);
    }

    /**
     * 从第2~9位还原随机种子后解码
     */
    public static DecryptResult decode(String encrypted) {
        if (encrypted.length() < 11) {
            return null;
        }
        String timestamp = encrypted.substring(1, 9);
        long time = 0;
        for (int i = 0; i < timestamp.length(); i++) {
            char c = timestamp.charAt(i);
            if (c == '_') {
                continue;
            }
            int val = DIGITS.indexOf(c);
            if (val >= 0) {
                // Each digit adds 5 bits, and _ and characters outside DIGITS are skipped. For
                // example, ______V8 gives 31 * 32 + 8 = 1000.
                time = (time << 5) + val;
            }
        }
        Random random = new Random(time);
        // Drops the 8 seed characters and rejoins the hex. An odd remaining length returns null
        // below.
        encrypted = encrypted.charAt(0) + encrypted.substring(9);
        int len = encrypted.length();
        if (len % 2 != 0) {
            return null;
        }
        byte[] miBytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            String tmp = encrypted.substring(i, i + 2);
            // Pairs that are not hex throw NumberFormatException.
            miBytes[i / 2] = (byte) Integer.parseInt(tmp, 16);
        }
        byte[] originalBytes = new byte[miBytes.length];
        for (int i = 0; i < miBytes.length; i++) {
            // Random seeded with the same time produces the same sequence as in encode, so this
            // XOR removes the mask.
            int randomByte = random.nextInt(256);
            int base = miBytes[i] & 0xFF;
            int originalByte = base ^ randomByte;
            originalBytes[i] = (byte) originalByte;
        }
        String result = new String(originalBytes);
        return new DecryptResult(result, time);
    }

    /**
     * There are 32 symbols, one for each 5-bit value. _ is not among them, so it can serve as
     * padding.
     */
    private final static String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUV";
}
