/*
 * Mutable holder for a column's name, type and default value, compared by all three fields, with
 * only name and type readable.
 */
package app.core;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Setter
@EqualsAndHashCode
public final class DescribedColumn {
    @Getter
    private String name;
    @Getter
    private String type;
    private String defValue;

    @Override
    public String toString() {
        return "DbColumn(name=" + name + ", type=" + type + ", defValue=" + defValue + ")";
    }
}
