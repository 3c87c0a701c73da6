package com.obterex.sdk.tool.thread.limiter;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * 限制最大执行线程数,不限制超过线程数之后的所有task数。当前正在执行的线程超过最大限制，再来一个线程请求就让他保存到LinkedList 中排队
 */
public final class FunTaskLimiter {

    /**
     * Each wrapper calls back through this when its task finishes, which frees a slot and starts
     * the next queued task.
     */
    private final Trigger mTrigger = this::scheduleNext;

    private final int mMaxTaskSize;
    private final Executor mExecutor;
    private final LinkedList<RunnableWrapper> mTaskList;
    /**
     * Read and written only inside synchronized methods; it counts tasks handed to the executor
     * and not yet finished.
     */
    private int mCurrentTaskCount;

    /**
     * @param maxTaskSize 最大执行数量
     * @param executor Executor 线程池
     */
    public FunTaskLimiter(int maxTaskSize, Executor executor) {
        mMaxTaskSize = maxTaskSize;
        mExecutor = executor;
        mTaskList = new LinkedList<>();
    }

    /**
     * 执行任务
     */
    public void exec(Runnable runnable) {
        schedule(new RunnableWrapper(runnable, mTrigger));
    }

    /**
     * 优先执行任务
     */
    public void firstExec(Runnable runnable) {
        firstSchedule(new RunnableWrapper(runnable, mTrigger));
    }

    /**
     * 清空等待任务，但不会终止当前执行的任务
     */
    public void clearTasks() {
        // The clear itself is queued at the head, so it runs only once a slot frees up; tasks
        // added before it runs are also dropped. It runs on a pool thread, so it takes the lock
        // that guards every other use of the list.
        firstExec(() -> {
            synchronized (FunTaskLimiter.this) {
                mTaskList.clear();
            }
        });
    }

    /**
     * 执行任务
     */
    private void startTask(Runnable runnable) {
        // pollFirst on an empty list yields null; skipping it keeps the count from rising with no
        // task to bring it down again.
        if (runnable == null) {
            return;
        }
        mCurrentTaskCount++;
        mExecutor.execute(runnable);
    }

    /**
     * 优先执行任务调度
     */
    private synchronized void firstSchedule(RunnableWrapper wrapper) {
        // With maxTaskSize 0 or less nothing ever starts; every task waits in the list.
        if (mCurrentTaskCount < mMaxTaskSize) {
            startTask(wrapper);
        } else {
            mTaskList.addFirst(wrapper);
        }
    }

    /**
     * 任务调度
     */
    private synchronized void schedule(RunnableWrapper wrapper) {
        if (mCurrentTaskCount < mMaxTaskSize) {
            startTask(wrapper);
        } else {
            mTaskList.addLast(wrapper);
        }
    }

    private synchronized void scheduleNext() {
        // If the executor rejects a task in startTask, the count has already been raised and no
        // finish callback will lower it.
        mCurrentTaskCount--;
        // Starts at most one queued task per finish, so the number running stays at or below
        // mMaxTaskSize.
        if (mCurrentTaskCount < mMaxTaskSize && !mTaskList.isEmpty()) {
            startTask(mTaskList.pollFirst());
        }
    }
}
