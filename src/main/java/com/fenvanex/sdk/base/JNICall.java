/*
 * Declares the native entry points that the SDK manager dispatches to, implemented in the
 * fenvanex-core-sdk library, which is loaded when this class first initializes.
 */
package com.fenvanex.sdk.base;

import com.fenvanex.sdk.conf.SdkConf;

public class JNICall {
    static {
        System.loadLibrary("fenvanex-core-sdk");
    }

    /**
     * 返回码
     */
    public static native int c(SdkConf conf);

    public static native int b();

    public static native int r(String gga);

    public static native int f(double lat, double lon, double he);

    public static native int e();

    public static native int x();

    public static native String v();

    public static native void k();


}
