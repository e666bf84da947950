package com.zalretro.bms.entity;

/**
 * Untyped pair. The generic constructor only requires both arguments to share an inferred type.
 */
public class KeyValEntity {
    public Object key;
    public Object val;

    public <E> KeyValEntity(E keyVal, E valVal) {
        key = keyVal;
        val = valVal;
    }
}
