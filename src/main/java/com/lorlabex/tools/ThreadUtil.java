package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UI-thread and background-thread helpers. Background work runs on one cached pool, and a task
 * that throws is logged instead of killing its thread.
 */
public final class ThreadUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(0);
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
            r -> new Thread(r, "KG-Thread-" + THREAD_NUMBER.getAndIncrement()));

    private ThreadUtil() {
    }

    /**
     * Runs the task on a background thread.
     */
    public static void start(Runnable runnable) {
        if (runnable != null) {
            EXECUTOR.execute(new CatchRunnable(runnable));
        }
    }

    /**
     * On the UI thread the task runs at once; from any other thread it is posted.
     */
    public static void runOnUI(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (isUIThread()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    private static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Logs what the wrapped task throws.
     */
    private static class CatchRunnable implements Runnable {
        private final Runnable mRunnable;

        CatchRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            try {
                mRunnable.run();
            } catch (Throwable e) {
                KGLog.w("[sdk-log-tools]", "[ThreadUtil|CatchRunnable]==> task failed", e);
            }
        }
    }
}
