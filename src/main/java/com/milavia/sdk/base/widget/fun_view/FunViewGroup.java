/*
 * Base RelativeLayout for overlay views implementing IFunView: it holds group and view ids, a
 * close listener, a cancelable flag and a FunSizeAdapter that turns design sizes into screen
 * sizes. The self type T lets fluent setters return the subclass type. Attaching and detaching
 * register the view with FunViewManager, flip the attached flags and call the onAttached and
 * onDetached hooks, and saving instance state calls onPause.
 */
package com.milavia.sdk.base.widget.fun_view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.interfaces.IFunView;

public class FunViewGroup<T extends FunViewGroup<T>> extends RelativeLayout implements IFunView {

    private String mGroupId;
    private String mViewId;
    private IFunView.OnFunViewCloseListener mCloseListener;

    private FunSizeAdapter mSizeAdapter;
    protected boolean isLandscape;

    private boolean mIsAttached;
    private boolean mIsDetached;
    private boolean mIsCancelable;

    /**
     * Every constructor runs doFirst and then init, before any subclass constructor body or field
     * initializer.
     */
    public FunViewGroup(Context context) {
        super(context);
        doFirst();
        init();
    }

    public FunViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        doFirst();
        init();
    }

    public FunViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doFirst();
        init();
    }

    private void init() {
        mIsAttached = false;
        mIsDetached = true;
        mIsCancelable = false;
        // Setting a click listener makes the view clickable, so taps on its empty area are
        // consumed and logged instead of reaching views beneath it.
        setOnClickListener(view -> {
            FunLog.d("[FPViewGroup] ignore this click, [{0} # {1}]", mGroupId, mViewId);
        });
    }

    @Override
    public void hideGone() {
        setVisibility(GONE);
    }

    @Override
    public void hideInvisible() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void setSizeAdapter(FunSizeAdapter adapter) {
        this.mSizeAdapter = adapter;
    }

    @Override
    public void setAxureSize(int w, int h) {
        // The real and sc methods below need an adapter set here or through setSizeAdapter first;
        // until then they throw NullPointerException.
        this.mSizeAdapter = FunSizeAdapter.obtain(w, h);
    }

    @Override
    public FunSizeAdapter getSizeAdapter() {
        return this.mSizeAdapter;
    }

    @Override
    public float realScale() {
        return this.mSizeAdapter.realScale();
    }

    @Override
    public int realSize(float originSize) {
        return this.mSizeAdapter.realSize(originSize);
    }

    @Override
    public float realSizeF(float originSize) {
        return this.mSizeAdapter.realSizeF(originSize);
    }

    @Override
    public int scWidth() {
        return this.mSizeAdapter.scWidth();
    }

    @Override
    public int scHeight() {
        return this.mSizeAdapter.scHeight();
    }

    @Override
    public String getViewId() {
        // Falls back to the class name when no id has been set; the group id has no such default
        // and may be null.
        if (mViewId == null) {
            mViewId = this.getClass().getName();
        }
        return mViewId;
    }

    @Override
    public String getGroupId() {
        return mGroupId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T setGroupAndViewId(String groupId, String id) {
        mGroupId = groupId;
        mViewId = id;
        return (T) this;
    }

    /**
     * 关闭自身
     **/
    @Override
    public void closeCurrentView() {
        // Posted, so the removal runs on the UI thread after the current event, such as the click
        // that asked for it, has finished; the listener is told only after the view has left its
        // parent.
        post(() -> {
            final ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(viewImpl());
            }
            if (mCloseListener != null) {
                mCloseListener.onClosed(viewImpl());
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public T setCancelable(boolean isCancelable) {
        mIsCancelable = isCancelable;
        return (T) this;
    }

    @Override
    public boolean isCancelable() {
        return mIsCancelable;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T setOnCloseListener(IFunView.OnFunViewCloseListener listener) {
        mCloseListener = listener;
        return (T) this;
    }

    @Override
    public boolean isAttached() {
        return mIsAttached;
    }

    @Override
    public boolean isDetached() {
        return mIsDetached;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T viewImpl() {
        return (T) this;
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        // Subclasses get onPause whenever this view's hierarchy saves state, after this view and
        // its children have saved theirs.
        onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mIsAttached and mIsDetached are always set as opposites; the manager learns of the view
        // before the flags change and before onAttached runs.
        FunViewManager.add(this);
        mIsAttached = true;
        mIsDetached = false;
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FunViewManager.remove(this);
        mIsAttached = false;
        mIsDetached = true;
        onDetached();
    }

    /**
     * Called from the constructors before subclass fields are initialized, so an override can rely
     * only on state set up by this class and RelativeLayout.
     */
    protected void doFirst() {
        // Defaults to landscape if the configuration lookup throws
        isLandscape = true;
        this.isLandscape = getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }

    protected void onPause() {
    }

}
