/*
 * Null-tolerant collection check: a null collection and an empty one both count as empty.
 */
package com.uservoice.uservoicesdk.util;

import java.util.Collection;

public class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
