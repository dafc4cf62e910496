package com.zensavan.util;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, a hidden API) by reflection.
 */
public class PropertyReader {
    private static final PropertyReader INSTANCE = new PropertyReader();

    public static PropertyReader getInstance() {
        return INSTANCE;
    }

    /** The property's value, "" when unset; throws when the API cannot be reached. */
    public String getProperty(String key) throws Exception {
        Class<?> clazz = Class.forName("android.os.SystemProperties");
        Method get = clazz.getMethod("get", String.class);
        return (String) get.invoke(null, key);
    }
}
