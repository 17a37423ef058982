/*
 * Runs the SDK from start to end as a caller app would. It starts a local NtripCaster with example
 * credentials and builds an SdkConf whose callbacks print states, logs and the RTCM message
 * numbers found in each diff data chunk. It then calls each manager method once in the usual order
 * and prints the return codes. The three GGA sentences sent should each be answered with one
 * frame, and a latch counts these frames.
 */
package com.fenvanex.sdk.example;

import caster.NtripCaster;

import com.fenvanex.sdk.base.FenvanexSDKManagerImp;
import com.fenvanex.sdk.base.IFenvanexSDKManager;
import com.fenvanex.sdk.conf.SdkConf;
import com.fenvanex.sdk.types.APIType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK used as a caller app uses it, against the correction server's stand-in on 127.0.0.1.
 * Not one of the tests: run it with {@code mvn -B test -Dtest=SdkExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // Port 0 picks a free port; try-with-resources closes the caster and its client sockets at
        // the end.
        try (NtripCaster caster = new NtripCaster(0, APIType.ServerParams.MOUNT_PORT_DEFAULT,
                "example-key", "example-secret")) {
            CountDownLatch frames = new CountDownLatch(3);
            SdkConf conf = new SdkConf.SdkConfBuilder()
                    .keyType(APIType.API_TYPE_AK)
                    .key("example-key")
                    .secret("example-secret")
                    .serverHost("127.0.0.1")
                    .serverPort(caster.getPort())
                    .mountPoint(APIType.ServerParams.MOUNT_PORT_DEFAULT)
                    .timeOut(3000)
                    .logPrintLevel(SdkConf.LogPrintLevel.FENVANEX_LL_INFO)
                    .statusCallBack(status -> System.out.println("state: " + status))
                    .logCallBack(log -> System.out.println("log: " + log))
                    .diffDataCallBack(data -> {
                        // RTCM 3 frames: 0xD3, 10-bit length, message number in the first 12 bits
                        StringBuilder messages = new StringBuilder();
                        // Walks the frames in one chunk: each frame takes 6 bytes plus its payload
                        // length, so a 19-byte payload puts the next frame 25 bytes on. The walk
                        // stops at a byte other than 0xD3 or when fewer than 5 bytes remain.
                        for (int i = 0; i + 4 < data.length && (data[i] & 0xFF) == 0xD3;
                             i += 6 + (((data[i + 1] & 0x03) << 8) | (data[i + 2] & 0xFF))) {
                            // 12-bit message number: byte 3 and the high half of byte 4.
                            messages.append(' ').append(((data[i + 3] & 0xFF) << 4) | ((data[i + 4] & 0xFF) >> 4));
                            frames.countDown();
                        }
                        System.out.println("diff data: " + data.length + " bytes, RTCM messages" + messages);
                    })
                    .build();

            IFenvanexSDKManager sdk = FenvanexSDKManagerImp.getInstance();
            System.out.println("sdkGetVer: " + sdk.sdkGetVer());
            System.out.println("sdkInit: " + sdk.sdkInit(conf));
            System.out.println("sdkStart: " + sdk.sdkStart());
            System.out.println("sdkSendGGAStr: " + sdk.sdkSendGGAStr(
                    "$GPGGA,092725.00,3114.3246,N,12128.4211,E,1,09,0.9,12.000,M,8.5,M,,*63"));
            System.out.println("sdkSendGGAStr: " + sdk.sdkSendGGAStr(
                    "$GNGGA,092726.00,3114.3250,N,12128.4215,E,1,10,0.8,12.100,M,8.5,M,,*75"));
            System.out.println("sdkSendGGA: " + sdk.sdkSendGGA(31.238745, 121.473693, 20.6));
            // The wait result is not checked: after 5 s the run stops and finalises even if fewer
            // than three frames came.
            frames.await(5, TimeUnit.SECONDS);
            System.out.println("sdkStop: " + sdk.sdkStop());
            System.out.println("sdkFinal: " + sdk.sdkFinal());
        }
    }
}
