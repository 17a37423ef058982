/*
 * Holds fixed endpoint values (open-API host and port, server host, three server ports, a default
 * mount point) plus the key-type codes used by SdkConf's keyType.
 */
package com.fenvanex.sdk.types;

public final class APIType {

    public static final String API_ADDRESS="openapi.provider.example";
    public static final int API_PORT=9527;

    public static final String SERVER_ADDRESS="vrs.provider.example";

    public static int API_TYPE_AK = 0x1;
    public static int API_TYPE_DSK = 0x2;
    public static int API_TYPE_UNKNOWN = 0x3;


    public static final class ServerParams{
        public static final int PORT_8001 = 8001;
        public static final int PORT_8002 = 8002;
        public static final int PORT_8003 = 8003;
        public static final String MOUNT_PORT_DEFAULT="RTCM32_GNSS";
    }
}
