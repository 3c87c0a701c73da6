/*
 * Process-wide threading helpers behind one private singleton: a cached pool for background work,
 * and a lazily created main-looper Handler for posting to the UI thread. Pool threads are named
 * "Fun-Thread-N", with N counting up from 0. CatchRunnable wraps a task so that anything it throws
 * goes to overridable hooks instead of escaping.
 */
package com.milavia.sdk.base.utils.thread;

import android.os.Handler;
import android.os.Looper;

import com.milavia.sdk.base.log.FunLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtil {

    private static final ThreadUtil INSTANCE = new ThreadUtil();

    private Handler mHandler;

    private final AtomicInteger mThreadNumber = new AtomicInteger(0);
    /**
     * Zero core threads with a SynchronousQueue means each task is handed straight to an idle
     * thread, or a new thread is made for it; nothing waits in a queue and there is no upper
     * bound. Threads idle for 30 seconds exit.
     */
    private final ExecutorService mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
            new SynchronousQueue<>(), r -> {
        String threadName = "Fun-Thread-" + mThreadNumber.getAndIncrement();
        FunLog.v("[ThreadUtil|newThread] name: {0}", threadName);
        return new Thread(r, threadName);
    });

    private ThreadUtil() {
    }

    /**
     * Double-checked creation on first use. The Handler is bound to the main looper whatever
     * thread first calls this.
     */
    private Handler mainHandler() {
        if (null == mHandler) {
            synchronized (ThreadUtil.class) {
                if (null == mHandler) {
                    mHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mHandler;
    }

    public static ExecutorService executor() {
        return INSTANCE.mExecutor;
    }

    public static void exec(Runnable r) {
        INSTANCE.mExecutor.execute(r);
    }

    public static void runOnUI(Runnable r) {
        // On the main thread the runnable runs inline before this returns; from any other thread
        // it is posted and runs later.
        if (isUIThread()) {
            r.run();
        } else {
            INSTANCE.mainHandler().post(r);
        }
    }

    public static void runOnUI(Runnable r, boolean delay) {
        // When delay is true the runnable is always posted, even from the main thread, so it runs
        // after the current message instead of inline.
        if (delay) {
            INSTANCE.mainHandler().postDelayed(r, 1);
        } else {
            runOnUI(r);
        }
    }

    public static void runOnUI(Runnable r, long delayMillis){
        INSTANCE.mainHandler().postDelayed(r,delayMillis);
    }
    public static void runOnUI(long delay, Runnable r) {
        INSTANCE.mainHandler().postDelayed(r, delay);
    }

    public static void removeOnUI(Runnable r) {
        // Removes posts of r that have not run yet; a null r is ignored.
        if (null != r) {
            INSTANCE.mainHandler().removeCallbacks(r);
        }
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static abstract class CatchRunnable implements Runnable {

        @Override
        public void run() {
            // An Exception reaches onException and then onThrowable, so the default hooks log it
            // twice; an Error reaches only onThrowable. Nothing is rethrown.
            try {
                catchRun();
            } catch (Throwable e) {
                if (e instanceof Exception) {
                    onException((Exception) e);
                }
                onThrowable(e);
            }
        }

        public abstract void catchRun();

        public void onException(Exception e) {
            FunLog.e("ThreadUtil::CatchRunnable > onException", e);
        }

        public void onThrowable(Throwable t) {
            FunLog.e("ThreadUtil::CatchRunnable > onThrowable", t);
        }
    }
}
