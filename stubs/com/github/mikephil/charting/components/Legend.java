// Stand-in for MPAndroidChart (com.github.mikephil.charting), not served by a registry: the legend
// under a chart, one coloured entry per data set.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
