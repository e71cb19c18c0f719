// Stand-in for MPAndroidChart (com.github.mikephil.charting), not served by a registry: one bar,
// its position x and its value y.
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float mX;
    private final float mY;

    public BarEntry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
