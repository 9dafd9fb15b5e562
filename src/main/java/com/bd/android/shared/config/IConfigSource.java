/*
 * Typed lookup of configuration values by string key, with one getter per value type.
 */
package com.bd.android.shared.config;

public interface IConfigSource {
    int getInt(String key);
    long getLong(String key);
    boolean getBoolean(String key);
    String getString(String key);
    double getDouble(String key);
}
