// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. The map
// of a MapView: its camera, markers (with their selection and info windows), style sources and
// layers, and listeners. Camera moves take effect at once and report to the camera listener.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapboxMap {
    public static final double MIN_ZOOM = 0;
    public static final double MAX_ZOOM = 20;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final Projection mProjection = new Projection(this);
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Marker> mSelectedMarkers = new ArrayList<>();
    private final Map<String, Source> mSources = new LinkedHashMap<>();
    private final List<Layer> mLayers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 1, 0);
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    MapboxMap(MapView view) {
        mView = view;
    }

    /**
     * The view's size in pixels; 512 each way before it is laid out.
     */
    public int getWidth() {
        return mView.getWidth() > 0 ? mView.getWidth() : 512;
    }

    public int getHeight() {
        return mView.getHeight() > 0 ? mView.getHeight() : 512;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.getCameraPosition(this));
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        easeCamera(update, durationMs, true, null);
    }

    public void easeCamera(CameraUpdate update, int durationMs, boolean easingInterpolator, CancelableCallback callback) {
        setCamera(update.getCameraPosition(this));
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void resetNorth() {
        setCamera(new CameraPosition(mCamera.target, mCamera.zoom, 0));
    }

    private void setCamera(CameraPosition position) {
        mCamera = position;
        mView.invalidate();
        mView.requestLayout();
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(position);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public void removeAnnotations() {
        deselectMarkers();
        mMarkers.clear();
        mView.invalidate();
    }

    /**
     * Selects the marker alone and opens its info window.
     */
    public void selectMarker(Marker marker) {
        if (marker == null || mSelectedMarkers.contains(marker)) {
            return;
        }
        deselectMarkers();
        mSelectedMarkers.add(marker);
        mView.showInfoWindow(marker, mInfoWindowAdapter);
    }

    public void deselectMarkers() {
        mSelectedMarkers.clear();
        mView.hideInfoWindows();
    }

    public List<Marker> getSelectedMarkers() {
        return new ArrayList<>(mSelectedMarkers);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /**
     * A tap on a marker goes to the marker listener, and selects the marker unless the listener
     * consumed it; a tap elsewhere closes info windows and goes to the map listener.
     */
    void onTap(Marker marker, LatLng point) {
        if (marker != null) {
            if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                selectMarker(marker);
            }
        } else {
            deselectMarkers();
            if (mOnMapClickListener != null) {
                mOnMapClickListener.onMapClick(point);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) mSources.get(id);
    }

    public void addSource(Source source) {
        mSources.put(source.getId(), source);
    }

    public Layer getLayer(String id) {
        for (Layer layer : mLayers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) {
        return (T) getLayer(id);
    }

    public void addLayer(Layer layer) {
        mLayers.add(layer);
        mView.invalidate();
    }

    public void addLayerBelow(Layer layer, String below) {
        Layer other = getLayer(below);
        mLayers.add(other != null ? mLayers.indexOf(other) : mLayers.size(), layer);
        mView.invalidate();
    }

    List<Layer> getLayers() {
        return mLayers;
    }

    /**
     * Draws the view as it is into a bitmap, handed over on the main thread.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(mView.drawSnapshot(getWidth(), getHeight()));
            }
        });
    }
}
