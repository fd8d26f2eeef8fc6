/*
 * Holds a static integer-to-integer lookup filled once at class load; its single entry matches the
 * category and target id MotherDayTemplate writes.
 */
package com.teltario.collage.draft.recommand.Template.Magazine;

import java.util.HashMap;

public class MagazineUtils {
    public static final HashMap<Integer, Integer> MAGAZINES = new HashMap<>();

    static {
        MAGAZINES.put(200, 10137);
    }
}
