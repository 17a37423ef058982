/*
 * Pairs one native call's result code with the object its caller waits on.
 */
package com.fenvanex.sdk.base;

public class NativeFlag {
    public int rescode;
    public String mthName;

    public NativeFlag(String mthName) {
        this.mthName = mthName;
    }
}
