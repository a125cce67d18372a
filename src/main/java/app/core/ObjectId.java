package app.core;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A globally unique identifier for objects.
 *
 * Consists of 12 bytes, divided as follows:
 * a 4-byte timestamp, in seconds since epoch
 * a 3-byte random value, fixed once per class load
 * a 2-byte random value, fixed once per class load
 * a 3-byte counter, starting with a random value
 */
public final class ObjectId implements Serializable, Comparable<ObjectId> {
    private static final long serialVersionUID = 1L;

    private static final int machineSeed; //动态盐--机器ID
    private static final short processSeed; //动态盐--进程ID
    private static final AtomicInteger counterSource; //基数
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private final int timestamp; //时间戳 4
    private final int counter; //基于基数的自增数 3
    private final int machineId; //机器ID 3
    private final short processId; //进程ID 2

    static {
        try {
            SecureRandom secureRandom = new SecureRandom();
            // Limited to 24 bits so it fits the three machine bytes, which the constructor checks.
            machineSeed = secureRandom.nextInt(0x01000000);
            // Limited to 15 bits, so the short is never negative.
            processSeed = (short) secureRandom.nextInt(0x8000);
            // Starts at a random point. Only the low 24 bits are used, so the counter wraps after
            // 16,777,216 ids.
            counterSource = new AtomicInteger(secureRandom.nextInt());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Gets a new object id */
    public ObjectId() {
        this(new Date());
    }

    /** Gets an object id with the given creation time */
    private ObjectId(final Date timestamp) {
        // Seconds since the epoch, truncated to int, e.g. 1700000000123 ms gives 1700000000.
        this((int) (timestamp.getTime() / 1000), counterSource.getAndIncrement() & 0x00FFFFFF, false);
    }

    private ObjectId(final int timestamp, final int counter, final boolean checkCounter) {
        this(timestamp, machineSeed, processSeed, counter, checkCounter);
    }

    private ObjectId(final int timestamp, final int machineIdentifier, final short processIdentifier,
            final int counter, final boolean checkCounter) {
        // The machine id must fit in three bytes because toByteArray writes only its low 24 bits.
        if ((machineIdentifier & 0xff000000) != 0) {
            throw new IllegalArgumentException(
                    "The random value must be between 0 and 16777215 (it must fit in three bytes).");
        }

        this.timestamp = timestamp;
        this.counter = counter & 0x00ffffff;
        this.machineId = machineIdentifier;
        this.processId = processIdentifier;
    }

    private byte[] toByteArray() {
        // Big-endian layout: 4 timestamp bytes, 3 machine bytes, 2 process bytes, then 3 counter
        // bytes. Byte order gives time order.
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.put((byte) (timestamp >> 24));
        buffer.put((byte) (timestamp >> 16));
        buffer.put((byte) (timestamp >> 8));
        buffer.put((byte) timestamp);
        buffer.put((byte) (machineId >> 16));
        buffer.put((byte) (machineId >> 8));
        buffer.put((byte) machineId);
        buffer.put((byte) (processId >> 8));
        buffer.put((byte) processId);
        buffer.put((byte) (counter >> 16));
        buffer.put((byte) (counter >> 8));
        buffer.put((byte) counter);
        return buffer.array();
    }

    /**
     * Turn this object ID into a 24-character hex string representation.
     * @return hex string representation of this object ID
     */
    public String toHexString() {
        char[] chars = new char[24];
        int i = 0;
        for (byte b : toByteArray()) {
            // The mask is needed because b is a signed byte, e.g. 0xAB shifts to -6 without it,
            // and the mask gives 10 ('a').
            chars[i++] = hexDigits[b >> 4 & 0xF];
            chars[i++] = hexDigits[b & 0xF];
        }
        return new String(chars);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ObjectId objectId = (ObjectId) o;

        if (counter != objectId.counter) {
            return false;
        }
        if (timestamp != objectId.timestamp) {
            return false;
        }
        if (machineId != objectId.machineId) {
            return false;
        }
        return processId == objectId.processId;
    }

    @Override
    public int hashCode() {
        int result = timestamp;
        result = 31 * result + counter;
        result = 31 * result + machineId;
        result = 31 * result + processId;
        return result;
    }

    /**
     * Converts this instance into a 24-character hexadecimal string representation.
     * @return a string representation of the ObjectId in hexadecimal format
     */
    @Override
    public String toString() {
        return toHexString();
    }

    private void readObject(final ObjectInputStream stream) throws InvalidObjectException {
        // Blocks default deserialization, so the final fields can never be filled in from a
        // stream.
        throw new InvalidObjectException("Proxy required");
    }

    @Override
    public int compareTo(final ObjectId other) {
        if (other == null) {
            throw new NullPointerException();
        }
        byte[] byteArray = this.toByteArray();
        byte[] otherArray = other.toByteArray();
        for (int i = 0; i < 12; i++) {
            if (byteArray[i] != otherArray[i]) {
                // Compares bytes as unsigned values, so 0x80 sorts after 0x7F and the ordering
                // matches the hex string.
                return ((byteArray[i] & 0xff) < (otherArray[i] & 0xff)) ? -1 : 1;
            }
        }
        return 0;
    }

}
