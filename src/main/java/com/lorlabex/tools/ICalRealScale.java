package com.lorlabex.tools;

/**
 * A view whose sizes are given in units of a design resolution and scaled to the screen.
 */
public interface ICalRealScale {

    float calculateScale();

    float currentScale();

    int realSize(float size);

    float realSizeF(float size);
}
