// Stand-in for MPAndroidChart (com.github.mikephil.charting), not served by a registry: the easing
// curves that a chart animation takes.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        Linear;

        public float getInterpolation(float input) {
            return input;
        }
    }
}
