// Stand-in for MPAndroidChart (com.github.mikephil.charting), not served by a registry: the axis
// along which the entries are laid out.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
