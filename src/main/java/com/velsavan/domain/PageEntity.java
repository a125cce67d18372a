/*
 * Holds one page of results with its page number, size and overall total, and maps the elements to
 * another type while copying those counters.
 */
package com.velsavan.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class PageEntity<T> {
    private int page;
    private int size;
    private long total;

    private List<T> list = new ArrayList<>();

    /**
     * 数据转换
     */
    public <P> PageEntity<P> map(Function<T, P> map) {
        PageEntity<P> result = new PageEntity<>();
        result.setPage(page);
        result.setSize(size);
        result.setTotal(total);
        // A list set to null gives an empty, immutable list instead of failing in the stream.
        if (list == null) {
            result.setList(Collections.emptyList());
            return result;
        }
        // Each element is mapped in order, so three items give three results.
        List<P> listTemp = list.stream().map(map).collect(Collectors.toList());
        result.setList(listTemp);
        return result;
    }
}
