package com.lorlabex.tools.widget;

import android.view.View;

/**
 * A window that the SDK shows over the game. KGWindowManager keeps every attached window, finds
 * them by identifier or group, and hands the back key to the top one.
 */
public interface INativeWindow {

    View getRealView();

    void onBackPressed();

    void closeCurrentWindow();

    void setOnCloseCurrentWindow(Runnable closeCurrentWindow);

    void setWindowGroup(String group);

    String getWindowGroup();

    void setWindowIdentifier(String identifier);

    String getWindowIdentifier();

    void setWindowGroupAndId(String group, String identifier);

    void setBackPressedThrough(boolean yes);

    boolean isBackPressedThrough();

    void setCancelable(boolean cancelable);

    boolean isCancelable();

    boolean isDetached();

    void setCanClear(boolean canClear);

    boolean isCanClear();

    void setIsAddToWindowManager(boolean add);
}
