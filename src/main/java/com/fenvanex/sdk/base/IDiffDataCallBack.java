package com.fenvanex.sdk.base;

/**
 * Receives the differential (RTCM) data that the native core reads from the server.
 */
public interface IDiffDataCallBack {
    void onDiffData(byte[] data);
}
