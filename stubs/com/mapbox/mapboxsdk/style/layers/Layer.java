// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. A layer
// of the map style, drawn in order, with its styling properties.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
    private final String mId;
    private final Map<String, Object> mProperties = new HashMap<>();

    protected Layer(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            mProperties.put(property.name, property.value);
        }
    }

    public Object getProperty(String name) {
        return mProperties.get(name);
    }
}
