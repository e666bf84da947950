package com.zalretro.bms.entity;

/**
 * Key and value pair. Raw uses see both fields as Object.
 */
public class KeyValEntity<K, V> {
    public K key;
    public V val;

    public KeyValEntity(K keyVal, V valVal) {
        key = keyVal;
        val = valVal;
    }
}
