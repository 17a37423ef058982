/*
 * Tests drive the shared FenvanexSDKManagerImp through init, start, sending GGA, stop and final
 * against a local NtripCaster that accepts key ak and secret as on the default mount point. Each
 * test builds an SdkConf whose callbacks collect states, log lines and diff data into the fields.
 * Results are checked through the returned FenvanexCode values and by polling those collections,
 * because data arrives on a thread named tickThread. The manager is one instance for all tests, so
 * release finalises it after each test and waits for that thread to end, and the next test starts
 * uninitialised.
 */
package com.fenvanex.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import caster.NtripCaster;

import com.fenvanex.sdk.conf.SdkConf;
import com.fenvanex.sdk.types.APIType;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each call through the real manager, the native core's stand-in and the caster's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FenvanexSDKManagerImpTest {

    /**
     * A sentence the SDK is expected to accept: 30° 30' N, 120° 15' E, height 12.300 m.
     * sendGgaStrChecksTheSentence swaps its checksum *61 for *62 to get one that must be refused.
     */
    private static final String GGA =
            "$GPGGA,120000.00,3030.0000,N,12015.0000,E,1,08,1.0,12.300,M,0.0,M,,*61";

    /**
     * getInstance gives the same manager to every test, so its state outlives a test unless
     * release finalises it.
     */
    private final FenvanexSDKManagerImp sdk = FenvanexSDKManagerImp.getInstance();
    /**
     * Copy-on-write lists, because the callbacks add from the SDK's thread while the test thread
     * reads.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Written by the diff data callback and read by diffData(); both lock on this stream.
     */
    private final ByteArrayOutputStream diffData = new ByteArrayOutputStream();
    private NtripCaster caster;

    @Before
    public void startCaster() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort; ak and as are the
        // credentials conf() sends.
        caster = new NtripCaster(0, APIType.ServerParams.MOUNT_PORT_DEFAULT, "ak", "as");
    }

    @After
    public void release() throws Exception {
        // Finalise before closing the caster, then wait for tickThread to end, so that no test
        // sees a thread left from the one before; tickPollsAndStartsTheTickThread asserts that
        // none runs right after init.
        sdk.sdkFinal();
        caster.close();
        waitUntil(() -> !tickThreadAlive());
    }

    /**
     * Only the secret, port and log level vary between tests; the other settings match the caster.
     */
    private SdkConf conf(String secret, int port, int logLevel) {
        return new SdkConf.SdkConfBuilder()
                .keyType(APIType.API_TYPE_AK).key("ak").secret(secret)
                .serverHost("127.0.0.1").serverPort(port)
                .mountPoint(APIType.ServerParams.MOUNT_PORT_DEFAULT).timeOut(2000)
                .logPrintLevel(logLevel)
                .diffDataCallBack(data -> {
                    synchronized (diffData) {
                        diffData.write(data, 0, data.length);
                    }
                })
                .statusCallBack(states::add)
                .logCallBack(logs::add)
                .build();
    }

    private SdkConf conf() {
        return conf("as", caster.getPort(), SdkConf.LogPrintLevel.FENVANEX_LL_DEBUG);
    }

    private byte[] diffData() {
        synchronized (diffData) {
            return diffData.toByteArray();
        }
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls at most 100 times, 50 ms apart, about 5 s; the last check turns a timeout into a
     * failed assertion.
     */
    private static void waitUntil(Condition condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue("condition not met within 5 s", condition.holds());
    }

    /**
     * Finds the SDK's delivery thread by its name among all live threads.
     */
    private static boolean tickThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("tickThread") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Waits for one whole RTCM frame and returns its message number. */
    private int firstRtcmMessage() throws InterruptedException {
        // 25 bytes is one caster frame: 3 header bytes, 19 payload bytes and 3 CRC bytes.
        waitUntil(() -> diffData().length >= 25);
        byte[] frame = diffData();
        assertEquals(0xD3, frame[0] & 0xFF);
        // The payload length is the low 2 bits of byte 1 followed by all of byte 2.
        assertEquals(19, ((frame[1] & 0x03) << 8) | (frame[2] & 0xFF));
        // The 12-bit message number is byte 3 and the high half of byte 4: 0x3E and 0xD0 give
        // 0x3ED, which is 1005.
        return ((frame[3] & 0xFF) << 4) | ((frame[4] & 0xFF) >> 4);
    }

    @Test
    public void initTakesConfOnce() {
        // A null conf must throw, and must leave the manager uninitialised, as the next init
        // returns OK.
        assertThrows(RuntimeException.class, () -> sdk.sdkInit(null));
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkInit(conf()));
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_STATUS, sdk.sdkInit(conf()));
    }

    @Test
    public void startLogsInToTheMountPoint() throws Exception {
        assertEquals(FenvanexCode.FENVANEX_RET_NOT_INITIALIZED, sdk.sdkStart());
        sdk.sdkInit(conf());
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkStart());
        // Both states are already recorded when sdkStart returns, connect first and authentication
        // second.
        assertEquals(FenvanexCode.FENVANEX_STATE_NW_CONNECT_SUCCESS, (int) states.get(0));
        assertEquals(FenvanexCode.FENVANEX_STATE_SERVER_AUTHENTICATE_SUCCESS, (int) states.get(1));
        assertTrue(tickThreadAlive());
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_STATUS, sdk.sdkStart());
    }

    @Test
    public void startFailsOnWrongSecretAndClosedPort() throws Exception {
        // The caster answers 401 to the wrong secret, which sdkStart reports as AUTH_FAILED.
        sdk.sdkInit(conf("wrong", caster.getPort(), SdkConf.LogPrintLevel.FENVANEX_LL_DEBUG));
        assertEquals(FenvanexCode.FENVANEX_RET_AUTH_FAILED, sdk.sdkStart());
        assertTrue(states.contains(FenvanexCode.FENVANEX_STATE_SERVER_AUTHENTICATE_FAIL));
        // A failed start still leaves the manager initialised, so sdkFinal returns OK.
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkFinal());

        int closedPort;
        // Closing the socket at once leaves a port with nothing listening, so the SDK's connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        sdk.sdkInit(conf("as", closedPort, SdkConf.LogPrintLevel.FENVANEX_LL_DEBUG));
        assertEquals(FenvanexCode.FENVANEX_RET_SOCKET_CONNECT_ERROR, sdk.sdkStart());
        assertTrue(states.contains(FenvanexCode.FENVANEX_STATE_NW_CONNECT_FAIL));
    }

    @Test
    public void sendGgaStrChecksTheSentence() throws Exception {
        sdk.sdkInit(conf());
        // Before sdkStart, GGA is refused even though init succeeded.
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_STATUS, sdk.sdkSendGGAStr(GGA));
        sdk.sdkStart();
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkSendGGAStr(GGA));
        // A wrong checksum and a sentence that is not GGA are both refused and reported through
        // the RTCM_GGA_INVALID state.
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_GGA, sdk.sdkSendGGAStr(GGA.replace("*61", "*62")));
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_GGA, sdk.sdkSendGGAStr("$GPRMC,1*53"));
        assertTrue(states.contains(FenvanexCode.FENVANEX_STATE_RTCM_GGA_INVALID));
    }

    @Test
    public void sendGgaBuildsTheSentence() throws Exception {
        sdk.sdkInit(conf());
        sdk.sdkStart();
        // Negative degrees become S and W: -30.5 is 30° 30' S, written 3030.0000, and -120.25 is
        // 120° 15' W, written 12015.0000; 12.3 m becomes 12.300. The time field only has to be six
        // digits followed by .00.
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkSendGGA(-30.5, -120.25, 12.3));
        assertTrue(logs.toString(), logs.stream().anyMatch(line -> line.matches(
                "GGA sent: \\$GPGGA,\\d{6}\\.00,3030\\.0000,S,12015\\.0000,W,1,08,1\\.0,12\\.300,M,.*")));
        // The caster parsed the built sentence, since it answered with a 1005 frame.
        assertEquals(1005, firstRtcmMessage());
        // Latitude 91 lies beyond 90 and longitude -180.5 beyond -180.
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_PARAM, sdk.sdkSendGGA(91, 0, 0));
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_PARAM, sdk.sdkSendGGA(0, -180.5, 0));
    }

    @Test
    public void tickThreadDeliversDiffDataStatesAndLogs() throws Exception {
        sdk.sdkInit(conf());
        sdk.sdkStart();
        sdk.sdkSendGGAStr(GGA);
        assertEquals(1005, firstRtcmMessage());
        assertTrue(states.contains(FenvanexCode.FENVANEX_STATE_RTCM_GET_SUCCESS));
        assertFalse(logs.isEmpty());
        sdk.sdkFinal();

        logs.clear();
        // diffData is not cleared: the first half left one 25-byte frame, so 50 bytes means this
        // run received a frame too, and with logging OFF the log list must still be empty.
        sdk.sdkInit(conf("as", caster.getPort(), SdkConf.LogPrintLevel.FENVANEX_LL_OFF));
        sdk.sdkStart();
        sdk.sdkSendGGAStr(GGA);
        waitUntil(() -> diffData().length >= 50);
        assertTrue(logs.toString(), logs.isEmpty());
    }

    @Test
    public void serverClosingIsReported() throws Exception {
        sdk.sdkInit(conf());
        sdk.sdkStart();
        // Closing the caster drops the SDK's connection; the SDK must report RTCM_SERVER_ERR and
        // leave the started state, so GGA is refused.
        caster.close();
        waitUntil(() -> states.contains(FenvanexCode.FENVANEX_STATE_RTCM_SERVER_ERR));
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_STATUS, sdk.sdkSendGGAStr(GGA));
    }

    @Test
    public void stopThenStartAgain() throws Exception {
        sdk.sdkInit(conf());
        sdk.sdkStart();
        // After sdkStop, GGA is refused, tickThread ends and a second stop is refused, yet
        // sdkStart works again without a new sdkInit.
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkStop());
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_STATUS, sdk.sdkSendGGAStr(GGA));
        waitUntil(() -> !tickThreadAlive());
        assertEquals(FenvanexCode.FENVANEX_RET_INVALID_STATUS, sdk.sdkStop());

        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkStart());
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkSendGGAStr(GGA));
        assertEquals(1005, firstRtcmMessage());
    }

    @Test
    public void finalReleasesEverything() throws Exception {
        sdk.sdkInit(conf());
        sdk.sdkStart();
        // After sdkFinal, start, GGA and final all return NOT_INITIALIZED, while a new init
        // followed by start succeeds.
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkFinal());
        waitUntil(() -> !tickThreadAlive());
        assertEquals(FenvanexCode.FENVANEX_RET_NOT_INITIALIZED, sdk.sdkStart());
        assertEquals(FenvanexCode.FENVANEX_RET_NOT_INITIALIZED, sdk.sdkSendGGA(30, 120, 10));
        assertEquals(FenvanexCode.FENVANEX_RET_NOT_INITIALIZED, sdk.sdkFinal());
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkInit(conf()));
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdkStart());
    }

    @Test
    public void tickPollsAndStartsTheTickThread() throws Exception {
        // sdktick is refused before init; after init it starts tickThread by itself, with no
        // sdkStart.
        assertEquals(FenvanexCode.FENVANEX_RET_NOT_INITIALIZED, sdk.sdktick());
        sdk.sdkInit(conf());
        assertFalse(tickThreadAlive());
        assertEquals(FenvanexCode.FENVANEX_RET_OK, sdk.sdktick());
        assertTrue(tickThreadAlive());
        // sdkStart finds the tick thread running and starts no other; it delivers the data
        sdk.sdkStart();
        sdk.sdkSendGGAStr(GGA);
        assertEquals(1005, firstRtcmMessage());
    }

    @Test
    public void versionIs111() {
        assertEquals("1.1.1", sdk.sdkGetVer());
    }
}
