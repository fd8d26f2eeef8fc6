package com.uservoice.uservoicesdk.scrollable;

/**
 * Lets an enclosing scrollable layout ask whether the content can still scroll (direction < 0 up,
 * > 0 down).
 */
public interface CanScrollVerticallyDelegate {
    boolean canScrollVertically(int direction);
}
