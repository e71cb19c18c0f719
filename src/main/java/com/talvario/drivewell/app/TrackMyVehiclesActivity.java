/*
 * Shows the user's linked vehicles as markers on a Mapbox map, with a list of the same vehicles
 * below it, and refreshes their positions on a timer. onResume registers a bus subscriber and asks
 * the model to load linked vehicles. onVehiclesChanged indexes those vehicles by tag address and
 * posts mFetchRunnable, which asks the model to pull locations. onVehicleLocationsChanged resolves
 * each location against that index, rebuilds the markers and the list, and schedules the next pull
 * 15 seconds later. Camera behaviour hangs on shouldShowAll (fit every vehicle once after resume)
 * and mLastSelectedVehicleTag (follow one vehicle across refreshes), while the static isActive
 * flag stops pulls once the activity is stopped.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.VehicleImageAdapter;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.NetworkStateChange;
import com.talvario.drivewell.model.types.VehicleLocation;
import com.talvario.drivewell.model.types.VehicleLocations;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackMyVehiclesActivity extends AppModelActivity {

    public static final String TAG = "TrackMyVehiclesActivity";

    /**
     * Share of the map holder's width used as padding when fitting all vehicles; a 1000 px wide
     * holder gives mVisualPadding = 470 px.
     */
    double mVisualPaddingFraction = 0.47d;
    /**
     * Length in milliseconds of the camera ease used by zoomToAllVehicles.
     */
    int mZoomToAllVehiclesDurationMilli = 2000;

    Handler mHandler;
    RelativeLayout mapHolder;
    MapView mMapView;

    /**
     * Zoom used when only one vehicle can be shown, because fitting to bounds is only attempted
     * with more than one position.
     */
    final double DEFAULT_SINGLE_VEHICLE_ZOOM_LEVEL = 18.0d;

    Model mModel;
    Toolbar mToolbar;
    MapboxMap mMapInterface;
    /**
     * One subscriber instance, so that onResume and onStop register and unregister the same
     * object.
     */
    Subscriber mSubscriber = new Subscriber();
    /**
     * Tracks bus registration so that each register in onResume is paired with exactly one
     * unregister in onStop.
     */
    boolean mIsBusRegistered = false;
    ListView mListView;
    VehicleLocationAdapter mAdapter;
    VehicleImageAdapter mImageAdapter;
    ProgressBar mLoadingView;
    RelativeLayout mCenterMapButton;

    /**
     * Tag address of the vehicle the user picked, which updateMap keeps in view on every refresh;
     * null means no vehicle is being followed.
     */
    String mLastSelectedVehicleTag;

    /**
     * Linked vehicles keyed by tag address. It stays null until the first non-empty Vehicles
     * event, and resolve looks every location up in it.
     */
    Map<String, Vehicle> mVehicles;
    /**
     * Markers from the latest refresh, keyed by tag address; updateMap rebuilds this map together
     * with the map's annotations.
     */
    Map<String, Marker> mMarkers;

    /**
     * Delay in milliseconds between successful location updates and the next pull (15 s).
     */
    final long REFRESH_PERIOD = 15_000;

    Resources mResources;

    /**
     * Wall-clock milliseconds taken once per location event, so that every row's age in resolve
     * and getView is measured from the same instant.
     */
    long mNow;

    IconFactory mIconFactory;

    /**
     * Set on each resume. It asks the next update that has something to show to move the camera
     * over all vehicles, and is cleared once that happens.
     */
    boolean shouldShowAll = false;
    /**
     * Bounds around every positioned vehicle, or null when fewer than two vehicles have a
     * position; zoomToAllVehicles reads it.
     */
    LatLngBounds mMBoxBounds = null;
    /**
     * Padding in pixels for fit-all, recomputed from the holder width on every layout change.
     */
    int mVisualPadding = 0;

    String mAnalyticsTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_my_vehicles);

        mModel = getModel();
        mAnalyticsTitle = getString(R.string.analytics_find_my_vehicles);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.menu_track_my_vehicles);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // Initialises Mapbox with the access token before the map view's lifecycle calls begin.
        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_access_token));

        mMapView = (MapView) findViewById(R.id.trackVehiclesMapView);
        // The MapView needs each activity lifecycle call forwarded to it, starting here with the
        // saved state; the other lifecycle methods below do the same.
        mMapView.onCreate(savedInstanceState);
        onMapActivityCreated(savedInstanceState);
        // Clears any annotations left on the map once it becomes ready.
        removeAllAnnotations();
    }

    /**
     * Sets up views, listeners and the asynchronous map callback. It is called from onCreate after
     * the map view has been created.
     */
    public void onMapActivityCreated(Bundle savedInstanceState) {

        mResources = getResources();
        mMarkers = new HashMap();
        mImageAdapter = new VehicleImageAdapter(this, 0.75d);
        mListView = (ListView) findViewById(R.id.trackMyVehiclesListView);
        mLoadingView = (ProgressBar) findViewById(R.id.trackMyVehiclesLoading);

        mapHolder = (RelativeLayout) findViewById(R.id.map_holder);
        // Keeps the fit-all padding proportional to the holder's current width, for example after
        // rotation.
        mapHolder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mVisualPadding = (int) (mVisualPaddingFraction * v.getWidth());
            }
        });

        mCenterMapButton = (RelativeLayout) findViewById(R.id.centerMapButton);
        // Reacts to every touch event it receives, not only to a completed tap, and returns true
        // to consume it; the button goes back to the all-vehicles view and hides itself.
        mCenterMapButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing the selection stops updateMap from re-centring on one vehicle at later
                // refreshes.
                mLastSelectedVehicleTag = null;
                zoomToAllVehicles();
                mCenterMapButton.setVisibility(View.GONE);
                return true;
            }
        });

        mIconFactory = IconFactory.getInstance(this);

        mHandler = new Handler();

        // The map loads asynchronously, so mMapInterface stays null until this callback runs;
        // updateMap and both zoom methods check for that.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                mMapInterface = map;
                mMapInterface.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        zoomToVehicleMarker(marker);
                        // Returning false lets the map also run its default marker handling after
                        // the zoom starts.
                        return false;
                    }
                });
            }
        });

    }

    /**
     * Going through getMapAsync lets this run even before the map is ready.
     */
    void removeAllAnnotations() {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                mapboxMap.removeAnnotations();
            }
        });
    }

    /**
     * Row views cached in each recycled list item's tag, so getView avoids repeated findViewById
     * calls.
     */
    static class VehicleLocationHolder {
        ImageView vehicleImage;
        TextView registrationNumber;
        TextView makeModel;
        TextView lastUpdate;
        TextView zoomButtonText;
        ProgressBar zoomButtonProgress;
        ViewGroup zoomButtonLayout;
    }

    /**
     * One vehicle combined with its latest location, prepared once per refresh and shared by the
     * marker and the list row.
     */
    class DisplayedVehicleLocation {
        long            lastUpdate;
        boolean         connected;
        Vehicle         vehicle;
        String          tagMacAddress;
        LatLng          ll;
        Bitmap          icon;
        String          title;
        String          snippet;
    }

    /**
     * Returns null when the tag address is not among the loaded vehicles, and callers drop such
     * entries. Without a location, ll stays null, lastUpdate is 0 and the snippet stays empty. For
     * example, with mNow = 1,000,000 ms and epoch = 820,000 ms, the age is 180 s and the snippet
     * reads "3" plus the minutes-ago text.
     */
    DisplayedVehicleLocation resolve(VehicleLocation vl) {
        DisplayedVehicleLocation result = new DisplayedVehicleLocation();
        result.vehicle = mVehicles.get(vl.tagMacAddress);
        if (result.vehicle == null) {
            return null;
        }
        result.connected = vl.connected;
        result.tagMacAddress = vl.tagMacAddress;

        result.snippet = "";

        if (vl.location!=null) {
            result.ll = new LatLng(vl.location.lat, vl.location.lon);
            result.lastUpdate = vl.location.epoch;
            result.snippet = roundedTimeAgo((mNow-result.lastUpdate)/1000);
        }

        result.title = "";
        if (result.vehicle.registration!=null) {
            result.title = result.vehicle.registration;
        }

        result.icon = getIcon(result.vehicle.iconId, vl.connected);

        return result;
    }

    /**
     * Does nothing until the map is ready. The next location event calls it again, and
     * shouldShowAll is still pending then.
     */
    void updateMap(List<DisplayedVehicleLocation> dvlList) {
        if (mMapInterface==null)  {
            CLog.w(TAG, "Can't do any map operations until map is ready");
            return;
        }

        CLog.i(TAG, "Updating map with vehicles");

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        List<LatLng> listLatLng = new ArrayList<>();

        // Markers are rebuilt from scratch on every refresh, so the map's annotations and mMarkers
        // are cleared together to stay in step.
        removeAllAnnotations();
        mMarkers.clear();
        for (DisplayedVehicleLocation dvl : dvlList) {
            if (dvl.ll!= null) {
                listLatLng.add(dvl.ll);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(dvl.ll)
                        .title(dvl.title)
                        .snippet(dvl.snippet)
                        .icon(mIconFactory.fromBitmap(dvl.icon));
                mMarkers.put(dvl.tagMacAddress, mMapInterface.addMarker(markerOptions));
                builder.include(dvl.ll);
            }
        }
        // Fitting to bounds needs more than one positioned vehicle; with one or none, mMBoxBounds
        // becomes null.
        boolean canShowAll = listLatLng.size() > 1;

        if (canShowAll) {
            mMBoxBounds = builder.build();
        } else {
            mMBoxBounds = null;
        }

        // After a resume, this fits all vehicles when two or more have positions, or zooms to 18
        // when exactly one vehicle resolved and it has a marker. Otherwise shouldShowAll stays
        // true and the next refresh tries again.
        if (shouldShowAll) {
            if (canShowAll) {
                zoomToAllVehicles();
                shouldShowAll = false;
            } else if (dvlList.size()==1 && getLoneMarker() != null) {
                zoomToVehicleMarker(getLoneMarker(), DEFAULT_SINGLE_VEHICLE_ZOOM_LEVEL);
                shouldShowAll = false;
            }
        } else if (mLastSelectedVehicleTag!=null) {
            Marker marker = mMarkers.get(mLastSelectedVehicleTag);
            // The selected vehicle may have no position in this refresh.
            if (marker == null) {
                return;
            }
            LatLngBounds latLngBounds = mMapInterface.getProjection().getVisibleRegion().latLngBounds;
            if (!latLngBounds.contains(marker.getPosition())) {
                CLog.i(TAG, "re-centering map");
                zoomToVehicleMarker(marker);
            } else {
                mMapInterface.selectMarker(marker);
                CLog.i(TAG, "not re-centering map");
            }
        }
    }

    /**
     * Clears any followed vehicle, then fits the camera to all positioned vehicles. With exactly
     * one marker it zooms to that marker instead, and with no markers or no ready map it only
     * clears the selection.
     */
    void zoomToAllVehicles() {
        mLastSelectedVehicleTag = null;
        if (mMapInterface!=null) {
            if (mMBoxBounds != null) {
                mMapInterface.easeCamera(CameraUpdateFactory.newLatLngBounds(mMBoxBounds, mVisualPadding), mZoomToAllVehiclesDurationMilli);
            } else if (mMarkers.size()==1) {
                zoomToVehicleMarker(getLoneMarker(), DEFAULT_SINGLE_VEHICLE_ZOOM_LEVEL);
            }
        }
    }

    /**
     * Returns the first entry of mMarkers, or null if it is empty. This is only meaningful when
     * there is a single marker, since HashMap order is otherwise arbitrary.
     */
    Marker getLoneMarker() {
        Set<Map.Entry<String, Marker>> entries = mMarkers.entrySet();
        Iterator<Map.Entry<String, Marker>> iterator = entries.iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, Marker> next = iterator.next();
            return next.getValue();
        } else {
            return null;
        }
    }

    /**
     * Keeps the current zoom: the camera position of a plain newLatLng update, evaluated against
     * the map, carries the map's present zoom, so the camera only pans.
     */
    void zoomToVehicleMarker(final Marker marker) {
        LatLng latLng = marker.getPosition();
        if (mMapInterface!=null) {
            double zoom = CameraUpdateFactory.newLatLng(latLng).getCameraPosition(mMapInterface).zoom;
            zoomToVehicleMarker(marker, zoom);
        }
    }

    /**
     * Shows the centre button so the user can return to the all-vehicles view. It resets the
     * bearing to north, eases over 250 ms, and selects the marker only when the ease finishes so
     * its info window opens at the destination.
     */
    void zoomToVehicleMarker(final Marker marker, double zoom) {
        LatLng latLng = marker.getPosition();
        if (mMapInterface!=null) {
            mCenterMapButton.setVisibility(View.VISIBLE);
            mCenterMapButton.bringToFront();
            CLog.i(TAG, "onShowMarker");
            mMapInterface.resetNorth();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);

            mMapInterface.easeCamera(cameraUpdate,
                    250,
                    true,
                    new MapboxMap.CancelableCallback() {
                        @Override
                        public void onCancel() { }

                        @Override
                        public void onFinish() {
                            mMapInterface.selectMarker(marker);
                        }
                    }
            );

        }

        // Runs even when the map is not ready; the location handler reads this visibility to
        // decide whether OK on an error dialog leaves the screen.
        mMapView.setVisibility(View.VISIBLE);

    }

    /**
     * Draws the connection-state background in the top half of a canvas twice its height, then
     * draws the vehicle image over it. The image is scaled uniformly to 75% of the background
     * width and offset by 13% of the width and 25% of the height. For example, a 100x120
     * background and a 200 px wide image give a scale of 0.375, so the image is 75 px wide and
     * placed at (13, 30).
     */
    Bitmap getIcon(int iconId, boolean connected) {
        Bitmap bg = BitmapFactory.decodeResource(getResources(), connected ?
            R.drawable.track_my_vehicle_connected : R.drawable.track_my_vehicle_not_connected);

        Bitmap bmOverlay = Bitmap.createBitmap(bg.getWidth(), bg.getHeight()*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bg, 0, 0, null);

        Bitmap fg = mImageAdapter.getVehicleBitmap(iconId);

        float scaleX = (float) bg.getWidth()/fg.getWidth()*.75f;
        float scaleY = (float) bg.getWidth()/fg.getWidth()*.75f;
        Matrix matrix = new Matrix();
        matrix.preScale(scaleX, scaleY);
        matrix.postTranslate(.13f*bg.getWidth(), .25f*bg.getHeight());

        canvas.drawBitmap(fg, matrix, null);

        return bmOverlay;
    }

    /**
     * Negative ages, such as a location stamped ahead of the local clock, count as 0 seconds.
     * Integer division truncates, so 7199 s gives "119" minutes, 7200 s gives "2" hours and 172800
     * s gives "2" days. The unit words come from resources.
     */
    public String roundedTimeAgo(long s) { // duration in seconds
        if (s<0) {
            s=0;
        }
        String result;
        if (s<120) {
            result = s + " " + mResources.getString(R.string.elapsedSecondsAgo);
            return result;
        }
        if (s<2*3600) {
            result = (s/60) + " " + mResources.getString(R.string.elapsedMinutesAgo);
            return result;
        }
        if (s<48*3600) {
            result = (s/3600) + " " + mResources.getString(R.string.elapsedHoursAgo);
            return result;
        }
        result = (s/(24*3600)) + " " + mResources.getString(R.string.elapsedDaysAgo);
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
        // isActive is static and read by mFetchRunnable; onStop clears it, so a pull already
        // posted at that point runs but does nothing.
        isActive = true;
    }

    public void onResume() {
        super.onResume();
        mMapView.onResume();

        if(!mIsBusRegistered) {
            BusProvider.getInstance().register(mSubscriber);
            mIsBusRegistered = true;
            CLog.d(TAG, TAG + " bus registered");
        }

        // The map view is detached from any current parent and re-added to the holder, mirroring
        // its removal in onPause.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (mMapView.getParent() != null) {
            ((ViewGroup) mMapView.getParent()).removeView(mMapView);
        }
        mapHolder.addView(mMapView, params);

        // pull vehicle data
        mModel.getVehicleTagsManager().loadLinkedVehicles();

        // Asks the first update after resuming to frame every vehicle.
        shouldShowAll = true;

        // fill list view, with empty content in case of none

        mAdapter = new VehicleLocationAdapter(this);
        // Each resume installs a fresh, empty adapter; location events fill whichever adapter
        // mAdapter refers to at that moment.
        mListView.setAdapter(mAdapter);
    }

    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // Cancels any pending pull. Polling restarts only when a bus event posts mFetchRunnable
        // again, for example the Vehicles event that follows loadLinkedVehicles in onResume.
        mHandler.removeCallbacks(mFetchRunnable);
        mapHolder.removeView(mMapView);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
        // Unregistering here means no bus events reach the activity while it is stopped.
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsBusRegistered = false;
            CLog.d(TAG, TAG + " bus de-registered");
        }
        isActive = false;
    }

    protected void onDestroy() {
        super.onDestroy();
        CLog.v(TAG, "Destroyed TrackMyVehiclesActivity super: " + AppModelActivity.class.getSimpleName());
        CLog.v(TAG, "trackVehicles mapview is currently: " + mMapView);
        CLog.v(TAG, "Destroyed track my vehicles map view");
        CLog.v(TAG, "trackVehicles mapview is now currently: " + mMapView);
        mMapView.onDestroy();
        // Drops the marker listener so the map no longer calls back into this activity.
        if (mMapInterface != null) mMapInterface.setOnMarkerClickListener(null);
        CLog.v(TAG, "finished destroying TrackMyVehiclesActivity");
    }

    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Logs the back action; the toolbar's up arrow also routes through here.
        sendAnalytics(R.string.analytics_category_trips_summary,
                R.string.analytics_action_tap,
                "Back-Trips-Menu",
                0);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like the back key.
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Resolves the message resource and delegates to the CharSequence overload.
     */
    public void showDialog(CharSequence title, int messageId, boolean cancelable, boolean exitOnOK) {
        showDialog(title, getText(messageId), cancelable, exitOnOK);
    }

    /**
     *
     * @param titleId  if 0 then no title
     * @param messageId message displayed
     * @param cancelable whether to cancel on click outside
     */
    public void showDialog(int titleId, int messageId, boolean cancelable, boolean exitOnOK) {
        // Any titleId of 0 or below means no title, not only 0.
        CharSequence title = titleId>0 ? getText(titleId) : null;
        showDialog(title, messageId, cancelable, exitOnOK);
    }

    /**
     * The dialog has only an OK button. cancelable controls only touches outside the dialog, and
     * with exitOnOK set, pressing OK leaves the screen through onBackPressed.
     */
    public void showDialog(CharSequence title, CharSequence message, boolean cancelable, boolean exitOnOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TrackMyVehiclesActivity.this);
        if (title != null) builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (exitOnOK) onBackPressed();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    /**
     * Change notification is turned off so that the clear and addAll in the location handler
     * redraw the list only once, at the explicit notifyDataSetChanged.
     */
    class VehicleLocationAdapter extends ArrayAdapter<DisplayedVehicleLocation> {
        LayoutInflater mInflater;

        public VehicleLocationAdapter(TrackMyVehiclesActivity context) {
            super(context, R.layout.track_my_vehicles_item);
            setNotifyOnChange(false);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            VehicleLocationHolder holder;
            final DisplayedVehicleLocation vl = getItem(position);
            // A new row is inflated when no recycled view is offered, or when the offered view
            // carries no holder in its tag.
            if (convertView == null || convertView.getTag() == null) {
                mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.track_my_vehicles_item, parent, false);
                holder = new VehicleLocationHolder();
                holder.vehicleImage = (ImageView) convertView.findViewById(R.id.vehicleImageView);
                holder.registrationNumber = (TextView) convertView.findViewById(R.id.registrationNumberTextView);
                holder.makeModel = (TextView) convertView.findViewById(R.id.makeModelTextView);
                holder.lastUpdate = (TextView) convertView.findViewById(R.id.lastUpdateTextView);
                holder.zoomButtonLayout = (ViewGroup) convertView.findViewById(R.id.zoomButtonLayout);
                holder.zoomButtonProgress = (ProgressBar) convertView.findViewById(R.id.trackMyVehicleProgress);
                holder.zoomButtonText = (TextView) convertView.findViewById(R.id.zoomButtonText);
                convertView.setTag(holder);
            } else {
                holder = (VehicleLocationHolder) convertView.getTag();
            }

            holder.registrationNumber.setText(vl.vehicle.registration);
            holder.makeModel.setText(vl.vehicle.make + " " + vl.vehicle.model);
            Bitmap vehicleImage = mImageAdapter.getVehicleBitmap(vl.vehicle.iconId);
            holder.vehicleImage.setImageBitmap(vehicleImage);

            holder.zoomButtonText.setText(vl.connected
                    ? R.string.trackMyVehiclesConnected
                    : R.string.trackMyVehiclesNotConnected);

            int resid;
            boolean progress = false;

            // Rows with a position get a green button when connected and a red one when not, and
            // tapping the button zooms to the vehicle. Rows without a position get a grey, inert
            // button.
            if (vl.ll!=null) {
                resid = vl.connected
                        ? R.drawable.green_rounded_corner_button
                        : R.drawable.red_rounded_rectangle;
                holder.zoomButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Storing the tag makes later refreshes in updateMap keep following this
                        // vehicle; the zoom happens only if a marker exists for it.
                        mLastSelectedVehicleTag = vl.tagMacAddress;
                        Marker marker = mMarkers.get(mLastSelectedVehicleTag);
                        if (marker != null) zoomToVehicleMarker(marker);
                    }
                });

                // For example, mNow minus lastUpdate of 301,000 ms exceeds 300,000 ms, so a
                // connected vehicle shows the orange locating state with a spinner.
                if ((mNow - vl.lastUpdate) > 5 * 60_000 && vl.connected) { // no update for 5 mins while connected
                    resid = R.drawable.light_orange_rounded_rectangle;
                    holder.zoomButtonText.setText(R.string.trackMyVehiclesLocating);
                    progress = true;
                }
            } else {
                holder.zoomButtonLayout.setOnClickListener(null);
                resid = R.drawable.grey_rounded_rectangle;
            }
            holder.zoomButtonLayout.setBackgroundResource(resid);
            holder.zoomButtonProgress.setVisibility(progress ? View.VISIBLE : View.GONE);

            // An empty snippet means the location had no position, so the placeholder text is
            // shown instead.
            if (!vl.snippet.isEmpty()) {
                holder.lastUpdate.setText(vl.snippet);
            } else {
                holder.lastUpdate.setText(R.string.trackMyVehiclesLastUpdateTimeNoData);
            }

            return convertView;
        }
    }

    /**
     * Bus event subscriber
     */
    public class Subscriber {

        @Subscribe
        public void onVehiclesChanged(Vehicles vehicles) {
            CLog.i(TAG, "onVehiclesChanged " + vehicles);
            if (vehicles.vehicles!=null && vehicles.vehicles.size()>0) {
                mVehicles = new HashMap<>();
                for (Vehicle vehicle : vehicles.vehicles) {
                    mVehicles.put(vehicle.tagMacAddress, vehicle);
                }
            }
            mHandler.post(mFetchRunnable);
        }

        @Subscribe
        public void onVehicleLocationsChanged(VehicleLocations vls) {
            CLog.i(TAG, "onVehicleLocationsChanged " + vls);
            // Captured once per event so that every resolved row shares the same reference time.
            mNow = new Date().getTime();

            mLoadingView.setVisibility(View.GONE);

            // On failure the OK button leaves the screen only while the map view is not visible.
            // Returning here schedules no further pull, so polling resumes only after a reconnect
            // or a vehicles event posts the runnable.
            if (!vls.isSuccess) {
                showDialog(R.string.menu_track_my_vehicles,
                        R.string.trackMyVehiclesNetworkError,
                        false,
                        mMapView.getVisibility() == View.VISIBLE ? false : true);
                return;
            }

            // With no tags, or with vehicles not yet loaded, the no-data dialog is shown and no
            // further pull is scheduled.
            if (vls.tags.size()==0 || mVehicles==null) {

                showDialog(R.string.menu_track_my_vehicles,
                        R.string.trackMyVehiclesNoData,
                        false,
                        mMapView.getVisibility() == View.VISIBLE ? false : true);
            } else {
                mListView.setVisibility(View.VISIBLE);
                mAdapter.clear();
                List<DisplayedVehicleLocation> dvls = new ArrayList<>();
                for (VehicleLocation vl : vls.tags) {
                    DisplayedVehicleLocation dvl = resolve(vl);
                    if (dvl != null) {
                        dvls.add(dvl);
                    } else {
                        CLog.w(TAG, "Could not resolve "+vl.tagMacAddress);
                    }
                }
                // The map is updated before the list, and both are built from the same resolved
                // entries.
                updateMap(dvls);
                mAdapter.addAll(dvls);
                mAdapter.notifyDataSetChanged();
                // Removing before posting keeps at most one pending pull, whichever event queued
                // it.
                mHandler.removeCallbacks(mFetchRunnable);
                mHandler.postDelayed(mFetchRunnable, REFRESH_PERIOD);
            }
        }

        @Subscribe
        public void onNetworkStateChanged(NetworkStateChange networkState) {
            CLog.i(TAG, "onNetworkStateChanged "+networkState);
            // On reconnecting, a pull runs after 1 second and replaces any pending one, which
            // restarts polling that stopped after a network error.
            if (networkState== NetworkStateChange.CONNECTED) {
                mHandler.removeCallbacks(mFetchRunnable);
                mHandler.postDelayed(mFetchRunnable, 1000);
            }
        }
    }

    /**
     * Static, so it is shared by every instance of this activity; onStart sets it and onStop
     * clears it.
     */
    static boolean isActive;
    /**
     * Does not reschedule itself: the next run is queued only by a successful location event, a
     * vehicles event or a reconnect.
     */
    Runnable mFetchRunnable = new Runnable() {
        @Override
        public void run() {
            // Pulls only while the activity is started; otherwise the run just logs, and polling
            // stops there.
            if (isActive) {
                CLog.i(TAG, "pullVehicleLocations");
                mModel.getVehicleTagsManager().pullVehicleLocations(Delay.NONE, null);
            } else {
                CLog.i(TAG, "finished pullVehicleLocations");
            }
        }
    };
}
