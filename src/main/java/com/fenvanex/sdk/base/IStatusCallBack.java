package com.fenvanex.sdk.base;

/**
 * Receives the native core's states, the positive FenvanexCode 1xxx values.
 */
public interface IStatusCallBack {
    void onStatus(int status);
}
