package com.talvario.drivewell.model.types;

/**
 * One marketing entry: a text, an HTML text and/or a link.
 */
public class MarketingMaterial {
    public String text;
    public String url;
    public String html;

    @Override
    public String toString() {
        return "MarketingMaterial{text='" + text + "', url='" + url + "'}";
    }
}
