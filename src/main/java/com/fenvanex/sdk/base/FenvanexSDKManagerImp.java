/*
 * Runs a native SDK lifecycle (init, start, GGA input, stop, final) from a single background
 * HandlerThread, so every native call except init happens on one thread in message order. A caller
 * posts a message and then blocks on the matching NativeFlag until the handler stores the native
 * result and notifies, or until 500 ms pass. A separate TickThread posts a tick message every 80
 * ms while TICKFLAG is true, and the handler passes each tick to the native layer. The call order
 * is sdkInit first, because every other int method returns FENVANEX_RET_NOT_INITIALIZED until the
 * handler exists, and the handler is only cleared again when sdkFinal returns FENVANEX_RET_OK.
 */
package com.fenvanex.sdk.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.fenvanex.sdk.conf.SdkConf;
import com.fenvanex.sdk.utils.LogUtils;

public class FenvanexSDKManagerImp implements IFenvanexSDKManager {


    private static final String TAG = FenvanexSDKManagerImp.class.getSimpleName();

    /**
     * Message codes read by NativeHandler.handleMessage; each one except MSG_INIT runs exactly one
     * JNICall method on the handler thread.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_FINAL = 3;
    private static final int MSG_GGA_STR = 4;
    private static final int MSG_GGA = 5;
    private static final int MSG_TICK = 6;

    private NativeHandler mNativeHandler;

    private HandlerThread mHandlerThread;

    /**
     * One flag per message type: the handler writes the native result into rescode, and the flag
     * object is also the monitor the caller waits on.
     */
    private final NativeFlag initFlag = new NativeFlag("c");
    private final NativeFlag startFlag = new NativeFlag("b");
    private final NativeFlag stopFlag = new NativeFlag("e");
    private final NativeFlag finalFlag = new NativeFlag("x");
    private final NativeFlag ggaStrFlag = new NativeFlag("r");
    private final NativeFlag ggaFlag = new NativeFlag("f");
    private final NativeFlag tickFlag = new NativeFlag("k");

    private TickThread tickThread;
    /**
     * Keeps the TickThread loop going; it is written by caller threads and read by the tick thread
     * after each 80 ms sleep.
     */
    private boolean TICKFLAG = false;

    private FenvanexSDKManagerImp() {
    }

    /**
     * The singleton is created once, when this holder class is first loaded by getInstance.
     */
    private static class FenvanexSDKManagerImpHolder {
        private static FenvanexSDKManagerImp INSTANCE = new FenvanexSDKManagerImp();
    }

    public static FenvanexSDKManagerImp getInstance() {
        return FenvanexSDKManagerImpHolder.INSTANCE;
    }

    private class NativeHandler extends Handler {

        public NativeHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT:
                    // Init has already run on the caller thread with its result stored in
                    // initFlag.rescode, so this case only wakes the waiting caller.
                    synchronized (initFlag) {
                        initFlag.notify();
                    }
                    break;
                case MSG_START:
                    synchronized (startFlag) {
                        startFlag.rescode = JNICall.b();
                        startFlag.notify();
                    }
                    break;
                case MSG_STOP:
                    synchronized (stopFlag) {
                        stopFlag.rescode = JNICall.e();
                        stopFlag.notify();
                    }
                    break;
                case MSG_FINAL:
                    synchronized (finalFlag) {
                        finalFlag.rescode = JNICall.x();
                        finalFlag.notify();
                    }
                    break;
                case MSG_GGA_STR:
                    String gga = (String) msg.obj;
                    synchronized (ggaStrFlag) {
                        ggaStrFlag.rescode = JNICall.r(gga);
                        ggaStrFlag.notify();
                    }

                    break;
                case MSG_GGA:
                    // The array comes from sdkSendGGA as {lat, lon, he}.
                    double[] dp = (double[]) (msg.obj);
                    synchronized (ggaFlag) {
                        ggaFlag.rescode = JNICall.f(dp[0], dp[1], dp[2]);
                        ggaFlag.notify();
                    }

                    break;
                case MSG_TICK:
                    synchronized (tickFlag) {
                        JNICall.k();
                        tickFlag.notify();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sending inside the synchronized block matters: the handler cannot enter its own synchronized
     * block on the same flag until wait releases the monitor, so the notify cannot fire before the
     * caller is waiting.
     */
    private int sdkSendMessageSync(Message msg, NativeFlag mNativeFlag) {
        synchronized (mNativeFlag) {
            mNativeHandler.sendMessage(msg);
            try {
                // If no notify arrives within 500 ms, wait returns anyway and the method returns
                // whatever rescode holds at that moment, possibly a result from an earlier call.
                mNativeFlag.wait(500);
            } catch (InterruptedException e) {
                LogUtils.e("Error on wait init :" + e);
                // Restores the interrupt status that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            return mNativeFlag.rescode;
        }
    }

    public class TickThread extends Thread {
        TickThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // The do-while posts one tick and sleeps 80 ms before it reads TICKFLAG for the first
            // time.
            do {
                try {
                    if (mNativeHandler != null) {
                        Message message = mNativeHandler.obtainMessage(MSG_TICK);
                        mNativeHandler.sendMessage(message);
                    }
                    TickThread.sleep(80);
                } catch (InterruptedException e) {
                    LogUtils.ii(TAG, "tickThread is interrupt");
                }
            } while (TICKFLAG);

        }

    }

    @Override
    public int sdkStart() {

        if (mNativeHandler == null) {
            return FenvanexCode.FENVANEX_RET_NOT_INITIALIZED;
        }

        // A Thread can be started only once. A tick thread that is still alive after sdkStop, such
        // as one still in its 80 ms sleep, is reused just by setting the flag again; a terminated
        // one is replaced.
        if (!TICKFLAG) {
            if (tickThread == null) {
                tickThread = new TickThread("tickThread");
                tickThread.start();
                TICKFLAG = true;
            } else {
                if (tickThread.isAlive()) {
                    TICKFLAG = true;
                } else if (tickThread.getState() == Thread.State.TERMINATED) {
                    tickThread = null;
                    tickThread = new TickThread("tickThread");
                    tickThread.start();
                    TICKFLAG = true;

                }
            }
        }
        Message message = mNativeHandler.obtainMessage(MSG_START);
        return sdkSendMessageSync(message, startFlag);
    }

    @Override
    public int sdkSendGGAStr(String str) {
        if (mNativeHandler == null) {
            return FenvanexCode.FENVANEX_RET_NOT_INITIALIZED;
        }
        Message message = mNativeHandler.obtainMessage(MSG_GGA_STR, str);
        return sdkSendMessageSync(message, ggaStrFlag);
    }

    @Override
    public int sdkSendGGA(double lat, double lon, double he) {
        if (mNativeHandler == null) {
            return FenvanexCode.FENVANEX_RET_NOT_INITIALIZED;
        }
        double[] d = {lat, lon, he};
        Message message = mNativeHandler.obtainMessage(MSG_GGA, d);
        return sdkSendMessageSync(message, ggaFlag);
    }

    @Override
    public int sdkStop() {
        if (mNativeHandler == null) {
            return FenvanexCode.FENVANEX_RET_NOT_INITIALIZED;
        }
        // Clearing the flag lets the tick thread end after its current sleep; the handler and
        // native state stay, so sdkStart can run again.
        if (TICKFLAG) {
            TICKFLAG = false;
        }
        Message message = mNativeHandler.obtainMessage(MSG_STOP);
        return sdkSendMessageSync(message, stopFlag);
    }

    @Override
    public int sdkFinal() {
        if (mNativeHandler == null) {
            return FenvanexCode.FENVANEX_RET_NOT_INITIALIZED;
        }

        //无论如何终止子线程
        if (tickThread != null) {
            // The flag is cleared before interrupting so that the woken tick loop exits instead of
            // continuing.
            if (tickThread.isAlive()) {
                if (TICKFLAG) {
                    TICKFLAG = false;
                }
                tickThread.interrupt();
                tickThread = null;
            } else {
                tickThread = null;
            }
        }
        Message message = mNativeHandler.obtainMessage(MSG_FINAL);

        int rescode = sdkSendMessageSync(message, finalFlag);
        // Teardown happens only on success, so on a failure the handler stays and sdkFinal can be
        // called again; removeCallbacksAndMessages(null) drops queued ticks before the looper
        // quits.
        if (rescode == FenvanexCode.FENVANEX_RET_OK) {
            mNativeHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
            mNativeHandler = null;
            mHandlerThread = null;
        }
        return rescode;
    }

    /**
     * 心跳
     */
    public int sdktick() {
        if (mNativeHandler == null) {
            return FenvanexCode.FENVANEX_RET_NOT_INITIALIZED;
        }
        // Starts or restarts the tick loop the same way sdkStart does, then also sends one tick
        // synchronously.
        if (!TICKFLAG) {
            // a thread can only be started once, so create a new one when needed
            if (tickThread == null || tickThread.getState() == Thread.State.TERMINATED) {
                tickThread = new TickThread("tickThread");
                tickThread.start();
            }
            TICKFLAG = true;
        }
        Message message = mNativeHandler.obtainMessage(MSG_TICK);
        // The MSG_TICK handler never writes tickFlag.rescode, so this returns whatever value that
        // field already holds.
        return sdkSendMessageSync(message, tickFlag);
    }

    @Override
    public String sdkGetVer() {
        return "1.1.1";
    }

    @Override
    public int sdkInit(SdkConf sdkConf) {
        if (sdkConf == null) {
            throw new RuntimeException("SDK config can not be null!");
        }

        if (mNativeHandler == null) {
            // The native init runs on the caller thread before the handler thread exists; the
            // MSG_INIT round trip only confirms that the new looper is processing messages.
            initFlag.rescode = JNICall.c(sdkConf);
            mHandlerThread = new HandlerThread("native_handler");
            mHandlerThread.start();
            mNativeHandler = new NativeHandler(mHandlerThread.getLooper());
            Message message = mNativeHandler.obtainMessage(MSG_INIT, initFlag.rescode);
            return sdkSendMessageSync(message, initFlag);
        } else {
            // A second sdkInit without a successful sdkFinal in between returns this status and
            // leaves the running instance untouched.
            return FenvanexCode.FENVANEX_RET_INVALID_STATUS;
        }
    }
}
