package com.lorlabex.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's visible frame and reports the soft keyboard showing or hiding, with the
 * height it covers.
 */
public class KeyBoardListener {

    private final View mRootView;
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private OnKeyBoardChangeListener mListener;
    private int mKeyboardHeight;

    public KeyBoardListener(Activity activity) {
        mRootView = activity.getWindow().getDecorView();
        mLayoutListener = () -> {
            Rect visible = new Rect();
            mRootView.getWindowVisibleDisplayFrame(visible);
            // The keyboard covers what the frame lost at the bottom; less than a sixth of the
            // screen is taken as system bars, not a keyboard.
            int covered = mRootView.getHeight() - visible.bottom;
            int height = covered > mRootView.getHeight() / 6 ? covered : 0;
            if (height == mKeyboardHeight || mListener == null) {
                return;
            }
            if (height > 0) {
                mListener.keyBoardShow(height);
            } else {
                mListener.keyBoardHide(mKeyboardHeight);
            }
            mKeyboardHeight = height;
        };
    }

    public void registerKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
        mListener = listener;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    public void unRegisterKeyBoardChangeListener() {
        mListener = null;
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
    }

    public interface OnKeyBoardChangeListener {

        void keyBoardShow(int distance);

        void keyBoardHide(int distance);
    }
}
