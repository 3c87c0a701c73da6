/*
 * A RelativeLayout base for in-app windows that implements INativeWindow: it stores a group and
 * identifier, cancel, clear and back-pass-through flags, and a close action. Attaching registers
 * the view with KGWindowManager unless registration was turned off, then calls onAttached.
 * Detaching calls onDetached and onDestroy and then unregisters the view. Subclasses override the
 * empty hooks, and the Activity constructor also reads the screen orientation first through
 * doFirst.
 */
package com.lorlabex.tools.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;

public class KGViewGroup extends RelativeLayout implements INativeWindow {

    /**
     * Only doFirst sets this, and only the Activity constructor calls doFirst, so views built from
     * XML keep false.
     */
    protected        boolean        isLandscape;
    private          View.OnClickListener mIgnoreClick;
    private          boolean        mIsAddToWindowManager;
    private          String         mGroup, mIdentifier;
    private          Runnable       mCloseCurrentWindow;
    private          boolean        canClear = true;
    private          boolean        mCancelable = true;
    /**
     * Starts true, so isDetached reports true until the first attach.
     */
    private          boolean        mDetached = true;
    private          boolean        mBackPressedThrough = false;

    public KGViewGroup(Activity activity) {
        super(activity);
        doFirst();
        init();
    }

    public KGViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KGViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Registration is on by default; call setIsAddToWindowManager(false) before the view is
        // attached to keep it out of KGWindowManager.
        mIsAddToWindowManager = true;
        // Setting a listener makes the layout clickable, so it consumes taps on its empty areas
        // instead of passing them to views beneath; the listener itself only logs.
        setOnClickListener(mIgnoreClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KGLog.v("[sdk-log-tools]", "[KGViewGroup|onClick]==> click view, ignore this event");
            }
        });
    }

    protected View.OnClickListener getIgnoreClickListener() {
        return mIgnoreClick;
    }

    @Override
    public void setIsAddToWindowManager(boolean add) {
        mIsAddToWindowManager = add;
    }

    @Override
    public void setOnCloseCurrentWindow(Runnable closeCurrentWindow) {
        this.mCloseCurrentWindow = closeCurrentWindow;
    }

    @Override
    public void onBackPressed() {
        closeCurrentWindow();
    }

    @Override
    public void closeCurrentWindow() {
        // With no close action supplied, one is built lazily and cached; it removes getRealView
        // from its parent, but only if that parent is a ViewGroup.
        if (mCloseCurrentWindow == null) {
            mCloseCurrentWindow = new Runnable() {
                @Override
                public void run() {
                    ViewParent viewParent = getParent();
                    if (viewParent instanceof ViewGroup) {
                        ((ViewGroup) viewParent).removeView(getRealView());
                    }
                }
            };
        }
        // Posting defers the close to the UI thread's queue, so it runs after the current event
        // has finished dispatching.
        post(mCloseCurrentWindow);
    }

    @Override
    public void setWindowGroup(String group) {
        mGroup = group;
    }

    @Override
    public String getWindowGroup() {
        return mGroup;
    }

    @Override
    public void setWindowIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    @Override
    public String getWindowIdentifier() {
        // The identifier defaults to the subclass's fully qualified class name, which is stored on
        // first read.
        if (mIdentifier == null) {
            mIdentifier = getClass().getName();
        }
        return mIdentifier;
    }

    @Override
    public void setWindowGroupAndId(String group, String identifier) {
        mGroup = group;
        mIdentifier = identifier;
    }

    @Override
    public void setBackPressedThrough(boolean yes) {
        this.mBackPressedThrough = yes;
    }

    @Override
    public boolean isBackPressedThrough() {
        return this.mBackPressedThrough;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }

    @Override
    public boolean isCancelable() {
        return this.mCancelable;
    }

    @Override
    public boolean isDetached() {
        return mDetached;
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        // Ties the onPause hook to saving view state, after the children's state has been saved.
        onPause();
    }

    @Override
    public void setCanClear(boolean canClear) {
        this.canClear = canClear;
    }

    @Override
    public boolean isCanClear() {
        return canClear;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration happens after super, and mDetached is cleared before onAttached, so the
        // hook already sees isDetached() as false.
        if (mIsAddToWindowManager) {
            KGWindowManager.add(KGViewGroup.this);
        }
        mDetached = false;
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is set before the hooks run. onDestroy runs before super, and unregistering is
        // the last step.
        mDetached = true;
        onDetached();

        onDestroy();
        super.onDetachedFromWindow();

        if (mIsAddToWindowManager) {
            KGWindowManager.remove(KGViewGroup.this);
        }
    }

    protected void doFirst() {
        try {
            // Orientation comes from KGTools.getActivity(), not from the constructor's activity;
            // any value other than portrait counts as landscape.
            int orientation = KGTools.getActivity().getResources().getConfiguration().orientation;
            isLandscape = orientation != Configuration.ORIENTATION_PORTRAIT;
        } catch (Throwable e) {
            // On failure the flag falls back to true and the error is rethrown, so the constructor
            // fails too.
            isLandscape = true;
            throw e;
        }
    }

    @Override
    public ViewGroup getRealView() {
        return this;
    }

    protected void onAttached() {}
    protected void onDetached() {}
    protected void onPause() {}
    @Deprecated
    protected void onDestroy() {}
}
