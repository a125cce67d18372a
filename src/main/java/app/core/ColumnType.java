/*
 * Enumerates column value types, each with a numeric code that toString returns as text, so LONG
 * prints "6".
 */
package app.core;

public enum ColumnType {
    INT(1), LONG(6), DATE(2), FLOAT(3), OBJECT(4), STRING(5);

    public static ColumnType[] getAll() {
        return ColumnType.values().clone();
    }

    private final int code;

    private ColumnType(int code) {
        this.code = code;
    }

    @Override
    public final String toString() {
        return "" + this.code;
    }

}
