// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. Converts
// between positions and view pixels with the Web Mercator projection (512-pixel world at zoom 0).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapboxMap mMap;

    Projection(MapboxMap map) {
        mMap = map;
    }

    /**
     * World pixel of a position at a zoom level.
     */
    public static PointF project(LatLng latLng, double zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.getLatitude())));
        double x = (latLng.getLongitude() + 180) / 360 * size;
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
        return new PointF((float) x, (float) y);
    }

    public static LatLng unproject(PointF point, double zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double lon = point.x / size * 360 - 180;
        double n = Math.PI * (1 - 2 * point.y / size);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lon);
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = mMap.getCameraPosition();
        PointF center = project(camera.target, camera.zoom);
        PointF p = project(latLng, camera.zoom);
        return new PointF(p.x - center.x + mMap.getWidth() / 2f, p.y - center.y + mMap.getHeight() / 2f);
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mMap.getCameraPosition();
        PointF center = project(camera.target, camera.zoom);
        return unproject(new PointF(point.x - mMap.getWidth() / 2f + center.x, point.y - mMap.getHeight() / 2f + center.y), camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new PointF(0, 0));
        LatLng southEast = fromScreenLocation(new PointF(mMap.getWidth(), mMap.getHeight()));
        return new VisibleRegion(new LatLngBounds.Builder().include(northWest).include(southEast).build());
    }
}
