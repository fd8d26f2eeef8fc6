/*
 * Holds no state; its package constructor forwards to an empty private one.
 */
package com.teltario.collage;

final class EmptyHolder {
    private EmptyHolder(CollageMainActivity activity) {
    }

    EmptyHolder(CollageMainActivity activity, byte unused) {
        this(activity);
    }
}
