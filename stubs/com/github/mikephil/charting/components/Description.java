// Stand-in for MPAndroidChart (com.github.mikephil.charting), not served by a registry: the text
// drawn in a chart's corner; a chart given none draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    public String text = "";
}
