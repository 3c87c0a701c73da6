/*
 * Converts sizes from a 1334x750 design to pixels with one factor. The factor is the smaller of
 * content-view width/1334 and height/750, computed once when the class loads.
 */
package com.lorlabex.notice.util;

import android.view.ViewGroup;

import com.lorlabex.tools.KGTools;

public class ScaleHelper {

    private static float scale;

    static {
        ViewGroup layer = KGTools.getActivityContentView(KGTools.getActivity());
        scale = Math.min(layer.getWidth() * 1.0f / 1334, layer.getHeight() * 1.0f / 750);
    }

    // 真实的像素值
    public static int realSize(float size) {
        return (int) (size * scale);
    }

    // 真实的像素值
    public static float realSizeF(float size) {
        return size * scale;
    }

    public static float getScale() {
        return scale;
    }

}
