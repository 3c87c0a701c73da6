/*
 * Adapts an ITask to Runnable for FunTaskLimiter, and is itself the ITasker handed to that task.
 * complete fires the limiter's trigger at most once, whether the task calls it, the autoNext path
 * calls it after doWork, or both do.
 */
package com.milavia.sdk.base.utils.thread.limiter;

class TaskWrapper implements FunTaskLimiter.ITasker, Runnable {

    private final boolean mAutoNext;
    private final FunTaskLimiter.ITask mTask;
    private final Trigger mTrigger;

    private boolean isComplete;

    public TaskWrapper(FunTaskLimiter.ITask task, Trigger trigger, boolean autoNext) {
        mTask = task;
        mTrigger = trigger;
        mAutoNext = autoNext;
    }

    @Override
    public void run() {
        try {
            mTask.doWork(this);
        } finally {
            // This sits in a finally, so with autoNext the slot is released even when doWork
            // throws.
            if (mAutoNext) {
                this.complete();
            }
        }
    }

    @Override
    public void complete() {
        if (isComplete) {
            return;
        }
        isComplete = true;
        mTrigger.next();
    }
}
