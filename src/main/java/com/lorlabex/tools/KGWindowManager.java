package com.lorlabex.tools;

import com.lorlabex.tools.widget.INativeWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SDK windows that are shown, in the order they were attached: the last one is on top.
 * Used on the UI thread.
 */
public final class KGWindowManager {

    private static final List<INativeWindow> sWindows = new ArrayList<>();

    private KGWindowManager() {
    }

    public static void add(INativeWindow window) {
        if (window != null && !sWindows.contains(window)) {
            sWindows.add(window);
        }
    }

    public static void remove(INativeWindow window) {
        sWindows.remove(window);
    }

    /**
     * The top-most shown window of that class, or null.
     */
    public static INativeWindow getNativeWindow(Class<?> windowClass) {
        for (int i = sWindows.size() - 1; i >= 0; i--) {
            if (windowClass.isInstance(sWindows.get(i))) {
                return sWindows.get(i);
            }
        }
        return null;
    }

    public static void closeWindow(INativeWindow window) {
        if (window != null) {
            window.closeCurrentWindow();
        }
    }

    /**
     * Closes every shown window of that class.
     */
    public static void closeWindow(Class<?> windowClass) {
        for (INativeWindow window : new ArrayList<>(sWindows)) {
            if (windowClass.isInstance(window)) {
                window.closeCurrentWindow();
            }
        }
    }

    public static void closeWindowsByGroup(String group) {
        for (INativeWindow window : new ArrayList<>(sWindows)) {
            if (group != null && group.equals(window.getWindowGroup())) {
                window.closeCurrentWindow();
            }
        }
    }

    /**
     * Closes every window that allows it (isCanClear).
     */
    public static void cleanAllNativeWindow() {
        for (INativeWindow window : new ArrayList<>(sWindows)) {
            if (window.isCanClear()) {
                window.closeCurrentWindow();
            }
        }
    }

    /**
     * The back key goes to the top window: a cancelable one handles it, a non-cancelable one
     * swallows it, and one marked back-pressed-through lets the game have it. With no window the
     * game has it too.
     */
    public static boolean isConsumeBackPressed() {
        for (int i = sWindows.size() - 1; i >= 0; i--) {
            INativeWindow top = sWindows.get(i);
            if (top.isDetached()) {
                continue;
            }
            if (top.isBackPressedThrough()) {
                return false;
            }
            if (top.isCancelable()) {
                top.onBackPressed();
            }
            return true;
        }
        return false;
    }
}
