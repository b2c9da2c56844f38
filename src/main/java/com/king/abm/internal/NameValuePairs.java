package com.king.abm.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of name/value pairs; a name may occur more than once, and lookups take its first occurrence.
 */
public class NameValuePairs {
    private final List<String> mNames = new ArrayList<>();
    private final List<Object> mValues = new ArrayList<>();

    public void add(String name, Object value) {
        mNames.add(name);
        mValues.add(value);
    }

    public Object getValue(String name) {
        return getValue(name, null);
    }

    public Object getValue(String name, Object defaultValue) {
        int index = mNames.indexOf(name);
        return index < 0 ? defaultValue : mValues.get(index);
    }
}
