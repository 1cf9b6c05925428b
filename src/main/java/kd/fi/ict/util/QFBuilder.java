/*
 * Collects QFilter conditions in insertion order and returns them as a new array for query
 * helpers.
 */
package kd.fi.ict.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构造器
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
