/*
 * Limits how often an action may run, per string key: getLimitTime hands out one shared limiter
 * per key, and its isLegal keeps the times of the last count allowed calls in a full bounded
 * queue, allowing a call only when the oldest of them is more than range milliseconds old.
 */
package com.milavia.sdk.base.utils;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class LimitTimeUtil {

    private static final Map<String, LimitTime> map = new ConcurrentHashMap<>();

    /**
     * Synchronized so that two callers with the same key share one limiter. The range and count of
     * later calls are ignored once the key exists.
     */
    public synchronized static LimitTime getLimitTime(String key, long range, int count) {
        LimitTime limitTime = map.get(key);
        if (limitTime == null) {
            limitTime = new LimitTime(range, count);
            map.put(key, limitTime);
        }
        return limitTime;
    }

    public static class LimitTime {
        private final LinkedBlockingQueue<Long> queue;
        private final long range;

        /**
         * count must be at least 1, since LinkedBlockingQueue rejects a smaller capacity.
         */
        private LimitTime(long range, int count) {
            this.range = range;
            queue = new LinkedBlockingQueue<>(count);
            while (count > 0) {
                try {
                    queue.offer(0L);
                } catch (Exception ignored) {
                }
                count--;
            }
        }

        /**
         * @return true 更新成功
         */
        public synchronized boolean isLegal() {
            try {
                Long head = queue.peek();
                long last = head == null ? 0L : head;
                long now = SystemClock.elapsedRealtime();
                // With range 1000 and count 3, calls at 5000, 5100 and 5200 pass; at 5300 the
                // oldest is 5000 and 300 is not over 1000, so it fails and records nothing; at
                // 6001 it passes and 6001 replaces 5000.
                boolean success = (now - last) > range;
                if (success) {
                    // offer失败时,替换首个
                    if (!queue.offer(now)) {
                        queue.poll();
                        queue.offer(now);
                    }
                }
                return success;
            } catch (Exception ignored) {
            }
            return true;
        }
    }

    private LimitTimeUtil() {
    }
}
