/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  its string helper.
 */
package com.zendesk.util;

public final class StringUtils {
    public static boolean hasLength(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
