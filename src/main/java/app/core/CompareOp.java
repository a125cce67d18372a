/*
 * Lists comparison operators, each carrying a numeric code, a keyword and an SQL-style symbol, and
 * maps stored codes back to operators.
 */
package app.core;

import lombok.Getter;

public enum CompareOp {
    Eq(0, "eq", "="), Eqs(9, "eq", "="), Greater(1, "gt", ">"), GreaterEq(2, "gte", ">="), Lesser(3, "lt", "<"),
    LesserEq(4, "lte", "<="), Like(5, "like", "like"), NotEq(6, "noteq", "<>"), InString(7, "", ""), InNumber(8, "",
            "");
    @Getter
    private int code;
    private String keyword;
    private String symbol;

    CompareOp(int code, String keyword, String symbol) {
        this.code = code;
        this.keyword = keyword;
        this.symbol = symbol;
    }

    /**
     * Codes 0 to 8 map to their operator; 9 and any unknown code fall back to Eq, so Eqs never
     * comes back from here.
     */
    public final static CompareOp fromCode(int code) {
        if (code == 0) return Eq;
        else if (code == 1) return Greater;
        else if (code == 2) return GreaterEq;
        else if (code == 3) return Lesser;
        else if (code == 4) return LesserEq;
        else if (code == 5) return Like;
        else if (code == 6) return NotEq;
        else if (code == 7) return InString;
        else if (code == 8) return InNumber;
        return Eq;
    }
}
