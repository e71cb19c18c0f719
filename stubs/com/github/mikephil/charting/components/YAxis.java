// Stand-in for MPAndroidChart (com.github.mikephil.charting), not served by a registry: a value
// axis; a chart has one on each side.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
