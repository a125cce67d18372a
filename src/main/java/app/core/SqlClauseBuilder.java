/*
 * Turns an ApiSchema and a WhereValue tree into SQL fragments and binds values to a
 * PreparedStatement in matching order. buildWhere and bindWhere walk the same tree the same way:
 * one writes a ? per leaf and the other sets the value at the next index, so their placeholder
 * counts must line up. For that reason, in conditions are written inline and bindWhere skips them.
 * buildParams supplies the values for INSERT and UPDATE statements, and bindParams binds them
 * before the where values using one running index. Every SQLException is rethrown as
 * RuntimeException.
 */
package app.core;

import com.velsavan.ZenData;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.Parameter;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.Order;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.PatternKit;
import com.velsavan.kit.StringKit;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * SQL clause building and parameter binding.
 */
public final class SqlClauseBuilder {

    /**
     * Returns null when there is no order or no order name. Otherwise it returns a fragment with a
     * leading space, ready to append. Type 1 sorts ascending and any other type descending, so
     * name x with type 2 gives " ORDER BY `x` DESC".
     */
    public static String buildOrder(final ApiSchema s) {
        Order x;
        if ((x = s.getOrder()) == null || x.getName() == null) {
            return null;
        }
        String key = StringKit.toSnakeName(x.getName());
        return x.getType() == 1 ? " ORDER BY " + "`" + key + "`" + " ASC" : " ORDER BY `" + key + "` DESC";
    }

    /**
     * Keeps the order of api.getParams() and skips parameters whose bound value is null. Each kept
     * parameter needs a column in data.getT(); that column's type is stored with the value and
     * later decides how it is bound.
     */
    public static List<ParameterValue> buildParams(final ApiSchema api, final ZenData data) {
        List<ParameterValue> values = new ArrayList<>();
        for (Parameter parameter : api.getParams()) {
            Object value = ParamBinder.bindParameter(parameter, data);
            if (value == null) {
                continue;
            }
            Column column = data.getT().getColumn(parameter.getName());
            values.add(new ParameterValue(parameter, value, column.getType()));
        }
        return values;
    }

    /**
     * Binds the values from {@link #buildParams} first, then the where values.
     */
    public static void bindParams(final PreparedStatement statement, final List<ParameterValue> values,
                                  final WhereValue w) {
        // The index starts at 1 and runs on from the values into the where binding.
        int i = 1;
        try {
            if (values != null) {
                for (ParameterValue t : values) {

                    switch (ColumnValues.javaTypeOf(t.getType())) {
                        // Null INT and LONG values bind as 0, not SQL NULL.
                        case INT -> statement.setInt(i, (t.getValue() ==
                                                          null ? 0 : (int) WhereBuilder.toLong(t.getValue())));

                        case LONG -> statement.setLong(i, (t.getValue() ==
                                                            null ? 0 : WhereBuilder.toLong(t.getValue())));

                        // A DATE value binds as a long: a Long directly, anything else by parsing
                        // its text, so "123" binds 123.
                        case DATE -> {
                            if (t.getValue() instanceof Long) {
                                statement.setLong(i, (long) t.getValue());
                            } else {
                                statement.setLong(i, Long.parseLong(t.getValue().toString()));
                            }
                        }

                        // A FLOAT value binds as a Float directly or is parsed from its text.
                        case FLOAT -> {
                            if (t.getValue() instanceof Float) {
                                statement.setFloat(i, (float) t.getValue());
                            } else {
                                statement.setFloat(i, Float.parseFloat(t.getValue().toString()));
                            }
                        }
                        // OBJECT and every other type bind as text; a null value binds SQL NULL
                        // through setString.
                        case OBJECT -> {
                            statement.setString(i, t.getValue() == null ? null : t.getValue().toString());
                        }
                        default -> // case String/default
                                statement.setString(i, t.getValue() == null ? null : t.getValue().toString());
                    }
                    i++;
                }
            }

            if (w != null) {
                // With two values bound, i is 3 here, so the first where leaf binds at index 3.
                bindWhere(i, statement, w, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds only the where tree, starting at index 1, for statements whose only placeholders are
     * in the WHERE clause; values is not read.
     */
    public static void bindWhereOnly(final PreparedStatement statement, final List<ParameterValue> values,
                                     final WhereValue w, boolean includeNull) {
        if (w != null) {
            bindWhere(1, statement, w, includeNull);
        }
    }

    // returns the next free parameter index
    private static int bindWhere(int i, final PreparedStatement statement, final WhereValue w, boolean includeNull) {
        // A node without children is handled as a one-leaf list, so a single condition and a group
        // share the loop below, as in buildWhere.
        List<WhereValue> children = w.getChildren();
        if (children == null) {
            children = new ArrayList<>();
            children.add(w);
        }
        try {
            for (WhereValue child : children) {
                if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                    // A nested group binds from the current index and returns the next free one,
                    // mirroring the parentheses buildWhere writes for the same node.
                    i = bindWhere(i, statement, child, includeNull);
                    continue;
                }
                //prepare value
                ColumnType p = ColumnValues.javaTypeOf(child.getType());
                Object nn;

                if ((nn = child.getValue()) == null) {
                    // A null value under Eqs throws. For other operators, includeNull decides
                    // whether SQL NULL fills the placeholder and advances the index, or nothing is
                    // bound.
                    if (CompareOp.Eqs == child.getOperator()) {
                        throw new RuntimeException(child.getName() + "字段不能为空");
                    }
                    if (includeNull) {
                        statement.setNull(i++, Types.CHAR);
                    }
                    continue;
                }

                // in clauses carry their values inline
                if (CompareOp.InString == child.getOperator() || CompareOp.InNumber == child.getOperator()) {
                    // buildWhere writes in values straight into the SQL and emits no ?, so no
                    // index is used up here.
                    continue;
                }

                //is not in clause
                switch (p) {
                    // These casts require the runtime class to match the column type: Float for
                    // FLOAT and String for the default.
                    case INT -> statement.setInt(i, (int) WhereBuilder.toLong(nn));
                    // LONG and DATE both bind through WhereBuilder.toLong.
                    case LONG -> statement.setLong(i, WhereBuilder.toLong(nn));
                    case DATE -> statement.setLong(i, WhereBuilder.toLong(nn));
                    case FLOAT -> statement.setFloat(i, (float) nn);
                    case OBJECT -> statement.setObject(i, nn);
                    default -> {
                        String c = (String) nn;
                        // Like values are wrapped, so "ab" becomes "%ab%"; this pairs with " like
                        // ?" from buildWhere and matches the text anywhere in the column.
                        if (CompareOp.Like == child.getOperator()) {
                            statement.setString(i, "%" + c + "%");
                        } else {
                            statement.setString(i, c);
                        }
                    }
                }
                i++;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return i;
    }

    /**
     * Returns null for a null tree; otherwise writes one condition per child, each with a ? except
     * in conditions. With an alias a column reads alias.name without backticks; without one it
     * reads `name`.
     */
    public static String buildWhere(final WhereValue w, final String alias) {
        if (w == null) {
            return null;
        }
        List<WhereValue> children;

        if ((children = w.getChildren()) == null) {
            children = new ArrayList<>();
            children.add(w);
        }

        int len = children.size();
        String[] arr = new String[children.size()];
        for (int i = 0; i < len; i++) {
            WhereValue y = children.get(i);
            if (y.getChildren() != null && !y.getChildren().isEmpty()) {
                // A nested group is rendered recursively in parentheses, so relation AND over a
                // child group with OR gives `a`=? AND (`b`=? OR `c`=?).
                arr[i] = "(" + buildWhere(y, alias) + ")";
                continue;
            }
            CompareOp k = y.getOperator();
            String column = alias == null ? "`" + y.getName() + "`" : alias + "." + y.getName();
            // Eq and Eqs write the same text; they differ only in bindWhere, where Eqs rejects a
            // null value.
            if (CompareOp.Eq == k || CompareOp.Eqs == k) {
                arr[i] = column + "=?";
            }
            if (CompareOp.NotEq == k) {
                arr[i] = column + "<>?";
            }
            if (CompareOp.Greater == k) {
                arr[i] = column + ">?";
            }
            if (CompareOp.GreaterEq == k) {
                arr[i] = column + ">=?";
            }
            if (CompareOp.Lesser == k) {
                arr[i] = column + "<?";
            }
            if (CompareOp.LesserEq == k) {
                arr[i] = column + "<=?";
            }
            if (CompareOp.Like == k) {
                arr[i] = column + " like ?";
            }
            if (CompareOp.InString == k) {
                final Object nn = y.getValue();
                if (nn == null) {
                    throw new RuntimeException(column + "字段,in条件不能为空");
                }
                //add a filter to remove malicious code
                List<String> values = JsonKit.parseAsStringList(nn.toString()).stream()
                                             .filter(PatternKit::isVar)
                                             .collect(Collectors.toList());

                // The kept strings are quoted inline, so ["a","b"] gives `col` in ('a','b').
                arr[i] = column + " in ('" + String.join("','", values) + "')";
            }
            if (CompareOp.InNumber == k) {
                final Object nn = y.getValue();
                if (nn == null) {
                    throw new RuntimeException(column + "字段,in条件不能为空");
                }
                // only plain numbers are written into the statement
                List<String> bb = JsonKit.parseAsStringList(nn.toString()).stream()
                                         .filter(n -> n != null && n.matches("-?\\d+(\\.\\d+)?"))
                                         .collect(Collectors.toList());
                // For ["1","-2.5","x"] the pattern keeps 1 and -2.5, giving `col` in (1,-2.5).
                arr[i] = column + " in (" + String.join(",", bb) + ")";

            }
        }
        // Siblings are joined with the node's relation, so AND gives `a`=? AND `b`>?; no relation means AND.
        return String.join(" " + (w.getRelate() == null ? "AND" : w.getRelate()) + " ", arr);
    }

}
