package com.milavia.sdk.base.widget.interfaces;

import android.view.View;

import com.milavia.sdk.base.utils.FunSizeAdapter;

/**
 * A view of the milavia base that FunViewManager shows over the game: it has a group and an id,
 * may be cancelable (the back key closes it), sizes itself from a design size, and closes itself.
 */
public interface IFunView {

    void hideGone();

    void hideInvisible();

    void show();

    void setSizeAdapter(FunSizeAdapter adapter);

    void setAxureSize(int w, int h);

    FunSizeAdapter getSizeAdapter();

    float realScale();

    int realSize(float originSize);

    float realSizeF(float originSize);

    int scWidth();

    int scHeight();

    String getViewId();

    String getGroupId();

    IFunView setGroupAndViewId(String groupId, String id);

    void closeCurrentView();

    IFunView setCancelable(boolean isCancelable);

    boolean isCancelable();

    IFunView setOnCloseListener(OnFunViewCloseListener listener);

    boolean isAttached();

    boolean isDetached();

    View viewImpl();

    interface OnFunViewCloseListener {
        void onClosed(View view);
    }
}
