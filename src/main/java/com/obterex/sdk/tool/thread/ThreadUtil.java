/*
 * Shared threading helpers built around one process-wide instance. That instance owns a cached
 * thread pool for background work and a lazily created Handler bound to the main looper. exec and
 * executor hand work to the pool. runOnUi runs a task at once when already on the main thread and
 * otherwise posts it through the Handler; the other two UI methods always post.
 */
package com.obterex.sdk.tool.thread;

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
    private final ExecutorService mExecutor;
    private final AtomicInteger mThreadNumber = new AtomicInteger(0);

    private ThreadUtil() {
        // Core size 0, an unbounded maximum and a SynchronousQueue mean each task goes straight to
        // an idle thread or to a newly created one. Threads idle for 30 seconds are reclaimed, so
        // the pool can shrink to no threads.
        mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                r -> {
                    // getAndIncrement gives each new thread a distinct name, starting at
                    // Fun-Thread-0.
                    String name = "Fun-Thread-" + mThreadNumber.getAndIncrement();
                    FunLog.d("[ThreadUtil|newThread] name: {0}", name);
                    return new Thread(r, name);
                });
    }

    /**
     * 获取 ui Handler
     */
    private Handler mainHandler() {
        // Double-checked creation builds the Handler only on first use.
        if (mHandler == null) {
            synchronized (ThreadUtil.class) {
                if (mHandler == null) {
                    mHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mHandler;
    }

    /**
     * 获取缓存的线程 Executor 池
     */
    public static ExecutorService executor() {
        return INSTANCE.mExecutor;
    }

    /**
     * 执行线程任务
     */
    public static void exec(Runnable runnable) {
        INSTANCE.mExecutor.execute(runnable);
    }

    /**
     * 执行 ui 线程任务
     */
    public static void runOnUi(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (ThreadUtil.isUiThread()) {
            runnable.run();
        } else {
            INSTANCE.mainHandler().post(runnable);
        }
    }

    /**
     * 执行 ui 线程任务
     */
    public static void runOnUiAfter(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Posts even when called on the main thread, so the task runs after the current message
        // finishes instead of inline.
        INSTANCE.mainHandler().post(runnable);
    }

    /**
     * 定时执行 ui 线程任务
     */
    public static void runOnUi(Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return;
        }
        INSTANCE.mainHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * 判断是否是 ui 线程
     */
    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
