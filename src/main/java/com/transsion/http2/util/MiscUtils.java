/*
 * Null-tolerant emptiness checks: null and empty strings or collections both count as empty.
 */
package com.transsion.http2.util;

import java.util.Collection;

public class MiscUtils {

    public static boolean isNonEmpty(String string) {
        return string != null && !string.isEmpty();
    }

    public static boolean isNonEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
