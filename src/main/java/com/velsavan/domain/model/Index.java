package com.velsavan.domain.model;

import java.util.List;

import lombok.Data;

import app.core.IndexType;

/**
 * 表索引，JSON 中 index 为 "Normal"、"Unique" 或 "Primary"
 */
@Data
public class Index {

    private IndexType index;

    /**
     * Column names covered by the index, in list order.
     */
    private List<String> columns;
}
