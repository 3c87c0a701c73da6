package com.milavia.sdk.base.utils;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class LimitTimeUtil {

    private static final Map<String, LimitTime> map = new ConcurrentHashMap<>();

    /**
     * Synchronized so that two callers with the same key share one limiter. The rang and count of
     * later calls are ignored once the key exists.
     */
    public synchronized static LimitTime getLimitTime(String key, long rang, int count) {
        LimitTime limitTime = map.get(key);
        if (limitTime == null) {
            limitTime = new LimitTime(rang, count);
            map.put(key, limitTime);
        }
        return limitTime;
    }

    public static class LimitTime {
        private final LinkedBlockingQueue<Long> queue;
        private final long rang;

        /**
         * Pre-fills count zero timestamps so the first count calls pass because their age is
         * large.
         */
        private LimitTime(long rang, int count) {
            this.rang = rang;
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
                boolean success = (now - last) > rang;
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
