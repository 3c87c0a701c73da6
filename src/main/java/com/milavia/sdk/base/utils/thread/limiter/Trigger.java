package com.milavia.sdk.base.utils.thread.limiter;

/**
 * How a finished task tells its limiter to start the next one.
 */
interface Trigger {
    void next();
}
