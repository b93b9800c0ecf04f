/*
 * Null-tolerant string checks: blank means null or only whitespace, while not-empty rejects only
 * null and the zero-length string, so a single space counts as blank yet also as not empty.
 */
package com.ai.aif.msgframe.common.util;

/**
 * @Description: 字符串工具类
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
