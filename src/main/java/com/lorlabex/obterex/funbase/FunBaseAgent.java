/*
 * Bridges FunSdk's UI and lifecycle to the host tools through a lazily created singleton. It gives
 * FunSdk the current activity and app context, forwards each host activity lifecycle event and
 * activity result to it, and registers itself with FunViewManager as the view lifecycle callback.
 * When FunSdk asks to show or hide a view, the view is wrapped in a ViewImpl adapter, kept in
 * nativeWindows and added to or removed from KGWindowManager. The first getInstance call also runs
 * the first init, so callers need no separate setup step.
 */
package com.lorlabex.obterex.funbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.interfaces.IFunView;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.INativeWindow;

import java.util.ArrayList;
import java.util.List;

public class FunBaseAgent implements FunViewManager.ViewLifecycleCallback {
    /**
     * Created lazily under the class lock in getInstance, and kept for the life of the process.
     */
    private static FunBaseAgent instance;
    /**
     * Holds wrappers of the views handed to KGWindowManager, in the order they were added.
     * removeView finds a wrapper here by reference to the original IFunView.
     */
    private final List<ViewImpl> nativeWindows = new ArrayList<>();
    /**
     * Set only once a non-null activity reaches init, and guards the one-time registration with
     * FunViewManager.
     */
    private boolean isInit;

    public static synchronized FunBaseAgent getInstance() {
        if (instance == null) {
            instance = new FunBaseAgent();
        }
        return instance;
    }

    /**
     * Can be called repeatedly: each call with a non-null activity refreshes the activity, app
     * context and log flag in FunSdk, but only the first registers this agent for view callbacks.
     * A null activity returns before isInit is set, so registration waits for a later call that
     * has a real activity.
     */
    public synchronized void init(Activity activity) {
        if (activity == null) {
            return;
        }
        FunSdk.setActivity(activity);
        FunSdk.setAppContext(activity.getApplicationContext());
        // FunSdk's logging follows the host's debug-log switch as it stands at each call.
        FunSdk.setLogEnable(KGLog.isLogD());
        if (!isInit) {
            isInit = true;
            try {
                // Any exception here is discarded, and since isInit is already true the
                // registration is not tried again.
                FunViewManager.registerViewLifecycleCallbacks(this);
            } catch (Exception e) {

            }
        }
    }

    /**
     * isInit is always false in a fresh instance, so this block always runs. If KGTools has no
     * activity yet, init returns early, and the onCreated hook below then does the first real
     * init.
     */
    private FunBaseAgent() {
        if (!isInit) {
            init(KGTools.getActivity());
            KGActivityLifecycle.instance().registerLifecycle(
                    new KGActivityLifecycle.LifecycleCallback() {
                        // a newer host activity (recreated) is handed to FunSdk
                        @Override
                        public void onCreated(Activity activity, Bundle bundle) {
                            super.onCreated(activity, bundle);
                            init(activity);
                        }

                        // Each lifecycle step is forwarded to FunSdk without the activity, which
                        // reaches FunSdk only through init.
                        @Override
                        public void onStarted(Activity activity) {
                            super.onStarted(activity);
                            FunSdk.onStarted();
                        }

                        @Override
                        public void onResumed(Activity activity) {
                            super.onResumed(activity);
                            FunSdk.onResumed();
                        }

                        @Override
                        public void onPaused(Activity activity) {
                            super.onPaused(activity);
                            FunSdk.onPaused();
                        }

                        @Override
                        public void onStopped(Activity activity) {
                            super.onStopped(activity);
                            FunSdk.onStopped();
                        }

                        @Override
                        public void onDestroyed(Activity activity) {
                            super.onDestroyed(activity);
                            FunSdk.onDestroyed();
                        }

                        @Override
                        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                            super.onActivityResult(activity, requestCode, resultCode, data);
                            // Request code, result code and Intent pass to FunSdk unchanged.
                            FunSdk.onActivityResult(requestCode, resultCode, data);
                        }
                    }
            );
        }
    }

    @Override
    public void addView(IFunView view) {
        if (view == null) {
            return;
        }
        try {
            ViewImpl viewImpl = new ViewImpl(view);
            nativeWindows.add(viewImpl);
            KGWindowManager.add(viewImpl);
        } catch (Throwable e) {
        }
    }

    @Override
    public void removeView(IFunView view) {
        if (view == null) {
            return;
        }
        int index = 0;
        ViewImpl impl = null;
        try {
            for (; index < nativeWindows.size(); index++) {
                impl = nativeWindows.get(index);
                if (impl != null && impl.view == view) {
                    KGWindowManager.remove(impl);
                    break;
                }
            }
            if (impl != null) {
                nativeWindows.remove(index);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Adapts an IFunView to INativeWindow. Identity, group, cancel and detach state are read live
     * from the wrapped view, and both back press and close call closeCurrentView. The setters
     * store nothing, so the reported values always come from the view.
     */
    static class ViewImpl implements INativeWindow {
        private final IFunView view;

        public ViewImpl(IFunView view) {
            this.view = view;
        }

        @Override
        public View getRealView() {
            return view.viewImpl();
        }

        @Override
        public void onBackPressed() {
            view.closeCurrentView();
        }

        @Override
        public void closeCurrentWindow() {
            view.closeCurrentView();
        }

        @Override
        public String getWindowGroup() {
            return view.getGroupId();
        }

        @Override
        public String getWindowIdentifier() {
            return view.getViewId();
        }

        @Override
        public boolean isCancelable() {
            return view.isCancelable();
        }

        @Override
        public boolean isDetached() {
            return view.isDetached();
        }

        /**
         * Clearing follows the same flag as cancelling.
         */
        @Override
        public boolean isCanClear() {
            return view.isCancelable();
        }

        @Override
        public void setOnCloseCurrentWindow(Runnable runnable) {

        }

        @Override
        public void setWindowIdentifier(String identifier) {

        }

        @Override
        public void setWindowGroup(String group) {

        }

        @Override
        public void setWindowGroupAndId(String group, String identifier) {

        }

        @Override
        public void setBackPressedThrough(boolean backPressedThrough) {

        }

        @Override
        public void setCancelable(boolean cancelable) {

        }

        @Override
        public void setCanClear(boolean canClear) {

        }

        @Override
        public void setIsAddToWindowManager(boolean add) {

        }

        /**
         * Back presses never pass through to windows below.
         */
        @Override
        public boolean isBackPressedThrough() {
            return false;
        }
    }
}
