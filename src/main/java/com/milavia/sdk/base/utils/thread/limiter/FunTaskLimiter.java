/*
 * Caps how many submitted tasks run at once and queues the rest in order; firstExec puts a task at
 * the head of the queue instead. Each task is wrapped in a TaskWrapper holding mTrigger. When the
 * wrapper completes, it calls doCheckNextTask, which lowers the running count and starts the next
 * queued task. The count and the queue are changed only in synchronized methods or under the
 * instance lock. Tasks run on the configured executor, ThreadUtil's pool by default, or on the UI
 * thread when isWorkThread is false.
 */
package com.milavia.sdk.base.utils.thread.limiter;

import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * 任务限流器，无论任务是否阻塞都可以使用，支持{@link #firstExec(ITask)}添加到队列第一位
 */
public final class FunTaskLimiter {

    private final int mMaxTaskSize;
    private final boolean mAutoNext;
    private final boolean mWorkThread;
    private final LinkedList<TaskWrapper> mTaskList;
    private final Executor mExecutor;

    /**
     * Number of started tasks whose wrappers have not completed yet. With maxTaskSize 1, a second
     * exec queues; when the first task completes, doCheckNextTask drops the count to 0 and starts
     * the second.
     */
    private int mCurrentTaskCount;
    private final Trigger mTrigger = this::doCheckNextTask;

    public FunTaskLimiter(int maxTaskSize) {
        this(maxTaskSize, null);
    }

    public FunTaskLimiter(int maxTaskSize, Executor executor) {
        this(new Config(maxTaskSize, executor));
    }

    public FunTaskLimiter(Config config) {
        mMaxTaskSize = config.maxTaskSize;
        mExecutor = null == config.executor ? ThreadUtil.executor() : config.executor;
        mAutoNext = config.autoNext;
        mWorkThread = config.isWorkThread;
        mTaskList = new LinkedList<>();
    }

    /**
     * 栗子：有5个队列任务<br/>
     * <ol>
     * <li>添加一个启动的非阻塞的任务</li>
     * <li>添加一个异步阻塞的任务</li>
     * <li>添加一个UI线程任务</li>
     * <li>添加一个任务</li>
     * <li>添加一个UI线程任务</li>
     * </ol>
     * 等待上个任务 结束 ，才会启动下个任务
     */
    @Deprecated
    public void exec(Runnable r) {
        // A plain Runnable cannot call complete, so under manual completion it would never free
        // its slot.
        if (!mAutoNext) {
            throw new IllegalStateException("This method is not allowed when autoNext is false");
        }
        this.exec((ITask) tasker -> r.run());
    }

    public void exec(ITask r) {
        this.doWork(new TaskWrapper(r, mTrigger, mAutoNext));
    }

    @Deprecated
    public void firstExec(Runnable r) {
        if (!mAutoNext) {
            throw new IllegalStateException("This method is not allowed when autoNext is false");
        }
        this.firstExec((ITask) tasker -> r.run());
    }

    public void firstExec(ITask r) {
        this.doWorkFirst(new TaskWrapper(r, mTrigger, mAutoNext));
    }

    /**
     * 清空队列中的任务
     */
    public void clearTasks() {
        // 作为队首任务执行清空
        this.firstExec((ITask) tasker -> {
            // Queued at the front, so it runs next and drops the tasks queued when it runs; tasks
            // already running are unaffected. It runs on a pool thread, so it takes the lock that
            // guards the queue.
            synchronized (FunTaskLimiter.this) {
                mTaskList.clear();
            }
        });
    }

    private void startTask(Runnable task) {
        if (null == task) {
            return;
        }
        // Counted before the hand-off, always inside a synchronized caller, so the slot is taken
        // even before the task actually starts.
        mCurrentTaskCount++;
        if (mWorkThread) {
            mExecutor.execute(task);
        } else {
            ThreadUtil.runOnUI(task);
        }
    }

    private synchronized void doWork(TaskWrapper task) {
        // With maxTaskSize 0 or less nothing ever starts, and every task only queues.
        if (mCurrentTaskCount < mMaxTaskSize) {
            this.startTask(task);
        } else {
            mTaskList.addLast(task);
        }
    }

    private synchronized void doWorkFirst(TaskWrapper task) {
        if (mCurrentTaskCount < mMaxTaskSize) {
            this.startTask(task);
        } else {
            mTaskList.addFirst(task);
        }
    }

    // 串行调用
    private synchronized void doCheckNextTask() {
        // Called through mTrigger once per finished wrapper. It starts at most one queued task,
        // taken from the head, so entries added by firstExec run before those added by exec.
        mCurrentTaskCount--;
        if (mCurrentTaskCount < mMaxTaskSize && !mTaskList.isEmpty()) {
            this.startTask(mTaskList.pollFirst());
        }
    }

    public interface ITask {
        /**
         * 执行任务接口
         *
         * @param next 任务完成后调用；autoNext 为 false 时必须调用，否则会阻塞队列
         */
        void doWork(ITasker next);
    }

    public interface ITasker {
        /**
         * 执行下一个任务
         */
        void complete();
    }

    /**
     * The no-arg constructor allows one task at a time; both constructors leave autoNext and
     * isWorkThread true.
     */
    public static class Config {
        /**
         * 设置最大任务个数
         */
        public int maxTaskSize;
        /**
         * 执行者，如果未设置，默认执行者为{@link ThreadUtil#executor()}
         */
        public Executor executor;
        /**
         * 自动调用 {@link ITasker#complete()} 如果不能自动完成，需要手动调用，否则队列会被阻塞<br>
         */
        public boolean autoNext = true;
        /**
         * 是否执行在工作线程
         */
        public boolean isWorkThread = true;

        public Config() {
            this.maxTaskSize = 1;
        }

        public Config(int maxTaskSize, Executor executor) {
            this.maxTaskSize = maxTaskSize;
            this.executor = executor;
        }
    }
}
