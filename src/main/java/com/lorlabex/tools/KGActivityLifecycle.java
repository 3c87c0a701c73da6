/*
 * Fans out activity lifecycle events to registered callbacks and keeps a global foreground flag.
 * Each on* method takes the activity the event is for. Those that change state update
 * isAppInForeground and mShownActivity first. Each then takes a snapshot of the callbacks under
 * the map's lock and calls each non-null one on the calling thread. Callbacks are stored by key,
 * so dispatch follows the map's internal order rather than registration order, and a second
 * registration under the same key replaces the first.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Description: sdk对 activity lifecycle 生命周期管理
 */
public class KGActivityLifecycle {

    /**
     * Lazily created singleton; instance builds it under the class lock only while it is still
     * null.
     */
    private static KGActivityLifecycle INSTANCE = null;
    /**
     * Keyed callback table, guarded by synchronizing on the map itself; collectLifecycleCallbacks
     * is its only reader.
     */
    private final ArrayMap<Object, ILifecycleCallback> mLifecycleCallbacks = new ArrayMap<>();
    /**
     * Set true on create, start, restart and resume, and false on pause, and on stop and destroy
     * of the activity that set it last, so the stop of an activity that another one has replaced
     * leaves it true.
     */
    public static boolean isAppInForeground = false;
    /**
     * Identity hash of the activity most recently created, started, restarted or resumed. Stop and
     * destroy compare against it to tell whether the leaving activity is the shown one.
     */
    private int mShownActivity;

    private KGActivityLifecycle() {
    }

    public static KGActivityLifecycle instance() {
        if (INSTANCE == null) {
            synchronized (KGActivityLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new KGActivityLifecycle();
                }
            }
        }
        return INSTANCE;
    }

    public void registerLifecycle(ILifecycleCallback callback) {
        synchronized (mLifecycleCallbacks) {
            // The callback is its own key, so unregisterLifecycle(callback) removes it, and
            // registering the same instance twice keeps a single entry.
            mLifecycleCallbacks.put(callback, callback);
        }
    }

    public void registerLifecycle(Object key, ILifecycleCallback callback) {
        // A null callback can be stored this way and is skipped on dispatch.
        synchronized (mLifecycleCallbacks) {
            mLifecycleCallbacks.put(key, callback);
        }
    }

    public void unregisterLifecycle(Object key) {
        synchronized (mLifecycleCallbacks) {
            mLifecycleCallbacks.remove(key);
        }
    }

    public void onCreated(Activity activity, Bundle savedInstanceState) {
        // State is updated before any callback runs, so callbacks already see this activity as
        // shown.
        isAppInForeground = true;
        mShownActivity = System.identityHashCode(activity);
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) {
            return;
        }

        // Iterates a copy taken under the lock, so a callback may register or unregister during
        // dispatch, as may another thread.
        for (ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            // A callback that throws stops dispatch to the ones after it in the snapshot, and the
            // exception reaches this method's caller.
            callback.onCreated(activity, savedInstanceState);
        }

    }

    public void onStarted(Activity activity) {
        isAppInForeground = true;
        mShownActivity = System.identityHashCode(activity);
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) {
            return;
        }

        for (ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onStarted(activity);
        }
    }

    public void onRestarted(Activity activity) {
        isAppInForeground = true;
        mShownActivity = System.identityHashCode(activity);
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) {
            return;
        }

        for (ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onRestarted(activity);
        }
    }

    public void onResumed(Activity activity) {
        isAppInForeground = true;
        mShownActivity = System.identityHashCode(activity);
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) {
            return;
        }

        for (ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onResumed(activity);
        }
    }

    public void onPaused(Activity activity) {
        isAppInForeground = false;
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) {
            return;
        }

        for (ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onPaused(activity);
        }

    }

    public void onStopped(Activity activity) {
        // Example, going from A to B: A pauses (false); B is created, started and resumed (true,
        // shown becomes B). A then stops, and its hash no longer matches B's, so the flag stays
        // true.
        if (System.identityHashCode(activity) == mShownActivity) isAppInForeground = false;
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) {
            return;
        }

        for (ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onStopped(activity);
        }
    }

    public void onDestroyed(Activity activity) {
        if (System.identityHashCode(activity) == mShownActivity) isAppInForeground = false;
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) {
            return;
        }

        for (ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onDestroyed(activity);
        }
    }

    /**
     * Carries no foreground update; the result is only forwarded.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) {
            return;
        }

        for (ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) {
            return;
        }

        for (ILifecycleCallback callback : callbacks) {
            // ILifecycleCallback has no onNewIntent, so only callbacks extending LifecycleCallback
            // receive it; the instanceof test also skips nulls.
            if (callback instanceof LifecycleCallback) {
                ((LifecycleCallback) callback).onNewIntent(activity, intent);
            }
        }
    }

    private Collection<ILifecycleCallback> collectLifecycleCallbacks() {
        synchronized (mLifecycleCallbacks) {
            // An empty map gives null rather than an empty list, and each dispatcher returns early
            // on it.
            if (mLifecycleCallbacks.size() > 0) {
                return new ArrayList<>(mLifecycleCallbacks.values());
            }
        }
        return null;
    }

    /**
     * Events every registered callback must handle; implement it directly or extend
     * LifecycleCallback.
     */
    public interface ILifecycleCallback {
        void onCreated(Activity activity, Bundle bundle);

        void onStarted(Activity activity);

        void onRestarted(Activity activity);

        void onResumed(Activity activity);

        void onPaused(Activity activity);

        void onStopped(Activity activity);

        void onDestroyed(Activity activity);

        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * No-op adapter, so subclasses override only the events they need. It also adds onNewIntent,
     * which is delivered only to this type.
     */
    public static class LifecycleCallback implements ILifecycleCallback {

        @Override
        public void onCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onStarted(Activity activity) {
        }

        @Override
        public void onRestarted(Activity activity) {
        }

        @Override
        public void onResumed(Activity activity) {
        }

        @Override
        public void onPaused(Activity activity) {
        }

        @Override
        public void onStopped(Activity activity) {
        }

        @Override
        public void onDestroyed(Activity activity) {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        public void onNewIntent(Activity activity, Intent intent) {
        }
    }

}
