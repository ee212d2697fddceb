package com.sollezo.meglinks;

/**
 * One key/value pair from the query part of a meglink.
 */
public class MeglinkParameter {

    private final String key;
    private final String value;

    public MeglinkParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
