// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. Camera
// moves to a point (keeping or setting the zoom) or to fit a box inside the view, less padding.
package com.mapbox.mapboxsdk.camera;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, current.zoom, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                return new CameraPosition(latLng, zoom, map.getCameraPosition().bearing);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, padding, padding, padding, padding);
    }

    /**
     * The largest zoom at which the box fits the view less the padding, centred in what is left.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingLeft, final int paddingTop,
                                               final int paddingRight, final int paddingBottom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                PointF nw = Projection.project(new LatLng(bounds.getLatNorth(), bounds.getLonWest()), 0);
                PointF se = Projection.project(new LatLng(bounds.getLatSouth(), bounds.getLonEast()), 0);
                float width = Math.max(1, map.getWidth() - paddingLeft - paddingRight);
                float height = Math.max(1, map.getHeight() - paddingTop - paddingBottom);
                double scale = Math.min(width / Math.max(se.x - nw.x, 1e-9f), height / Math.max(se.y - nw.y, 1e-9f));
                double zoom = Math.max(MapboxMap.MIN_ZOOM, Math.min(MapboxMap.MAX_ZOOM, Math.log(scale) / Math.log(2)));
                double worldScale = Math.pow(2, zoom);
                // centre of the box, moved so that it sits in the middle of the padded area
                float cx = (float) ((nw.x + se.x) / 2 * worldScale + (paddingRight - paddingLeft) / 2f);
                float cy = (float) ((nw.y + se.y) / 2 * worldScale + (paddingBottom - paddingTop) / 2f);
                return new CameraPosition(Projection.unproject(new PointF(cx, cy), zoom), zoom,
                        map.getCameraPosition().bearing);
            }
        };
    }
}
