// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. The view
// draws a plain background, the line layers of its GeoJSON sources, its markers and the open info
// window; there are no tiles. The map is ready once onCreate has run; taps reach the markers.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Geometry;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.geojson.MultiLineString;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_LAT = "mapbox_camera_lat";
    private static final String STATE_LON = "mapbox_camera_lon";
    private static final String STATE_ZOOM = "mapbox_camera_zoom";

    private final MapboxMap mMap = new MapboxMap(this);
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mReady;
    private boolean mDestroyed;
    private View mInfoWindow;
    private Marker mInfoWindowMarker;
    private float mDownX;
    private float mDownY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            mMap.moveCamera(new com.mapbox.mapboxsdk.camera.CameraUpdate() {
                @Override
                public CameraPosition getCameraPosition(MapboxMap map) {
                    return new CameraPosition(new LatLng(savedInstanceState.getDouble(STATE_LAT),
                            savedInstanceState.getDouble(STATE_LON)), savedInstanceState.getDouble(STATE_ZOOM), 0);
                }
            });
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                mReady = true;
                List<OnMapReadyCallback> pending = new ArrayList<>(mPending);
                mPending.clear();
                for (OnMapReadyCallback callback : pending) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mReady) {
            callback.onMapReady(mMap);
        } else {
            mPending.add(callback);
        }
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        mDestroyed = true;
        mPending.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mMap.getCameraPosition();
        outState.putDouble(STATE_LAT, camera.target.getLatitude());
        outState.putDouble(STATE_LON, camera.target.getLongitude());
        outState.putDouble(STATE_ZOOM, camera.zoom);
    }

    void showInfoWindow(Marker marker, MapboxMap.InfoWindowAdapter adapter) {
        hideInfoWindows();
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(getContext());
            text.setBackgroundColor(Color.WHITE);
            text.setTextColor(Color.BLACK);
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            window = text;
        }
        if (window != null) {
            mInfoWindow = window;
            mInfoWindowMarker = marker;
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    void hideInfoWindows() {
        if (mInfoWindow != null) {
            removeView(mInfoWindow);
            mInfoWindow = null;
            mInfoWindowMarker = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mInfoWindow != null) {
            // the window stands above its marker, centred on it
            PointF p = mMap.getProjection().toScreenLocation(mInfoWindowMarker.getPosition());
            int w = mInfoWindow.getMeasuredWidth();
            int h = mInfoWindow.getMeasuredHeight();
            int l = (int) (p.x - w / 2f);
            int t = (int) (p.y - h - iconHeight(mInfoWindowMarker) / 2f);
            mInfoWindow.layout(l, t, l + w, t + h);
        }
    }

    private static int iconHeight(Marker marker) {
        return marker.getIcon() != null && marker.getIcon().getBitmap() != null ? marker.getIcon().getBitmap().getHeight() : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = 10 * getResources().getDisplayMetrics().density;
                if (Math.abs(event.getX() - mDownX) < slop && Math.abs(event.getY() - mDownY) < slop) {
                    mMap.onTap(markerAt(event.getX(), event.getY()),
                            mMap.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY())));
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * The topmost marker whose icon (or a finger-sized square, without one) covers the point.
     */
    private Marker markerAt(float x, float y) {
        List<Marker> markers = mMap.getMarkers();
        Collections.reverse(markers);
        float finger = 24 * getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            PointF p = mMap.getProjection().toScreenLocation(marker.getPosition());
            float halfW = finger;
            float halfH = finger;
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                halfW = Math.max(finger, marker.getIcon().getBitmap().getWidth() / 2f);
                halfH = Math.max(finger, marker.getIcon().getBitmap().getHeight() / 2f);
            }
            if (Math.abs(x - p.x) <= halfW && Math.abs(y - p.y) <= halfH) {
                return marker;
            }
        }
        return null;
    }

    Bitmap drawSnapshot(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(236, 232, 224));
        Projection projection = mMap.getProjection();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        for (Layer layer : mMap.getLayers()) {
            if (!(layer instanceof LineLayer)) {
                continue;
            }
            GeoJsonSource source = mMap.getSourceAs(((LineLayer) layer).getSourceId());
            if (source == null || source.getFeatureCollection() == null) {
                continue;
            }
            Object color = layer.getProperty("line-color");
            Object width = layer.getProperty("line-width");
            mPaint.setColor(color != null ? (Integer) color : Color.BLACK);
            mPaint.setStrokeWidth((width != null ? (Float) width : 1f) * getResources().getDisplayMetrics().density);
            for (Feature feature : source.getFeatureCollection().getFeatures()) {
                for (List<Position> line : lines(feature.getGeometry())) {
                    Path path = new Path();
                    for (int i = 0; i < line.size(); i++) {
                        PointF p = projection.toScreenLocation(new LatLng(line.get(i).getLatitude(), line.get(i).getLongitude()));
                        if (i == 0) {
                            path.moveTo(p.x, p.y);
                        } else {
                            path.lineTo(p.x, p.y);
                        }
                    }
                    canvas.drawPath(path, mPaint);
                }
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        for (Marker marker : mMap.getMarkers()) {
            PointF p = projection.toScreenLocation(marker.getPosition());
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, null);
            } else {
                mPaint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y, 6 * getResources().getDisplayMetrics().density, mPaint);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<List<Position>> lines(Geometry geometry) {
        if (geometry instanceof MultiLineString) {
            return ((MultiLineString) geometry).getCoordinates();
        } else if (geometry instanceof LineString) {
            return Collections.singletonList(((LineString) geometry).getCoordinates());
        }
        return Collections.emptyList();
    }
}
