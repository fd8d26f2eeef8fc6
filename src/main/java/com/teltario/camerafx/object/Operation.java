/*
 * Pairs a command code with an untyped value for that command.
 */
package com.teltario.camerafx.object;

public class Operation {
    public int mCommand;
    public Object mValue;
}
