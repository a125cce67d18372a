/*
 * Enumerates field data types with numeric codes; Lombok adds getCode, toString gives the code as
 * text, and fromCode turns a stored code back into a type.
 */
package app.core;

import lombok.Getter;

@Getter
public enum FieldType {
    Integer(1), String(2), Float(3), Text(4), Id(5),
    Date(6), Money(7), Uid(8), Email(9), RichText(10),
    Password(11),
    JSON(12), LIST(15),
    AutoInteger(13),
    BOOLEAN(14),
    LONG(16);
    private int code;

    public static FieldType[] getAll() {
        return FieldType.values().clone();
    }

    /**
     * Unknown codes, such as 0 or 99, default to String rather than failing.
     */
    public static FieldType fromCode(int id) {
        switch (id) {
            case 1:
                return Integer;
            case 2:
                return String;
            case 3:
                return Float;
            case 4:
                return Text;
            case 5:
                return Id;
            case 6:
                return Date;
            case 7:
                return Money;
            case 8:
                return Uid;
            case 9:
                return Email;
            case 10:
                return RichText;
            case 11:
                return Password;
            // Both 12 and 15 yield JSON, so LIST does not come back from a round trip:
            // LIST.toString() gives "15", which reads back as JSON.
            case 12:
            case 15:
                return JSON;
            case 13:
                return AutoInteger;
            case 14:
                return BOOLEAN;
            case 16:
                return LONG;
            default:
                return String;
        }
    }

    FieldType(int id) {
        this.code = id;
    }

    @Override
    public final String toString() {
        return "" + this.code;
    }

}
