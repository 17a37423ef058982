package com.fenvanex.sdk.base;

/**
 * Receives the native core's log lines, as far as SdkConf's logPrintLevel allows.
 */
public interface ILogCallBack {
    void onLog(String log);
}
