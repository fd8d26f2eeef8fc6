/*
 * Lets a container report its floating view root layout size as an int array.
 */
package com.teltario.collage.util;

public interface FloatingViewRootLayoutContainer {
    public int[] getFloatingViewRootLayoutSize();
}
