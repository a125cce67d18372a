/*
 * Describes a table as its name, its column list and its index list, with lookup of a column by
 * name.
 */
package com.velsavan.domain.model;

import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 表结构，JSON 字段 name、columns、indices
 */
@Data
public class TableSchema {

    private String name;

    private List<Column> columns = new ArrayList<>();

    private List<Index> indices = new ArrayList<>();

    /**
     * 导出时标记最近有更新的表，不写入 JSON
     */
    private transient boolean changed;

    /**
     * 按列名查找，名称也可以是列名的驼峰形式；不存在时返回 null
     */
    public Column getColumn(String name) {
        // The Lombok setter can set columns to null. A null list or a null name both give null.
        if (name == null || columns == null) {
            return null;
        }
        // The name is compared as given and in its StringKit.toSnakeName form. The first column in
        // list order that matches either form is returned.
        String snake = StringKit.toSnakeName(name);
        for (Column column : columns) {
            if (name.equals(column.getName()) || snake.equals(column.getName())) {
                return column;
            }
        }
        return null;
    }

    /**
     * True when getColumn finds nothing, which includes a null name.
     */
    public boolean emptyColumn(String name) {
        return getColumn(name) == null;
    }
}
