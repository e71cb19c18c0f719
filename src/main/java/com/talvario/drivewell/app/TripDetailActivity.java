/*
 * Shows one recorded trip on a map. The screen has a header with the star rating and summary, a
 * score footer, and an interactive mode that steps through the flagged driving events. onCreate
 * reads the trip from the launching intent and onResume calls showTrip, which fills the header
 * views and starts a LoadMapTask. That task reads the trip's map data off the main thread and
 * turns waypoints and events into markers, DisplayIssue entries and per-category line segments; on
 * the main thread it then adds them to the map as GeoJSON line layers and wires the marker, arrow
 * and overlay listeners. A bus Subscriber keeps tripList and mTripListPosition current so the left
 * and right arrows can move to neighbouring trips, while shared flags such as mIsScored,
 * mIsInteractiveMode and mIsForeground decide what each step shows.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.ScoreBreakdownAdapter;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.model.types.MapEvent;
import com.talvario.drivewell.model.types.MapEventType;
import com.talvario.drivewell.model.types.MapFeedbackCamera;
import com.talvario.drivewell.model.types.MapFeedbackMarker;
import com.talvario.drivewell.model.types.MapFeedbackRequest;
import com.talvario.drivewell.model.types.MapPrimaryLineType;
import com.talvario.drivewell.model.types.MapScoredTrip;
import com.talvario.drivewell.model.types.MapSecondaryLineType;
import com.talvario.drivewell.model.types.MapTrip;
import com.talvario.drivewell.model.types.MapUnscoredTrip;
import com.talvario.drivewell.model.types.MapWaypoint;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.TripList;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.service.CLog;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.MultiLineString;
import com.mapbox.services.commons.models.Position;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity designed to map the route taken on the user's trip
 */
public class TripDetailActivity extends AppModelActivity {

    public static final String TAG = "TripDetailActivity";
    /**
     * Intent extra key under which onCreate expects a Parcelable ProcessedTripSummary; the
     * activity must be started with this extra because onCreate reads it from getExtras() without
     * any check.
     */
    public static final String TRIP_ARG = "processedTripSummary";

    /**
     * Camera ease durations in milliseconds: the quick one for user-initiated moves (marker taps,
     * recentring, issue stepping), the slow one for automatic fits. The padding is in pixels and
     * is used for the left and right edges when fitting the route bounds.
     */
    public static final int CAMERA_SCROLL_QUICK = 250;
    public static final int CAMERA_SCROLL_SLOW = 750;
    public static final int CAMERA_ZOOM_PADDING = 100;

    /**
     * Each index selects one MultiLineSegment in LoadMapTask.lines and becomes its own GeoJSON
     * source and line layer, with ids of the form "cmt-source-<index>" and "cmt-layer-<index>".
     * LINE_SEGMENT_TYPES (4) is both the array size and the id of the extra inner-stroke layer
     * that addLine draws over the distraction segment.
     */
    private static final int ROUTE_INDEX = 0; //keep these as indexes into the line segments
    private static final int DISTRACTION_INDEX = 1;
    private static final int SPEEDING_INDEX = 2;
    private static final int ESTIMATED_INDEX = 3;
    private static final int LINE_SEGMENT_TYPES = 4;
    /**
     * Miles-to-kilometres factor, used only to turn a speed limit the user typed in mph back into
     * km/h before sending feedback; for example, 30 mph becomes 30 × 1.609344 ≈ 48.28 km/h.
     */
    private static final double MPH_KPH_CONSTANT = 1.609344;

    final float LINE_ALPHA = 0.75f;

    /**
     * Set true in onResume and false in onPause. LoadMapTask's main-thread callbacks and the
     * info-window feedback link check it, so nothing is drawn or launched while the activity is
     * paused.
     */
    boolean mIsForeground;
    /**
     * Source of trip map data, read by LoadMapTask.doInBackground: the scored reader for completed
     * trips and the pending reader otherwise.
     */
    MapDataReader mReader;
    /**
     * Created in onMapActivityCreated and used only to post and cancel the delayed mEnableGestures
     * runnable.
     */
    Handler mHandler;
    /**
     * The most recent map load. showTrip cancels it before starting a new one, so a cancelled task
     * never reaches onPostExecute and cannot draw an older trip over a newer one.
     */
    LoadMapTask loadMapTask;
    Model mModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        mModel = getModel();
        mAnalyticsTitle = getString(R.string.analytics_trip_summary);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Initialises the Mapbox singleton with the access token from resources before any map
        // call is made on mMapView.
        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_access_token));

        mMapView = (MapView) findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);

        // The adapter only ever holds the single trip being shown; its formatDateTime, fillView,
        // getImageResId and transport dialog helpers drive the header and the classification
        // button.
        mTripAdapter = new TripAdapter(this);
        mProcessedTripSummary = getIntent().getExtras().getParcelable(TRIP_ARG);
        mTripAdapter.add(mProcessedTripSummary);

        // View lookups and listener wiring live in a separate method; it must run before onResume
        // calls showTrip, since showTrip and LoadMapTask dereference the fields it sets.
        onMapActivityCreated();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar's up arrow through onBackPressed, so in interactive mode it closes
        // that mode instead of leaving the screen.
        onBackPressed();
        return true;
    }

    public void onMapActivityCreated() {
        CLog.v(TAG, "onMapActivityCreated");
        // Handler bound to the main thread's looper, because onMapActivityCreated runs on the UI
        // thread; mEnableGestures is posted to it.
        mHandler = new Handler();

        mMainLayout = (RelativeLayout) findViewById(R.id.mapTripLayout);
        // Clears any markers once the map is ready; this is asynchronous, so it completes in the
        // getMapAsync callback rather than before the next line.
        removeAllAnnotations();

        mIconFactory = IconFactory.getInstance(TripDetailActivity.this);
        mReader = new MapDataReader(this);

        mFooterAnimated = (ViewGroup) findViewById(R.id.mapFooterAnimated);

        // setup view references
        mCenterMapButton = (RelativeLayout) findViewById(R.id.centerMapButton);
        // The two arrows in the header move between trips, not between events: the left one calls
        // onSwipeLeft for the previous trip and the right one calls onSwipeRight for the next.
        mNavigationLeft = (ImageView) findViewById(R.id.mapNavigationLeft);
        mNavigationRight = (ImageView) findViewById(R.id.mapNavigationRight);

        mNavigationLeft.setVisibility(View.VISIBLE);
        mNavigationLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Backward-Trips", 0);
                onSwipeLeft();
            }
        });
        mNavigationRight.setVisibility(View.VISIBLE);
        mNavigationRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Forward-Trips", 0);
                onSwipeRight();
            }
        });

        mTripSummary = (ViewGroup) findViewById(R.id.mapTripSummary);
        mPoweredBy = findViewById(R.id.poweredByText);
        mRatingBar = (RatingBar) findViewById(R.id.driveRatingBarHigh);
        mRatingBarLow = (RatingBar) findViewById(R.id.driveRatingLow);
        mRatingBarMedium = (RatingBar) findViewById(R.id.driveRatingMedium);
        mMapTripSummaryContainer = (FrameLayout) findViewById(R.id.mapTripSummaryContainer);

        mDriveEventInfoContainer = (RelativeLayout) findViewById(R.id.driveEventInfoContainer);
        mDriveEventInfoLayout = (LinearLayout) findViewById(R.id.driveEventInfo);
        mEventNumber = (TextView) findViewById(R.id.event_number);
        mEventDescription = (TextView) findViewById(R.id.event_description);
        mEventName = (TextView) findViewById(R.id.event_name);
        mCategoryRating = (RatingBar) findViewById(R.id.category_rating);
        mCategoryRatingLow = (RatingBar) findViewById(R.id.category_rating_low);
        mCategoryRatingMedium = (RatingBar) findViewById(R.id.category_rating_medium);
        mCategoryRatingContainer = (ViewGroup) findViewById(R.id.category_rating_container);
        mNextMarkerLeft = (ImageView) findViewById(R.id.prev_marker_arrow);
        mNextMarkerRight = (ImageView) findViewById(R.id.next_marker_arrow);

        mTripClassificationButton = (FloatingActionButton) findViewById(R.id.classification_fab);
        mTransparentLayer = (ViewGroup) findViewById(R.id.transparent_overlay);

        // Short time format in the device locale; every marker snippet and event time shown on the
        // map goes through it.
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        mFooterAnimated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Trip-Score-Summary", 0);
            }
        });
        // The listener logs a swipe on both ACTION_DOWN and ACTION_UP, and returning false leaves
        // the event unconsumed, so the click listener above still receives the tap.
        mFooterAnimated.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_swipe, "Trip-Score-Summary", 0);
                        break;
                }

                return false;
            }
        });
        // The event info pane below the map only sends analytics here; startInteractiveMode
        // attaches the listener that closes interactive mode to the inner mDriveEventInfoLayout.
        mDriveEventInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Map-Footer", 0);
            }
        });
    }

    /**
     * Displays NEXT trip summary in trip list
     */
    void onSwipeRight() {
        // Scans forward from the current position and skips entries marked tagOnly; the first
        // displayable trip becomes current. For example, at position 2 with trip 3 tagOnly and
        // trip 4 not, trip 4 is shown and the position becomes 4. Depends on tripList having been
        // delivered by Subscriber.onTripListChanged.
        for (int i = mTripListPosition + 1; i < tripList.trips.size(); i += 1) {
            if (!tripList.trips.get(i).tagOnly) {
                mTripListPosition = i;
                mProcessedTripSummary = tripList.trips.get(mTripListPosition);
                // The adapter, the old annotations and the map must all be switched to the new
                // trip, in that order, before showTrip starts a load for it. showTrip(false)
                // because the returned summary is not needed here.
                setTripAdapterFirstItem();
                removeAllAnnotations();
                showTrip(false);
                return;
            }
        }

        // No later displayable trip: the position is left unchanged and only a toast is shown.
        CLog.v(TAG, "onSwipeRight: out of bounds");
        Toast.makeText(this, getString(R.string.tripListNoContent), Toast.LENGTH_SHORT).show();
    }

    /**
     * Displays PREVIOUS trip summary in trip list
     */
    void onSwipeLeft() {
        // Mirror of onSwipeRight, scanning backwards down to index 0. If mTripListPosition is -1
        // (trip not found in the list), the loop starts at -2 and never runs, so only the toast
        // appears.
        for (int i = mTripListPosition - 1; i >= 0; i -= 1) {
            if (!tripList.trips.get(i).tagOnly) {
                mTripListPosition = i;
                mProcessedTripSummary = tripList.trips.get(mTripListPosition);
                setTripAdapterFirstItem();
                removeAllAnnotations();
                showTrip(false);
                return;
            }
        }

        CLog.v(TAG, "onSwipeLeft: out of bounds");
        Toast.makeText(this, getString(R.string.tripListNoContent), Toast.LENGTH_SHORT).show();
    }

    private void setTripAdapterFirstItem() {
        // Clears and re-adds rather than appending, so the adapter keeps holding exactly one trip,
        // the one now shown.
        mTripAdapter.clear();
        mTripAdapter.add(mProcessedTripSummary);
        mTripAdapter.refresh();
        mTripAdapter.notifyDataSetChanged();
    }

    void removeAllAnnotations() {
        // removeAnnotations drops markers only. The line layers stay in the style and are
        // overwritten when addGeoJsonSource sets new data on the same source ids.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                mapboxMap.removeAnnotations();
            }
        });
    }

    void updateMapUnscored(ProcessedTripSummary processedTripSummary, MapUnscoredTrip mapUnscoredTrip,
                           List<MarkerOptions> markers, MultiLineSegment[] lines) {

        // Runs on LoadMapTask's background thread for trips that are not COMPLETE. It draws the
        // raw recorded locations as a single route line, with start and end markers at the first
        // and last location carrying those locations' own timestamps.
        CLog.v(TAG, "updateMapUnscored start");

        List<Position> route = new ArrayList<>();
        // With a null trip or no locations, no markers are added, but the empty route list below
        // is still added. The route segment therefore always holds exactly one line, which is
        // enough for addLine to report it as having lines.
        if (mapUnscoredTrip != null && mapUnscoredTrip.locations != null && mapUnscoredTrip.locations.size() != 0) {
            for (SimpleLocation loc : mapUnscoredTrip.locations) {
                route.add(Position.fromLngLat(loc.getLongitude(), loc.getLatitude()));
            }

            MarkerOptions startMarker = getStartEndMarker(true, mapUnscoredTrip.locations.get(0));
            markers.add(startMarker);

            MarkerOptions endMarker = getStartEndMarker(false, mapUnscoredTrip.locations.get(mapUnscoredTrip.locations.size() - 1));
            markers.add(endMarker);
        }

        lines[ROUTE_INDEX].addLine(route);

        CLog.v(TAG, "updateMapUnscored end");
    }

    void updateMapScored(ProcessedTripSummary processedTripSummary, MapScoredTrip scoredTrip,
                         List<MarkerOptions> markers, MultiLineSegment[] lines, List<DisplayIssue> issues,
                         HashSet<DisplayIssue> allSpeedingDistractionMarkers) {

        // Runs on LoadMapTask's background thread for COMPLETE trips. It fills the caller's
        // markers, lines and issues from the scored waypoints and events. It also collects every
        // waypoint-derived speeding or distraction marker into allSpeedingDistractionMarkers so
        // that taps on them can be resolved later.
        CLog.v(TAG, "updateMapScored start");

        // With no waypoints nothing at all is added: no route, no start/end markers, and no
        // events, even if events exist.
        if (scoredTrip != null && scoredTrip.waypoints != null && scoredTrip.waypoints.size() != 0) {
            List<Position> route = new ArrayList<>();

            List<DisplayIssue> speedingMarkers = new ArrayList<>();
            List<DisplayIssue> distractionMarkers = new ArrayList<>();

            // Copied into an array so each step can look at its successor ways[i + 1].
            MapWaypoint[] ways = new MapWaypoint[scoredTrip.waypoints.size()];
            ways = scoredTrip.waypoints.toArray(ways);

            // draw waypoints and determine types of road for drawing routes segmented by type
            for (int i = 0; i < ways.length; i++) {
                MapWaypoint m = ways[i];
                Position p = Position.fromLngLat(m.lon, m.lat);

                route.add(p);

                // An invisible marker sits between each waypoint and the next, so the last
                // waypoint never gets one.
                if (i < ways.length - 1)
                    addTransparentMarker(m, ways[i + 1], markers, speedingMarkers, distractionMarkers, allSpeedingDistractionMarkers);

                // The waypoint index is passed to MultiLineSegment.add so that consecutive
                // waypoints of the same category join one polyline and a gap starts a new one. For
                // example, speeding at waypoints 3, 4, 5 and 9 gives two lines, 3→5 and 9 alone.
                // All three speeding levels share one segment.
                switch (m.primaryLineType) {
                    case ESTIMATED:
                        lines[ESTIMATED_INDEX].add(i, p);
                        break;
                    case SPEEDING_HIGH:
                    case SPEEDING_MEDIUM:
                    case SPEEDING_LOW:
                        lines[SPEEDING_INDEX].add(i, p);
                        break;
                }

                if (m.secondaryLineType == MapSecondaryLineType.DISTRACTED)
                    lines[DISTRACTION_INDEX].add(i, p);

                // When the category changes at the next waypoint, that next point is appended to
                // the current coloured line so the line reaches the boundary instead of stopping
                // one waypoint short. For example, speeding at 4 and normal at 5 gives a speeding
                // line from 4 to 5.
                if (i < ways.length - 1) {
                    int nextIndex = i + 1;
                    MapWaypoint next = ways[nextIndex];

                    MapPrimaryLineType type = m.primaryLineType;
                    if (type != next.primaryLineType) {
                        Position p2 = Position.fromLngLat(next.lon, next.lat);

                        switch (type) {
                            case ESTIMATED:
                                lines[ESTIMATED_INDEX].add(nextIndex, p2);
                                break;
                            case SPEEDING_HIGH:
                            case SPEEDING_MEDIUM:
                            case SPEEDING_LOW:
                                lines[SPEEDING_INDEX].add(nextIndex, p2);
                                break;
                        }
                    }

                    MapSecondaryLineType stype = m.secondaryLineType;
                    if (stype != next.secondaryLineType) {
                        if (stype == MapSecondaryLineType.DISTRACTED) {
                            Position p2 = Position.fromLngLat(next.lon, next.lat);
                            lines[DISTRACTION_INDEX].add(nextIndex, p2);
                        }
                    }
                }
            }

            // The full route goes in as one separate line; its layer (index 0) is added first, so
            // the coloured category layers are drawn above it.
            lines[ROUTE_INDEX].addLine(route);

            // Start and end markers come from the trip summary's start and end points and
            // timestamps, not from the first and last waypoint, and each is skipped when that end
            // is null.
            if (processedTripSummary.start != null) {
                MarkerOptions startMarker = getStartEndMarker(true, processedTripSummary.start.ts.getTime(), new LatLng(processedTripSummary.start.lat, processedTripSummary.start.lon));
                markers.add(startMarker);
            }

            if (processedTripSummary.end != null) {
                MarkerOptions endMarker = getStartEndMarker(false, processedTripSummary.end.ts.getTime(), new LatLng(processedTripSummary.end.lat, processedTripSummary.end.lon));
                markers.add(endMarker);
            }

            // Each event that getMarker can describe becomes a visible marker and a graded issue
            // with magnitude 1; unknown event types get null and are skipped.
            if (scoredTrip.events != null) {
                for (MapEvent e : scoredTrip.events) {
                    MarkerOptions mm = getMarker(e);
                    if (mm != null) {
                        markers.add(mm);
                        issues.add(new DisplayIssue(e.getEventType(), e.ts.getTime(), mm, 1));
                    }
                }
            }

            // The waypoint-derived markers are promoted only when the trip has no SPEEDING or
            // PHONE_MOVED events. Each kind is then sorted by descending magnitude
            // (DisplayIssue.compareTo) and the top four (i = 0..3) get a visible icon and join
            // issues. The rest stay transparent but remain tappable through
            // allSpeedingDistractionMarkers.
            boolean hasSpeedingOrPhoneMovedEvents = false;
            if (scoredTrip.events != null) for (MapEvent e : scoredTrip.events)
                if (e.getEventType() == MapEventType.SPEEDING || e.getEventType() == MapEventType.PHONE_MOVED)
                    hasSpeedingOrPhoneMovedEvents = true;

            if (!hasSpeedingOrPhoneMovedEvents && (speedingMarkers.size() > 0 || distractionMarkers.size() > 0)) {
                Collections.sort(speedingMarkers);
                Collections.sort(distractionMarkers);

                for (int i = 0; i < speedingMarkers.size(); i++) {
                    if (i > 3) {
                        break;
                    }

                    speedingMarkers.get(i).marker.setIcon(getIcon(R.drawable.map_marker_speeding));
                    issues.add(speedingMarkers.get(i));
                }

                for (int i = 0; i < distractionMarkers.size(); i++) {
                    if (i > 3) {
                        break;
                    }

                    distractionMarkers.get(i).marker.setIcon(getIcon(R.drawable.map_marker_distraction));
                    issues.add(distractionMarkers.get(i));
                }
            }

            // Graded issues are finally ordered by timestamp, so the next/previous arrows and the
            // "n of total" number step through events in chronological order.
            if (issues != null && issues.size() > 0)
                Collections.sort(issues, new Comparator<DisplayIssue>() {
                    @Override
                    public int compare(DisplayIssue lhs, DisplayIssue rhs) {
                        return (int) (lhs.ts - rhs.ts);
                    }
                });
        }

        CLog.v(TAG, "updateMapScored end");
    }

    /**
     * Get Marker for start or end of TripSummary
     */
    MarkerOptions getStartEndMarker(boolean isStart, SimpleLocation loc) {
        // Adapts a recorded location to the general overload, passing the location's own
        // timestamp.
        LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
        return getStartEndMarker(isStart, loc.getTimestamp(), ll);
    }

    /**
     * Get Marker for start or end of TripSummary
     */
    MarkerOptions getStartEndMarker(boolean isStart, long timestamp, LatLng ll) {
        // Start and end use different drawables and titles. The title matters beyond display: the
        // info window hides the feedback link by comparing the marker title with these same
        // strings.
        int resId = isStart ? R.drawable.map_marker_start : R.drawable.map_marker_end;
        int resIdEnd = R.drawable.map_marker_end;

        String title = isStart ? getString(R.string.mapTripStart) : getString(R.string.mapTripEnd);

        String snippet = null;
        // A timestamp of 0 is treated as unknown: the snippet stays null and the info window then
        // hides the description line.
        if (timestamp != 0) {
            Date d = new Date(timestamp);
            snippet = mTimeFormatter.format(timestamp);
        }

        resId = isStart ? resId : resIdEnd;
        // Start and end icons come from the getCenteredIcon cache, so each drawable is decoded
        // only once.
        Bitmap bmp = getCenteredIcon(resId);
        Icon icon = mIconFactory.fromBitmap(bmp);
        return new MarkerOptions().position(ll).title(title).snippet(snippet).icon(icon);
    }

    /**
     * Get Marker for a scored MapEvent
     */
    @Nullable
    MarkerOptions getMarker(MapEvent e) {
        String snippet = "";
        int title;
        int resId;
        // All three speeds are converted together so every number in the snippet uses the chosen
        // unit; for example, 100 km/h becomes about 62.1 mph with the 0.621371 factor.
        float deltaKmh = e.speedDeltaKmh;

        double speedLimitKmh = e.speedLimitKmh;
        double spdKmh = e.speedKmh;

        String speedUnits = getString(R.string.mapTripkph);

        //convert to miles if preferred
        if (isMilesPreferred()) {
            deltaKmh *= 0.621371f;
            speedLimitKmh *= 0.6213709712028503;
            spdKmh *= 0.621371;
            speedUnits = getString(R.string.mapTripmph);
        }
        // Event time in the short locale format; it is the first argument of every snippet format
        // below.
        String local = mTimeFormatter.format(e.ts);
        switch (e.eventType) {
            case HARD_BRAKE: {
                // Braking prefers "speed change over N seconds" when both are present. Otherwise
                // it falls back to the peak value divided by standard gravity, 9.80665 m/s², to
                // show g-force; for example, a value of 4.9 gives 0.5 g. If neither pair is set,
                // the snippet stays empty for the default below.
                if (deltaKmh != 0 && e.durationForSpeedDeltaSec > 0) {
                    snippet = String.format(getString(R.string.mapTripEventBrake), local, deltaKmh, speedUnits, e.durationForSpeedDeltaSec);
                } else if (e.value != 0 && e.durationSec > 0) { // fall back to g value if it's set
                    snippet = String.format(getString(R.string.mapTripEventG), local, e.value / 9.80665, e.durationSec);
                }
                resId = R.drawable.map_marker_braking;
                // Severe events use a separate title string; the icon is the same either way.
                title = (e.isSevere) ? R.string.mapTripSevereBraking : R.string.mapTripLegendBraking;
                break;
            }
            case HARD_ACCEL: {
                if (deltaKmh != 0 && e.durationForSpeedDeltaSec > 0) {
                    snippet = String.format(getString(R.string.mapTripEventAcc), local, deltaKmh, speedUnits, e.durationForSpeedDeltaSec);
                } else if (e.value != 0 && e.durationSec > 0) { // fall back to g value if it's set
                    snippet = String.format(getString(R.string.mapTripEventG), local, e.value / 9.80665, e.durationSec);
                }
                resId = R.drawable.map_marker_accel;
                title = (e.isSevere) ? R.string.mapTripSevereAcceleration : R.string.mapTripLegendAcceleration;
                break;
            }
            case HARD_TURN: {
                // Cornering is described by turn rate and current speed when both are positive,
                // and otherwise by the same g-force fallback.
                if (e.turnDps != 0 && spdKmh > 0) {
                    snippet = String.format(getString(R.string.mapTripEventCorner), local, e.turnDps, spdKmh, speedUnits);
                } else if (e.value != 0 && e.durationSec > 0) { // fall back to g value if it's set
                    snippet = String.format(getString(R.string.mapTripEventG), local, e.value / 9.80665, e.durationSec);
                }
                resId = R.drawable.map_marker_cornering;
                title = (e.isSevere) ? R.string.mapTripSevereCornering : R.string.mapTripLegendCornering;
                break;
            }
            case SPEEDING:
                title = R.string.mapTripSpeedingTitle;
                // Speeding always has a snippet: the limit and the actual speed, each rounded to a
                // whole number in the chosen unit; for example, 88.5 and 104.6 become 89 and 105.
                snippet = String.format(Locale.getDefault(), getString(R.string.mapTripSpeedingSnippet), local, (int) Math.round(speedLimitKmh), (int) Math.round(spdKmh));
                resId = R.drawable.map_marker_speeding;
                break;
            // Phone motion sets no snippet, so it always gets the default text below.
            case PHONE_MOVED: {
                title = R.string.mapTripLegendPhoneMotion;
                resId = R.drawable.map_marker_distraction;
                break;
            }
            default:
                // Unknown event types produce no marker; updateMapScored then adds neither a
                // marker nor an issue for them.
                CLog.w(TAG, "unknown event type " + e.eventType + " " + e);
                return null;
        }

        // The default snippet is time plus speed when the converted speed is zero or more, and
        // time only when it is negative. It applies to any event that ended up without a specific
        // snippet.
        if (snippet.isEmpty()) {
            if (spdKmh >= 0)
                snippet = String.format(getString(R.string.mapTripEventDefault), local, spdKmh, speedUnits);
            else
                snippet = String.format(getString(R.string.mapTripEventDefaultNoSpeed), local);
        }


        return new MarkerOptions()
                .position(new LatLng(e.lat, e.lon))
                .title(getString(title))
                .snippet(snippet)
                .icon(getIcon(resId));
    }


    private Icon getIcon(int resourceId) {
        // Each call wraps the cached padded bitmap in a new Icon; the bitmap itself is shared
        // through mIconCache.
        Bitmap b = getCenteredIcon(resourceId);
        return mIconFactory.fromBitmap(b);
    }


    private void addGeoJsonSource(String id, MultiLineSegment multiLine, MapboxMap mapboxMap) {
        // An existing source with this id is reused and only its GeoJSON is replaced, so showing
        // another trip redraws the same layers with new data.
        GeoJsonSource source = (GeoJsonSource) mapboxMap.getSourceAs(id);
        if (source == null) {
            source = new GeoJsonSource(id);
            mapboxMap.addSource(source);
        }
        source.setGeoJson(multiLine.featureCollection);
    }

    /**
     * Adds the source and line layer for the given segment type.
     * @return true if the segment has any lines
     */
    private boolean addLine(int type, MultiLineSegment multiline, MapboxMap mapboxMap) {
        // Source and layer ids are derived from the segment index, so each category keeps a stable
        // pair across trips.
        String id = "cmt-source-" + type;
        String layerId = "cmt-layer-" + type;

        addGeoJsonSource(id, multiline, mapboxMap);
        // The layer and its style are created only the first time; later calls only swap the
        // source data, so changing a colour or width here takes effect only on a fresh map.
        LineLayer layer = (LineLayer) mapboxMap.getLayerAs(layerId);
        if (layer == null) {
            layer = new LineLayer(layerId, id);

            // Defaults give a 5 px route line in map_waypoints. Distraction is a 10 px outer
            // stroke, and id LINE_SEGMENT_TYPES is its 5 px inner stroke; speeding and estimated
            // segments keep 5 px with their own colours.
            float lineWidth = 5.0f;
            int colorRes = R.color.map_waypoints;
            switch (type) {
                case DISTRACTION_INDEX:
                    // draw distraction thicker and under the interior line
                    colorRes = R.color.map_phone_motion_exterior;
                    lineWidth = 10f;
                    break;
                case SPEEDING_INDEX:
                    colorRes = R.color.map_speeding;
                    break;
                case ESTIMATED_INDEX:
                    colorRes = R.color.map_inferred;
                    break;
                case LINE_SEGMENT_TYPES:
                    colorRes = R.color.map_phone_motion_interior;
                    break;
            }
            layer.setProperties(PropertyFactory.lineWidth(lineWidth),
                    PropertyFactory.lineColor(ContextCompat.getColor(getApplicationContext(), colorRes)));
            // Layers go just below the style's small road labels when that layer exists, so labels
            // stay readable over the route. Because each new layer is inserted directly under the
            // labels, layers added later are drawn above those added earlier.
            if (mapboxMap.getLayer("road-label-small") != null) {
                mapboxMap.addLayerBelow(layer, "road-label-small");
            } else {
                mapboxMap.addLayer(layer);
            }
        }

        // The distraction data is added a second time as layer id 4. Added after the 10 px outer
        // layer, this 5 px inner stroke sits on top of it, giving the distraction line an outlined
        // look.
        if (type == DISTRACTION_INDEX) {
            addLine(LINE_SEGMENT_TYPES, multiline, mapboxMap);
        }

        // Reports only this segment's own lines; the result of the recursive inner-stroke call is
        // not used.
        boolean rc = false;
        if (multiline.lines.size() > 0) {
            rc = true;
        }
        return rc;
    }

    /**
     * Add transparent marker for a speeding or distraction waypoint
     */
    void addTransparentMarker(MapWaypoint wp, MapWaypoint next,
                              List<MarkerOptions> result, List<DisplayIssue> speedingIssues,
                              List<DisplayIssue> distractionIssues, HashSet<DisplayIssue> allSpeedingDistractionMarkers) {

        // A waypoint counts as speeding only if its line type is one of the speeding levels and
        // both its speed limit and its maximum speed are positive; distraction needs only the
        // DISTRACTED secondary type.
        boolean hasMax = wp.maxSpeedKmh > 0.0;
        boolean hasLimit = wp.speedLimitKmh > 0.0;
        boolean isSpeeding = (wp.primaryLineType == MapPrimaryLineType.SPEEDING_HIGH ||
                wp.primaryLineType == MapPrimaryLineType.SPEEDING_MEDIUM ||
                wp.primaryLineType == MapPrimaryLineType.SPEEDING_LOW) &&
                hasLimit && hasMax;
        boolean isDistraction = wp.secondaryLineType == MapSecondaryLineType.DISTRACTED;


        if (isDistraction ||isSpeeding) {

            String snippet = "";
            MapEventType type = MapEventType.SPEEDING;
            int res = 0;
            String timeString = mTimeFormatter.format(wp.ts);
            double unitValue = wp.speedLimitKmh;
            double unitMax = wp.maxSpeedKmh;
            String units = getString(R.string.mapTripkph);
            // Magnitude is the ratio of maximum speed to limit and does not depend on units; for
            // example, 120 against a limit of 100 gives 1.2. addIssue and the top-four selection
            // rank markers by it.
            double magnitude = unitMax / unitValue;
            if (isMilesPreferred()) {
                unitValue *= 0.621371;
                unitMax *= 0.621371;
                units = getString(R.string.mapTripmph);
            }
            if (isSpeeding && isDistraction) {
                res = R.string.mapTripSpeedingAndDistractionTitle;
            } else if (isDistraction) {
                type = MapEventType.PHONE_MOVED;
                res = R.string.mapTripLegendPhoneMotion;
            } else {
                res = R.string.mapTripSpeedingTitle;
            }

            if (isSpeeding) {
                snippet = String.format(Locale.getDefault(), getString(R.string.mapTripSpeedingSnippet), timeString, (int) Math.round(unitValue), (int) Math.round(unitMax));
            } else if (unitMax >= 0) {
                snippet = String.format(getString(R.string.mapTripEventDefault), timeString, unitMax, units);
            } else {
                snippet = String.format(getString(R.string.mapTripEventDefaultNoSpeed), timeString);
            }

            // The marker is placed at the great-circle midpoint of the segment to the next
            // waypoint, so its tap target lies on the drawn line.
            LatLng midpoint = midPoint(wp.lat, wp.lon, next.lat, next.lon);
            MarkerOptions o = new MarkerOptions()
                    .position(midpoint)
                    .title(getString(res))
                    .snippet(snippet)
                    .icon(getTransparentIcon());
            result.add(o);

            DisplayIssue issue = new DisplayIssue(type, wp.ts.getTime(), o, magnitude);
            // Every qualifying marker is kept here so a tap on it can be matched even when
            // addIssue merges it away or it is not promoted.
            allSpeedingDistractionMarkers.add(issue);
            addIssue(issue, isDistraction ? distractionIssues : speedingIssues, midpoint);

        } else {
            CLog.v(TAG, "No speeding or distraction info in waypoint=" + wp);
        }
    }

    private void addIssue(DisplayIssue issue, List<DisplayIssue> list, LatLng midpoint) {
        DisplayIssue last = null;
        // The new issue is compared only with the last kept issue of the same kind.
        if (list.size() > 0) {
            last = list.get(list.size() - 1);
        }

        if (last == null) {
            list.add(issue);
        } else if (midpoint.distanceTo(last.marker.getPosition()) > 500) { //meters
            list.add(issue);
        } else if (last.magnitude < issue.magnitude) {
            last.set(issue.marker, issue.magnitude);
        }
    }

    public static int round(double d, int resolution) {
        // Rounds to the nearest multiple of resolution; for example, round(1234, 100) computes
        // Math.round(12.34) = 12, then 12 × 100 = 1200.
        return (int) (Math.round(d / resolution) * resolution);
    }

    /**
     * Get midpoint between two given lat/lon pairs
     */
    public static LatLng midPoint(double srcLat, double srcLon, double dstLat, double dstLon) {
        // Spherical midpoint: Bx and By are the destination's position in a frame aligned with the
        // source meridian, and the result comes back as degrees. For example, (0, 0) to (0, 90)
        // gives Bx = 0, By = 1, lat3 = atan2(0, √2) = 0 and lon3 = atan2(1, 1) = 45°.
        double dLon = Math.toRadians(dstLon - srcLon);

        srcLat = Math.toRadians(srcLat);
        dstLat = Math.toRadians(dstLat);

        srcLon = Math.toRadians(srcLon);

        double Bx = Math.cos(dstLat) * Math.cos(dLon);
        double By = Math.cos(dstLat) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(srcLat) + Math.sin(dstLat),
                Math.sqrt((Math.cos(srcLat) + Bx) * (Math.cos(srcLat) + Bx) + By * By));
        double lon3 = srcLon + Math.atan2(By, Math.cos(srcLat) + Bx);

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    /**
     * Return transparent icon
     */
    Icon mTransparentIcon;
    Icon getTransparentIcon() {
        // Created lazily on first use and then shared by every transparent marker in the activity.
        if (mTransparentIcon == null) {
            mTransparentIcon = mIconFactory.fromResource(R.drawable.transparent_square);
        }

        return mTransparentIcon;
    }

    /**
     * Eases the camera to the given bounds
     */
    boolean mPositionedCamera;
    void setVisibleCoordinateBounds(final LatLngBounds latLngBounds, final boolean userInitiated) {
        // The bounds are fitted with extra top padding of 1.4 × the summary container height and
        // bottom padding of 1.1 × the footer height, so the route is not hidden under those
        // overlays. The heights are read when the map callback runs, not when this method is
        // called.
        mPositionedCamera = true;
        CLog.v(TAG, "setVisibleCoordinateBounds " + latLngBounds);

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,
                        CAMERA_ZOOM_PADDING,
                        (int) (mMapTripSummaryContainer.getHeight() * 1.4),
                        CAMERA_ZOOM_PADDING,
                        (int) (mFooterAnimated.getHeight() * 1.1)),
                        userInitiated ? CAMERA_SCROLL_QUICK : CAMERA_SCROLL_SLOW);
            }
        });
    }

    // update values of breakdown
    void updateScoreBreakdown() {
        //hide scoring breakdown for unscored trips
        if(mIsScored) {
            // Both branches end in moveFloatingButton, which sets the footer visibility again and
            // re-anchors the classification button to match mIsScored.
            mFooterAnimated.setVisibility(View.VISIBLE);
            moveFloatingButton();
        } else {
            mFooterAnimated.setVisibility(View.GONE);
            // Unscored trips have no footer, and the map's own touch listener is removed.
            mMapView.setOnTouchListener(null);
            moveFloatingButton();
        }
    }

    void startInteractiveMode() {
        // Repeated taps on the overlay do nothing once interactive mode is on.
        if (mIsInteractiveMode) {
            return;
        }
        CLog.v(TAG, "startInteractiveMode");

        mIsInteractiveMode = true;
        // In interactive mode the home icon becomes a close icon, and onBackPressed leaves the
        // mode instead of the screen.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        // The summary overlays, the classification button and the tap-catching transparent layer
        // are hidden, so touches now reach the map, and the event info pane is shown
        // half-transparent on top.
        mFooterAnimated.setVisibility(View.GONE);
        mTransparentLayer.setVisibility(View.GONE);
        mMapTripSummaryContainer.setVisibility(View.GONE);
        mTripClassificationButton.setVisibility(View.GONE);

        mDriveEventInfoContainer.setVisibility(View.VISIBLE);
        mDriveEventInfoContainer.setAlpha(0.8f);
        mDriveEventInfoContainer.bringToFront();

        // Tapping the event info pane leaves interactive mode; stopInteractiveMode removes this
        // listener again.
        mDriveEventInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopInteractiveMode();
            }
        });

        // The event arrows are raised above the info pane so they stay tappable.
        mNextMarkerLeft.bringToFront();
        mNextMarkerRight.bringToFront();
    }

    void stopInteractiveMode() {
        // No-op when not in interactive mode, so onPause and the share path can call it
        // unconditionally.
        if (!mIsInteractiveMode) {
            return;
        }
        CLog.v(TAG, "stopInteractiveMode");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        mIsInteractiveMode = false;
        mFooterAnimated.setVisibility(View.VISIBLE);
        mTransparentLayer.setVisibility(View.VISIBLE);
        mMapTripSummaryContainer.setVisibility(View.VISIBLE);
        mTripClassificationButton.setVisibility(View.VISIBLE);

        // The summary view is restored, the pane's close listener is removed, and the recentre
        // button is hidden.
        mDriveEventInfoLayout.setOnClickListener(null);
        mDriveEventInfoContainer.setVisibility(View.GONE);

        mCenterMapButton.setVisibility(View.GONE);

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // Clears selection, drops any pending zoomToIssue camera listener, and turns
                // gestures off (also cancelling a delayed enable), returning the map to its static
                // summary state.
                mapboxMap.deselectMarkers();
                mapboxMap.setOnCameraChangeListener(null);
                disableGestures(mapboxMap);
            }
        });

        updateScoreBreakdown();
    }

    /**
     * Kept as a single instance so removeCallbacks can cancel a pending enable posted earlier.
     */
    Runnable mEnableGestures = new Runnable() {
        @Override
        public void run() {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapboxMap mapboxMap) {
                    CLog.d(TAG, "enabling gestures");
                    mapboxMap.getUiSettings().setAllGesturesEnabled(true);
                }
            });
        }
    };

    private void enableGestures(MapboxMap mapboxMap, long delay) {
        // Any earlier pending enable is dropped first, so only the most recent request's delay
        // counts.
        mHandler.removeCallbacks(mEnableGestures);
        mHandler.postDelayed(mEnableGestures, delay);
    }

    private void disableGestures(MapboxMap mapboxMap) {
        // Cancelling the pending enable first stops a delayed enable from re-enabling gestures
        // right after they were turned off.
        mHandler.removeCallbacks(mEnableGestures);
        mapboxMap.getUiSettings().setAllGesturesEnabled(false);
    }

    public int dpToPixel(int dp) {
        // Converts density-independent pixels to pixels for this display; for example, 32 dp on a
        // density of 2.0 gives 64 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void moveFloatingButton() {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mTripClassificationButton.getLayoutParams();

        // Unscored trips anchor the button to the bottom-end corner of the map layout with 32 dp
        // margins. Scored trips anchor it to the top-right of the footer with only a 20 dp right
        // margin, so it sits on the footer's top edge.
        if (!mIsScored) {
            mFooterAnimated.setVisibility(View.GONE);
            layoutParams.setAnchorId(R.id.mapTripLayout);
            layoutParams.anchorGravity = Gravity.END | Gravity.BOTTOM;
            layoutParams.setMargins(0, 0, dpToPixel(32), dpToPixel(32)); // small margin
        } else {
            mFooterAnimated.setVisibility(View.VISIBLE);
            layoutParams.setAnchorId(R.id.mapFooterAnimated);
            layoutParams.anchorGravity = Gravity.RIGHT | Gravity.TOP;
            layoutParams.setMargins(0, 0, dpToPixel(20), 0); //no bottom margin
        }

        // Layout params must be set back for the new anchor to take effect.
        mTripClassificationButton.setLayoutParams(layoutParams);
    }

    ProcessedTripSummary showTrip(boolean feedTripSummary) {
        // Captured in a final local so the listeners and the task created below keep this trip
        // even if mProcessedTripSummary changes later.
        final ProcessedTripSummary processedTripSummary = mProcessedTripSummary;

        setActionBarTitle(mTripAdapter.formatDateTime(processedTripSummary.start.ts, false));

        // One of three rating bars is shown, chosen by the trip's star rating against
        // DwApp.RATING_LOW and DwApp.RATING_MEDIUM; a rating equal to a threshold falls into the
        // lower band.
        if (processedTripSummary.starRating <= DwApp.RATING_LOW) {
            mRatingBarLow.setVisibility(View.VISIBLE);
            mRatingBarLow.setRating(processedTripSummary.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);
        } else if (processedTripSummary.starRating <= DwApp.RATING_MEDIUM) {
            mRatingBarMedium.setVisibility(View.VISIBLE);
            mRatingBarMedium.setRating(processedTripSummary.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarLow.setVisibility(View.GONE);
        } else {
            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating(processedTripSummary.starRating);
            mRatingBarLow.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);
        }

        // The button icon reflects the trip's effective transport label; tapping it opens the
        // transport mode dialog for this trip's header row.
        mTripClassificationButton.setImageResource(mTripAdapter.getImageResId(mModel.getTripManager().getEffectiveLabel(processedTripSummary)));
        mTripAdapter.fillView(processedTripSummary, mTripSummary, null, true, false);
        mTripClassificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Change-Mode-Transport", 0);
                mTripAdapter.showTransportationDialogSingle(new TripAdapter.EditRow(processedTripSummary, mTripSummary, mMainLayout), true);
            }
        });
        new ScoreBreakdownAdapter(this, processedTripSummary).fillViews(findViewById(R.id.mapScoreBreakdown));

        // Only a COMPLETE trip whose effective label is DRIVER counts as scored; this controls the
        // footer, button placement, gesture locking and the share overlays.
        mIsScored = mModel.getTripManager().getEffectiveLabel(processedTripSummary) == UserTransportationMode.DRIVER && processedTripSummary.tripState == TripState.COMPLETE;
        updateScoreBreakdown();

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // The load starts only once the map is ready, and any previous load is cancelled
                // first so it cannot draw over this trip.
                if (loadMapTask != null) {
                    loadMapTask.cancel(true);
                }

                Log.v(TAG, "showTrip");
                loadMapTask = new LoadMapTask(processedTripSummary);
                loadMapTask.execute();
            }
        });

        // Callers that pass false get null back.
        return feedTripSummary ? processedTripSummary : null;
    }

    private int getMapboxUrl() {
        // Maps the locale's ISO 639-2 three-letter language code to a localised map style
        // resource, accepting both bibliographic and terminology codes (fre/fra, ger/deu,
        // chi/zho); any other language uses the generic locale style.
        String iso3 = Locale.getDefault().getISO3Language();
        CLog.v(TAG, "iso3=" + iso3);

        int urlId;
        switch (iso3) {
            case "eng":
                urlId = R.string.mapbox_url_en;
                break;
            case "spa":
                urlId = R.string.mapbox_url_es;
                break;
            case "fra":
            case "fre":
                urlId = R.string.mapbox_url_fr;
                break;
            case "deu":
            case "gem":
            case "ger":
            case "gsw":
            case "nds":
                urlId = R.string.mapbox_url_de;
                break;
            case "chi":
            case "zhx":
            case "zho":
                urlId = R.string.mapbox_url_zh;
                break;
            default:
                urlId = R.string.mapbox_url_locale;
                break;
        }


        return urlId;
    }

    @Override
    public void onResume() {
        super.onResume();

        mMapView.onResume();

        // Requests a fresh trip list; the result arrives asynchronously through
        // Subscriber.onTripListChanged, which also recomputes mTripListPosition.
        getModel().getTripManager().loadTripList();

        // Must be set before showTrip, because LoadMapTask's callbacks do nothing while
        // mIsForeground is false.
        mIsForeground = true;

        mMapTripSummaryContainer.bringToFront();
        // Old markers are cleared before the trip is reloaded so returning to the screen does not
        // stack duplicates.
        removeAllAnnotations();
        showTrip(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mMapView.onStart();
        // The flag keeps register and unregister strictly paired, so the subscriber is never
        // registered twice.
        if (!mIsLocalBusRegistered) {
            BusProvider.getInstance().register(mSubscriber);
            mIsLocalBusRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mMapView.onStop();
        if (mIsLocalBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsLocalBusRegistered = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mMapView.onPause();

        mIsForeground = false;
        // Leaving interactive mode on pause means the screen always resumes in its summary view.
        stopInteractiveMode();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mMapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first closes interactive mode and only leaves the screen when it is already closed.
        if (mIsInteractiveMode) {
            sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Close-Interactive", 0);
            stopInteractiveMode();
        } else {
            sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Back-Trips-Menu", 0);
            super.onBackPressed();
        }
    }

    public void onEditClick() {
        final ProcessedTripSummary processedTripSummary = mProcessedTripSummary;
        // No dialog without a current trip.
        if (processedTripSummary == null) {
            return;
        }
        Resources res = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(TripDetailActivity.this);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_trip_edit, null));

        //stylized custom title
        TextView title = new TextView(this);
        title.setText(R.string.dialog_trip_edit_title);
        title.setPadding(20, 20, 20, 20);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(res.getColor(R.color.dialog_trip_edit_title_background));
        title.setTextSize(20);
        builder.setCustomTitle(title);

        builder.setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        // The dialog's views and buttons exist only after it is shown, so lookups and listeners
        // are wired in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final EditText businessNoteText = (EditText) dialog.findViewById(R.id.tripBusinessNoteEditText);
                final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.tripBusinessRadioGroup);
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The note field starts disabled and is enabled once a business/personal
                        // choice is made, including the programmatic toggle below.
                        businessNoteText.setEnabled(true);
                    }
                });

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the positive button's listener bypasses AlertDialog's automatic
                // dismissal, so the dialog is dismissed explicitly after the choice is saved and
                // the header refreshed.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String businessNote = businessNoteText.getText().toString();
                        // Only the business radio counts as true; with no choice made the checked
                        // id is -1, so the trip is saved as personal together with the note.
                        mModel.getTripManager().setBusinessPrivateMode(processedTripSummary.driveId, group.getCheckedRadioButtonId() == R.id.tripBusinessRadioBusiness, businessNote);
                        mTripAdapter.fillView(processedTripSummary, mTripSummary, null, true, false);
                        dialog.dismiss();
                    }
                });

                businessNoteText.setEnabled(false);
                // A stored label preselects its radio button and fills the saved note; a label
                // with no business value leaves both radios unchecked and the note disabled.
                TripLabel label = mModel.getTripManager().getDriveLabel(processedTripSummary.driveId);
                if (label != null) {
                    if (label.business != null) {
                        if (label.business) {
                            RadioButton b = (RadioButton) dialog.findViewById(R.id.tripBusinessRadioBusiness);
                            b.toggle();
                        } else {
                            RadioButton b = (RadioButton) dialog.findViewById(R.id.tripBusinessRadioPersonal);
                            b.toggle();
                        }
                    }

                    if (label.businessNote != null) {
                        businessNoteText.setText(label.businessNote);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Get MapEventType from the last shown issue and show feedback dialog
     */
    private void showFeedbackDialog() {
        // Needs a shown issue, and uses currentMarker, which the info window adapter sets; the
        // feedback link that calls this appears only inside that info window.
        if (mLastIssueShown == null) {
            return;
        }

        // Only requests a profile load; the result arrives through Subscriber.onProfileLoaded.
        mModel.getAccountManager().loadProfile();

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(TripDetailActivity.this);

        builder.setTitle(currentMarker.getTitle());
        String id = null;

        // Each event type maps to a marketing key for its explanation; any other type leaves the
        // id null.
        switch (mLastIssueShown.eventType) {
            case HARD_ACCEL:
                id = "FEEDBACK_ACCEL";
                break;
            case HARD_BRAKE:
                id = "FEEDBACK_BRAKE";
                break;
            case HARD_TURN:
                id = "FEEDBACK_TURN";
                break;
            case SPEEDING:
                id = "FEEDBACK_SPEEDING";
                break;
            case PHONE_MOVED:
                id = "FEEDBACK_DISTRACTION";
                break;
            default:
                break;
        }
        MarketingMaterial mm = mModel.getMarketing().resolve(id);
        // Without marketing text for this event type nothing is shown, only an error log.
        if (mm == null) {
            CLog.e(TAG, "Missing description for event type " + mLastIssueShown.eventType);
            return;
        }

        // The marketing HTML is reduced to plain text, and the marker's snippet, when present, is
        // put in front of it with a blank line between.
        String feedback = Html.fromHtml(mm.html).toString().trim();
        String snippet = currentMarker.getSnippet();
        if (snippet != null && !snippet.isEmpty()) {
            snippet += "\n\n";
            feedback = snippet + feedback;
        }

        builder.setMessage(feedback);

        builder.setPositiveButton(R.string.mapFeedbackDone, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // just dismisses dialog; default behavior
            }
        });

        // The support button appears only when the resource flag allows it, and it opens the
        // detailed feedback dialog for the same event type.
        if (getResources().getBoolean(R.bool.canContactSupportForMapEvent)) {
            builder.setNeutralButton(R.string.mapFeedbackSupport, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TripDetailFeedbackDialog.newInstance(mLastIssueShown.eventType, TripDetailActivity.this)
                            .show(getSupportFragmentManager(), "TripDetailFeedbackDialog");
                }
            });
        }
        builder.create().show();
    }

    /**
     * Collects map feedback data and sends it
     */
    public void collectAndSendFeedbackData(final String feedback, final String expectedSpeedLimit) {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // The currently selected marker is preferred, but the feedback link deselects
                // markers before the dialog opens, so this usually falls back to mapFeedbackMarker
                // stored at that moment.
                MapFeedbackMarker mfm = null;
                List<Marker> sm = mapboxMap.getSelectedMarkers();
                if (sm != null && sm.size() > 0) {
                    Marker m = sm.get(0);
                    mfm = new MapFeedbackMarker(m.getPosition().getLatitude(), m.getPosition().getLongitude(),
                            m.getTitle(), m.getSnippet());
                    m.getTitle();
                }

                if (mfm == null)
                    mfm = mapFeedbackMarker;

                // The request also carries the current camera target and zoom.
                CameraPosition cp = mapboxMap.getCameraPosition();
                MapFeedbackCamera mfc = new MapFeedbackCamera(cp.target.getLatitude(), cp.target.getLongitude(), cp.zoom);
                // An empty speed field sends 0. Otherwise the text must parse as a number, and a
                // value typed in mph is converted to km/h; for example, 30 becomes 48.28.
                double kph = 0;
                if (!expectedSpeedLimit.isEmpty())
                    kph = Double.parseDouble(expectedSpeedLimit);

                double kph0 = kph;
                if (isMilesPreferred())
                    kph = kph0 * MPH_KPH_CONSTANT;  //constant for mph to kph

                // The request also records whether miles were preferred, next to the already
                // converted km/h value.
                MapFeedbackRequest req = new MapFeedbackRequest(mProcessedTripSummary.driveId,
                        mLastIssueShown.eventType, kph, isMilesPreferred(), feedback, mfc, mfm);

                mModel.getSupportManager().mapFeedbackRequest(req, null);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem shareItem = menu.findItem(R.id.menu_share);
        // Share appears only when the marketing title text exists and sharing is enabled, and it
        // takes that text as its label.
        if (shareItem != null) {
            MarketingMaterial mm = mModel.getMarketing().resolve("SHARE_TITLE_MAP");
            if (mm != null && mm.text != null && isShareEnabled()) {
                shareItem.setVisible(true);
                shareItem.setTitle(mm.text);
            } else {
                shareItem.setVisible(false);
            }
        }

        MenuItem editItem = menu.findItem(R.id.menu_bulk_edit);
        if (editItem != null) {
            // Bulk edit is hidden when business/private labelling is turned off in resources.
            if (!getResources().getBoolean(R.bool.enableBusinessPrivateLabels)) {
                editItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(menu, getMenuInflater());
    }

    public boolean onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menus are inflated into the same menu, so share and edit appear together and are
        // filtered in onPrepareOptionsMenu.
        super.onCreateOptionsMenu(menu);
        inflater.inflate(R.menu.menu_share, menu);
        inflater.inflate(R.menu.menu_context_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_share) {
            buttonPressAnalytics(getString(R.string.analytics_action_trip_share));
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapboxMap mapboxMap) {
                    // The map can only be captured asynchronously; all composition happens in the
                    // snapshot callback.
                    mapboxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {
                            View view = findViewById(R.id.toolbar);
                            Bitmap toolbarScreenshot = takeViewScreenshot(view);

                            // The composite is the toolbar above the map snapshot, with the
                            // snapshot's width. For example, a 168 px toolbar and a 1080×1500
                            // snapshot give a 1080×1668 bitmap, and a 300 px footer is drawn at y
                            // = 168 + 1500 − 300 = 1368.
                            Bitmap compositeBitmap = Bitmap.createBitmap(snapshot.getWidth(), toolbarScreenshot.getHeight() + snapshot.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(compositeBitmap);
                            canvas.drawBitmap(toolbarScreenshot, 0, 0, null);
                            canvas.drawBitmap(snapshot, 0, toolbarScreenshot.getHeight(), null);

                            //Add the overlays to the resulting bitmap, based on whether interactive mode
                            //is active and whether the trip is scored
                            if (mIsInteractiveMode) {
                                if (mIsScored) {
                                    View infoPane = findViewById(R.id.driveEventInfoContainer);
                                    Bitmap screenshot = takeViewScreenshot(infoPane);
                                    canvas.drawBitmap(screenshot, 0, toolbarScreenshot.getHeight() + snapshot.getHeight() - screenshot.getHeight(), null);
                                }
                            } else {
                                View tripSum = findViewById(R.id.mapTripSummaryContainer);
                                Bitmap screenshot = takeViewScreenshot(tripSum);
                                canvas.drawBitmap(screenshot, 0, toolbarScreenshot.getHeight(), null);
                                if (mIsScored) {
                                    View footer = findViewById(R.id.mapFooterAnimated);
                                    screenshot = takeViewScreenshot(footer);
                                    canvas.drawBitmap(screenshot, 0, toolbarScreenshot.getHeight() + snapshot.getHeight() - screenshot.getHeight(), null);
                                }
                            }

                            // Interactive mode is left only after the overlays were captured, so
                            // the image matches what was on screen.
                            stopInteractiveMode();

                            MarketingMaterial mm1 = mModel.getMarketing().resolve("SHARE_TITLE_MAP");
                            MarketingMaterial mm2 = mModel.getMarketing().resolve("SHARE_URL");
                            MarketingMaterial mm3 = mModel.getMarketing().resolve("SHARE_TEXT_MAP");
                            // Missing marketing entries are passed as empty strings rather than
                            // null.
                            share(mm1 == null ? "" : mm1.text, mm2 == null ? "" : mm2.text, mm3 == null ? "" : mm3.text, compositeBitmap);
                        }
                    });
                }
            });
        } else if (itemId == R.id.menu_bulk_edit) {
            onEditClick();
        }

        // The superclass result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns a cached bitmap twice the height of the icon in res, with the icon drawn in its top half
     */
    Map<Integer,Bitmap> mIconCache = new HashMap<>();
    /**
     * Decoded once per resource id and kept for the activity's lifetime; for example, a 48×48
     * drawable becomes a 48×96 bitmap whose lower half is transparent.
     */
    public Bitmap getCenteredIcon(int resourceId) {
        if (!mIconCache.containsKey(resourceId)) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceId);
            Bitmap bigger = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight() * 2, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bigger);
            canvas.drawBitmap(bmp, 0, 0, null);

            mIconCache.put(resourceId, bigger);
        }

        return mIconCache.get(resourceId);
    }

    /**
     * Logs the text under the given tag before showing it, so toasts also appear in the log.
     */
    protected void toast(String tag, int resId, int duration) {
        toast(tag, getString(resId), duration);
    }

    protected void toast(String tag, String text, int duration) {
        CLog.i(tag, "toast: " + text);
        Toast.makeText(this, text, duration).show();
    }

    public void buttonPressAnalytics(String action) {
        // These overloads default the category to the screen's analytics title and the value to 0,
        // and always use the button-press label.
        buttonPressAnalytics(mAnalyticsTitle, action, 0);
    }

    protected void buttonPressAnalytics(String action, int value) {
        buttonPressAnalytics(mAnalyticsTitle, action, value);
    }

    public void buttonPressAnalytics(String category, String action, int value) {
        sendAnalyticsResolved(category, action, getString(R.string.analytics_actionlabel_button_press), value);
    }

    /**
     * Wrapper for list of line segments
     */
    private class MultiLineSegment {
        /**
         * Index of the last point passed to add, so the next add can tell whether it continues the
         * current line; -1 makes the first add start a line.
         */
        int index = -1;
        /**
         * Current line receiving points; null until the first add.
         */
        List<Position> line = null; //current line segment
        /**
         * All lines in this segment, including those added whole through addLine.
         */
        List<List<Position>> lines = new ArrayList<>();
        /**
         * Built only by crunch; addLine on the map reads it, so crunch must run after all points
         * are added and before drawing.
         */
        FeatureCollection featureCollection;

        /**
         * Add a point; starts a new segment unless it directly follows the previous index
         */
        void add(int currentIndex, Position coordinate) {
            // A new line starts on the first point or when the index is not exactly one past the
            // previous one; for example, adds at 3, 4, 5, then 9 give lines [3, 4, 5] and [9].
            if (line == null || currentIndex != index + 1) {
                line = new ArrayList<>();
                lines.add(line);
            }

            line.add(coordinate);
            index = currentIndex;
        }

        /**
         * Populate list with line segment
         */
        void addLine(List<Position> line) {
            // Appends a whole line without touching index or line.
            lines.add(line);
        }

        void crunch() {
            // Every line becomes part of one MultiLineString feature, so each category is a single
            // feature in its source.
            featureCollection = FeatureCollection.fromFeatures(new Feature[]{
                    Feature.fromGeometry(MultiLineString.fromCoordinates(lines))
            });
        }
    }

    /**
     * A flagged spot the user can step to. The magnitude is 1 for scored events and the
     * speed-to-limit ratio for waypoint-derived markers, and the marker and magnitude may be
     * replaced by a stronger nearby one in addIssue.
     */
    class DisplayIssue implements Comparable<DisplayIssue> {
        MarkerOptions marker;
        final MapEventType eventType;
        final long ts;
        double magnitude = 1;

        public DisplayIssue(MapEventType eventType, long ts, MarkerOptions marker, double magnitude) {
            this.eventType = eventType;
            this.ts = ts;
            this.marker = marker;
            this.magnitude = magnitude;
        }

        /**
         * Orders by descending magnitude
         */
        public int compareTo(DisplayIssue b) {
            // Larger magnitudes sort first, so Collections.sort puts the strongest issues at the
            // front and the top four selection picks them.
            if (magnitude > b.magnitude) {
                return -1;
            } else if (magnitude == b.magnitude) {
                return 0;
            } else {
                return 1;
            }
        }

        public boolean equals(Object o) {
            // Two issues are equal when they share the marker options and event type.
            // List.contains and indexOf rely on this in showIssue and the marker click handler,
            // and the cast assumes the argument is a DisplayIssue.
            DisplayIssue diss = (DisplayIssue) o;
            return (marker.equals(diss.marker) && eventType == diss.eventType);
        }

        /**
         * Only marker and magnitude change; the timestamp and type stay those of the first issue
         * merged.
         */
        public void set(MarkerOptions m, double magnitude) {
            this.marker = m;
            this.magnitude = magnitude;
        }
    }

    /**
     * Receives Otto bus events while registered between onStart and onStop.
     */
    private class Subscriber {
        @Subscribe
        public void onTripListChanged(TripList tripList1) {
            Log.v(TAG, "onTripListChanged mapActivity");
            // When the shown trip is not in the new list, indexOf gives -1: the right arrow then
            // scans from the first trip and the left arrow finds nothing.
            tripList = tripList1;
            if (tripList != null && tripList.trips.size() > 0)
                mTripListPosition = tripList.trips.indexOf(mProcessedTripSummary);
        }

        @Subscribe
        public void onProfileLoaded(Profile profile) {
            // Only cached or successfully loaded profiles replace mProfile; failed loads keep the
            // previous one.
            if (profile.isCached() || profile.isSuccess) {
                mProfile = profile;
            }
        }

        @Subscribe
        public void onTransportModeChanged(UserTransportationMode mode) {
            // Unlike showTrip, this test looks only at the new mode, then refreshes the footer,
            // button placement and icon and logs the change with the mode name.
            mIsScored = (mode == UserTransportationMode.DRIVER);
            updateScoreBreakdown();
            mTripClassificationButton.setImageResource(mTripAdapter.getImageResId(mode));
            buttonPressAnalytics(getString(R.string.analytics_action_trip_modechanged) + mode.toString());
        }
    }

    /**
     * Task for loading MapTrip
     */
    private class LoadMapTask extends AsyncTask<Void, MapTrip, MapTrip> {
        /**
         * Each task owns its own markers, lines and issue lists built for one trip; doInBackground
         * fills them, onProgressUpdate sets latLngBounds, and onPostExecute draws everything and
         * wires the map listeners.
         */
        final ProcessedTripSummary trip;
        List<MarkerOptions> markers;
        MultiLineSegment[] lines;
        List<DisplayIssue> issues;
        HashSet<DisplayIssue> allSpeedingDistractionMarkers;
        LatLngBounds latLngBounds;
        /**
         * Position in issues of the event shown in interactive mode; it wraps around in
         * showNextIssue/showPrevIssue and keeps its value when interactive mode is re-entered.
         */
        int mDisplayIssueIndex;

        public LoadMapTask(ProcessedTripSummary processedTripSummary) {
            this.trip = processedTripSummary;
            this.markers = new ArrayList<>();
            this.issues = new ArrayList<>();
            // One MultiLineSegment per index 0..3; layer 4 reuses the distraction segment's data.
            this.lines = new MultiLineSegment[LINE_SEGMENT_TYPES];
            for(int i = 0; i < LINE_SEGMENT_TYPES; i += 1) {
                this.lines[i] = new MultiLineSegment();
            }
            this.allSpeedingDistractionMarkers = new HashSet<>();
            this.mDisplayIssueIndex =  0;
        }

        @Override
        protected void onPostExecute(final MapTrip mapTrip) {
            Log.v(TAG, "onPostExecute displaying, mIsForeground=" + mIsForeground);
            // A task finishing while the activity is paused draws nothing.
            if (!mIsForeground) {
                return;
            }

            // displays route
            if (mapTrip == null) {
                CLog.v(TAG, "onPostExecute: mapTrip is null");
                mTransparentLayer.setOnTouchListener(null);
                mCenterMapButton.setVisibility(View.GONE);
                toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);

                return;
            }

            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final MapboxMap mapboxMap)
                {
                    mTransparentLayer.bringToFront();
                    // The transparent overlay catches the first tap on the static map and switches
                    // to interactive mode.
                    mTransparentLayer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Map-Static", 0);
                            if (!mIsInteractiveMode) {
                                // Allow time to stabilize zoom before enabling touch
                                enableGestures(mapboxMap, 500);

                                startInteractiveMode();

                                //set event text for the trip state
                                switch (trip.tripState) {
                                    case RECORDING:
                                        mEventName.setText(R.string.mapTripRecording);
                                        break;

                                    case WAITING_FOR_UPLOAD:
                                    case WAITING_FOR_RESULTS:
                                        mEventName.setText(R.string.mapTripNotScored);
                                        break;

                                    case COMPLETE:
                                        mEventName.setText(R.string.mapTripNoEvents);
                                        break;
                                }

                                // Arrows appear only with at least two issues. The category rating
                                // is hidden when isTwScoring is true, and the first (or last
                                // viewed) issue is shown and zoomed to.
                                if (issues.isEmpty()) { //no events
                                    mNextMarkerRight.setVisibility(View.GONE);
                                    mNextMarkerLeft.setVisibility(View.GONE);
                                    mCategoryRatingContainer.setVisibility(View.GONE);
                                    mEventNumber.setVisibility(View.GONE);
                                } else {
                                    if (issues.size() == 1) {
                                        mNextMarkerRight.setVisibility(View.GONE);
                                        mNextMarkerLeft.setVisibility(View.GONE);
                                    } else {
                                        mNextMarkerRight.setVisibility(View.VISIBLE);
                                        mNextMarkerLeft.setVisibility(View.VISIBLE);
                                    }

                                    if (!mModel.getAccountManager().isTwScoring()) {
                                        mCategoryRatingContainer.setVisibility(View.VISIBLE);
                                    } else {
                                        mCategoryRatingContainer.setVisibility(View.GONE);
                                    }

                                    mEventNumber.setVisibility(View.VISIBLE);
                                    showIssue(issues.get(mDisplayIssueIndex), mapboxMap);
                                    zoomToIssue(issues.get(mDisplayIssueIndex), mapboxMap);
                                }
                            }

                            mCenterMapButton.setVisibility(View.VISIBLE);
                            // Returning false lets the touch continue to the views underneath.
                            return false;
                        }
                    });

                    // Add markers to map
                    if (markers.size() > 0) {
                        // Every marker is added, including the transparent ones, so taps on them
                        // reach the click listener.
                        for (MarkerOptions marker : markers)
                            mapboxMap.addMarker(marker);
                    }

                    boolean linesAdded = false;
                    // Only indexes 0..3 are added here; addLine adds layer 4 itself when it
                    // handles the distraction index.
                    for (int i = ROUTE_INDEX; i < LINE_SEGMENT_TYPES; i += 1)
                        if (addLine(i, lines[i], mapboxMap))
                            linesAdded = true;

                    if (linesAdded) {
                        mCenterMapButton.setVisibility(View.GONE);
                        mCenterMapButton.bringToFront();

                        mFooterAnimated.bringToFront();

                        // For scored trips gestures stay off until the overlay is tapped, so the
                        // first view is a static fitted map.
                        if (mIsScored) {
                            disableGestures(mapboxMap);
                        }
                    }


                    mNextMarkerLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPrevIssue(mapboxMap);
                        }
                    });
                    mNextMarkerRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNextIssue(mapboxMap);
                        }
                    });

                    //how to deal with clicks on markers
                    mapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(@NonNull Marker tappedMarker) {
                            CLog.v(TAG, "onShowMarker");
                            boolean foundDisplayIssue = false;
                            // Graded issues are looked up first so the displayed index and "n of
                            // total" number follow the tapped marker; otherwise the
                            // waypoint-derived set is searched, and showIssue hides the number for
                            // those.
                            for (DisplayIssue issue : issues) {
                                Marker issueMarker = getMarker(issue.marker, mapboxMap);
                                if (issueMarker.equals((tappedMarker))) {
                                    mDisplayIssueIndex = issues.indexOf(issue);
                                    showIssue(issue, mapboxMap);
                                    foundDisplayIssue = true;
                                    break;
                                }
                            }

                            if (!foundDisplayIssue) {
                                for(DisplayIssue issue : allSpeedingDistractionMarkers) {
                                    Marker issueMarker = getMarker(issue.marker, mapboxMap);
                                    if (issueMarker.equals(tappedMarker)) {
                                        showIssue(issue, mapboxMap);
                                        break;
                                    }
                                }
                            }

                            //center the zoom on the location
                            mapboxMap.resetNorth();
                            mapboxMap.easeCamera(CameraUpdateFactory.newLatLng(tappedMarker.getPosition()), CAMERA_SCROLL_QUICK);
                            mCenterMapButton.setVisibility(View.VISIBLE);

                            return false;
                        }
                    });

                    mapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(@NonNull LatLng point) {
                            sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Map-Interactive", 0);
                        }
                    });

                    // Set up the info windows; the feedback button is shown only when map feedback
                    // is enabled and the marker is not the trip start or end.
                    mapboxMap.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter() {
                        @Nullable
                        @Override
                        public View getInfoWindow(@NonNull final Marker marker) {
                            // Records the marker whose info window is open; showFeedbackDialog
                            // reads its title and snippet.
                            currentMarker = marker;

                            final View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_marker_info_window, null);
                            String markerTitle = marker.getTitle();
                            String markerSnippet = marker.getSnippet();

                            TextView titleTextView = (TextView) v.findViewById(R.id.infowindow_title);
                            titleTextView.setText(markerTitle);

                            TextView descriptionTextView = (TextView) v.findViewById(R.id.infowindow_description);
                            // An empty or missing snippet hides the description line instead of
                            // showing a blank one.
                            if (markerSnippet == null || marker.getSnippet().isEmpty()) {
                                descriptionTextView.setVisibility(View.GONE);
                            } else {
                                descriptionTextView.setText(marker.getSnippet());
                            }

                            final TextView feedbackTextView = (TextView) v.findViewById(R.id.infowindow_feedback);
                            // Start and end markers are recognised by their title strings, the
                            // same ones set in getStartEndMarker.
                            if (getResources().getBoolean(R.bool.enableMapFeedback)
                                    && !getString(R.string.mapTripStart).equals(marker.getTitle())
                                    && !getString(R.string.mapTripEnd).equals(marker.getTitle())
                                    ) {

                                feedbackTextView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mIsForeground) {
                                            mapboxMap.deselectMarkers();
                                            mapFeedbackMarker = new MapFeedbackMarker(marker.getPosition().getLatitude(),
                                                    marker.getPosition().getLongitude(),
                                                    marker.getTitle(), marker.getSnippet());
                                            showFeedbackDialog();
                                        } else {
                                            CLog.e(TAG, "Cannot launch MapFeedbackFragment when not in foreground");
                                        }
                                    }
                                });

                                // The link is hidden when the window is built while the activity
                                // is paused, and the click itself checks mIsForeground again.
                                feedbackTextView.setVisibility(mIsForeground ? View.VISIBLE : View.GONE);
                            } else {
                                feedbackTextView.setVisibility(View.GONE);
                            }

                            return v;
                        }
                    });

                    mCenterMapButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Map-Realign", 0);
                            // The recentre button fits the route bounds again with the quick
                            // animation; returning true consumes the touch.
                            setVisibleCoordinateBounds(latLngBounds, true);
                            return true;
                        }
                    });

                    // The first fit is immediate, without animation, using the same padding rules
                    // as setVisibleCoordinateBounds; latLngBounds was set earlier by
                    // onProgressUpdate.
                    mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, CAMERA_ZOOM_PADDING,
                            (int) (mMapTripSummaryContainer.getHeight() * 1.4), CAMERA_ZOOM_PADDING,
                            (int) (mFooterAnimated.getHeight() * 1.1)));

                    Log.v(TAG, "onPostExecute onMapReady finished");
                }
            });
        }

        public void showNextIssue(MapboxMap mapboxMap) {
            // Wraps around: with three issues, next from index 2 goes to 0 and previous from 0
            // goes to 2. Both need a non-empty list, which holds because the arrows are hidden
            // when there are fewer than two issues.
            this.mDisplayIssueIndex += 1;
            if (mDisplayIssueIndex >= issues.size()) {
                mDisplayIssueIndex = 0;
            }

            showIssue(issues.get(mDisplayIssueIndex), mapboxMap);
            zoomToIssue(issues.get(mDisplayIssueIndex), mapboxMap);
        }

        public void showPrevIssue(MapboxMap mapboxMap) {
            mDisplayIssueIndex -= 1;
            if(mDisplayIssueIndex < 0) {
                mDisplayIssueIndex = issues.size() - 1;
            }

            showIssue(issues.get(mDisplayIssueIndex), mapboxMap);
            zoomToIssue(issues.get(mDisplayIssueIndex), mapboxMap);
        }

        /**
         * Returns the map's Marker matching the title and position of the given options, or null
         */
        public Marker getMarker(MarkerOptions event, MapboxMap mapboxMap ) {
            // Map markers are separate objects from the options they were built from, so they are
            // matched by title and position; if several share both, the first found is returned.
            Marker eventMarker = new Marker(event);
            for(Marker issueMarker: mapboxMap.getMarkers()) {
                if(issueMarker.getTitle().equals(eventMarker.getTitle()) && issueMarker.getPosition().equals(eventMarker.getPosition())) {
                    return issueMarker;
                }
            }
            return null;
        }

        public void showIssue(DisplayIssue marker, MapboxMap mapboxMap) {
            final MarkerOptions m = marker.marker;

            // The "n of total" number is shown only for graded issues in the list, and
            // mLastIssueShown decides which feedback text showFeedbackDialog uses.
            if (issues.contains(marker)) {
                mEventNumber.setVisibility(View.VISIBLE);
                mEventNumber.setText(String.format(getString(R.string.mapTripEventNumber), mDisplayIssueIndex + 1,
                        issues.size()));
            } else { //non-graded issues
                mEventNumber.setVisibility(View.GONE);
            }

            showRating(marker.eventType);
            mEventName.setText(m.getTitle());
            mLastIssueShown = marker;
        }

        public void zoomToIssue(final DisplayIssue marker, final MapboxMap mapboxMap) {
            final MarkerOptions m = marker.marker;
            final LatLng pos = m.getPosition();
            // Positions are compared after truncating to hundredths of a degree, so arrival means
            // the camera target has entered the same 0.01° cell; for example, 47.6062 becomes
            // 4760.
            final int lat = (int)(pos.getLatitude() * 100);
            final int lon = (int)(pos.getLongitude() * 100);

            mapboxMap.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    int curLat = (int)(position.target.getLatitude() * 100);
                    int curLon = (int)(position.target.getLongitude() * 100);

                    // On arrival the listener removes itself and selects the marker, which opens
                    // its info window; if the camera never reaches that cell, the listener stays
                    // until stopInteractiveMode clears it.
                    if (curLat == lat && curLon == lon) {
                        mapboxMap.setOnCameraChangeListener(null);
                        mapboxMap.selectMarker(getMarker(marker.marker, mapboxMap));
                    }
                }
            });
            mapboxMap.easeCamera(CameraUpdateFactory.newLatLng(m.getPosition()), CAMERA_SCROLL_QUICK);
        }

        /**
         * Shows category rating.
         */
        public void showRating(MapEventType eventType) {
            float rawRating = 0;
            // Each event type reads its own category rating from the trip; any other type keeps 0
            // and so shows the low bar.
            switch (eventType) {
                case HARD_ACCEL: rawRating = trip.starRatingAccel; break;
                case HARD_BRAKE: rawRating = trip.starRatingBrake; break;
                case HARD_TURN: rawRating = trip.starRatingTurn; break;
                case SPEEDING: rawRating = trip.starRatingSpeeding; break;
                case PHONE_MOVED: rawRating = trip.starRatingPhoneMotion; break;
            }
            // Same three-band choice as the header rating, with a value equal to a threshold
            // taking the lower band.
            if (rawRating <= DwApp.RATING_LOW) {
                mCategoryRatingLow.setRating(rawRating);
                mCategoryRatingLow.setVisibility(View.VISIBLE);
                mCategoryRating.setVisibility(View.GONE);
                mCategoryRatingMedium.setVisibility(View.GONE);
            } else if (rawRating <= DwApp.RATING_MEDIUM) {
                mCategoryRatingMedium.setRating(rawRating);
                mCategoryRatingMedium.setVisibility(View.VISIBLE);
                mCategoryRating.setVisibility(View.GONE);
                mCategoryRatingLow.setVisibility(View.GONE);
            } else {
                mCategoryRating.setRating(rawRating);
                mCategoryRating.setVisibility(View.VISIBLE);
                mCategoryRatingLow.setVisibility(View.GONE);
                mCategoryRatingMedium.setVisibility(View.GONE);
            }
        }

        @Override
        protected MapTrip doInBackground(Void... params) {

            CLog.i(TAG, "LoadMapTask " + StringUtils.getShortenedString(trip.driveId) + " " + trip.tripState);
            MapTrip mapTrip;
            // Completed trips read scored data; every other state reads pending recorded
            // locations.
            if (trip.tripState == TripState.COMPLETE) {
                mapTrip = mReader.getScoredDrive(trip.driveId);
            } else {
                mapTrip = mReader.getPendingDrive(trip.driveId);
            }

            if (mapTrip != null) {
                // A bounding box with zero height or zero width (a single point, or points on one
                // line of latitude or longitude) is treated as no data.
                if (mapTrip.boundingBox.maxLat == mapTrip.boundingBox.minLat ||
                        mapTrip.boundingBox.maxLon == mapTrip.boundingBox.minLon) {
                    CLog.w(TAG, "LoadMapTask: contains only one point");
                    mapTrip = null;
                }
            }

            // Delivered to onProgressUpdate on the main thread so latLngBounds is set before
            // onPostExecute uses it.
            publishProgress(mapTrip);

            // The cast matches the reader used above. With a null trip, the scored path adds
            // nothing and the unscored path adds only an empty route.
            if (trip.tripState == TripState.COMPLETE) {
                updateMapScored(trip, (MapScoredTrip) mapTrip, markers, lines, issues, allSpeedingDistractionMarkers);
            } else {
                updateMapUnscored(trip, (MapUnscoredTrip) mapTrip, markers, lines);
            }


            // Every segment must be crunched before onPostExecute hands its feature collection to
            // the map.
            for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
                lines[i].crunch();
            }

            return mapTrip;
        }

        @Override
        protected void onProgressUpdate(MapTrip... values) {
            final MapTrip mapTrip = values[0];
            CLog.v(TAG, "onProgressUpdate setting bounds, mIsForeground=" + mIsForeground);
            if (!mIsForeground) {
                return;
            }

            // Bounds come from the trip's bounding box corners and the map is made visible.
            if (mapTrip != null && mapTrip.boundingBox.minLat != mapTrip.boundingBox.maxLat && mapTrip.boundingBox.minLon != mapTrip.boundingBox.maxLon) {
                LatLng northEast = new LatLng(mapTrip.boundingBox.maxLat, mapTrip.boundingBox.maxLon);
                LatLng southWest = new LatLng(mapTrip.boundingBox.minLat, mapTrip.boundingBox.minLon);
                latLngBounds = new LatLngBounds.Builder()
                        .include(northEast)
                        .include(southWest)
                        .build();
                CLog.v(TAG, "setVisibleCoordinateBounds file");
                if (latLngBounds.isEmptySpan()) {
                    CLog.w(TAG, "latLngBounds: empty span");
                }
                mMapView.setVisibility(View.VISIBLE);
            } else {
                CLog.w(TAG, "LoadMapTask not displaying. mapTrip " + (mapTrip == null ? "null" : "not null"));
                // Without a usable trip the bounds fall back to a fixed span along longitude −180,
                // map touches stop, and a no-data toast is shown.
                latLngBounds = new LatLngBounds.Builder()
                        .include(new LatLng(-85.0, -180.0))
                        .include(new LatLng(+85.0, -180.0))
                        .build();

                mMapView.setOnTouchListener(null);
                mMapView.setVisibility(View.VISIBLE);
                mTransparentLayer.setOnTouchListener(null);
                toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Latest list from the bus; onSwipeLeft and onSwipeRight read it.
     */
    TripList tripList;
    /**
     * Index of the shown trip in tripList.trips, updated by the arrows and by onTripListChanged,
     * where it can become -1.
     */
    int mTripListPosition = 0;
    /**
     * Set by showTrip and by transport mode changes; controls the footer, button anchoring,
     * gesture locking and share overlays.
     */
    boolean mIsScored = false;

    /**
     * The same instance must be passed to register and unregister.
     */
    Subscriber mSubscriber = new Subscriber();
    boolean mIsLocalBusRegistered = false;

    ViewGroup mFooterAnimated; //bottom scoring bar
    boolean mIsInteractiveMode = false; //interactive mode

    RelativeLayout mCenterMapButton; //center button
    ImageView mNavigationLeft; //left arrow
    ImageView mNavigationRight; //right arrow
    RelativeLayout mMainLayout; //map layout
    /**
     * Sits above the map while not in interactive mode, so the first tap enters that mode instead
     * of moving the map.
     */
    ViewGroup mTransparentLayer; //overlay catching taps on the static map

    ViewGroup mTripSummary; //Meta data summary list
    View mPoweredBy;
    RatingBar mRatingBar; //top rating
    ViewGroup mMapTripSummaryContainer;

    FloatingActionButton mTripClassificationButton; //vehicle button

    /**
     * The trip on screen; onCreate, the trip arrows and showTrip read or replace it.
     */
    ProcessedTripSummary mProcessedTripSummary;

    ViewGroup mDriveEventInfoContainer; //bottom scoring bar when interactive mode enabled
    ViewGroup mDriveEventInfoLayout; //add OnClick listener
    TextView mEventNumber; //"event No 5 of 7" or text b/w "previous" and "next" links
    TextView mEventDescription;
    TextView mEventName;
    RatingBar mCategoryRating;
    RatingBar mCategoryRatingLow;
    RatingBar mCategoryRatingMedium;
    ViewGroup mCategoryRatingContainer;
    ImageView mNextMarkerLeft; //left arrow
    ImageView mNextMarkerRight; //right arrow
    /**
     * Last issue shown in interactive mode; the feedback dialog and feedback request read its
     * event type.
     */
    DisplayIssue mLastIssueShown;

    IconFactory mIconFactory;

    MapView mMapView;

    DateFormat mTimeFormatter;

    RatingBar mRatingBarLow;
    RatingBar mRatingBarMedium;

    /**
     * Marker whose info window was opened most recently.
     */
    Marker currentMarker;

    /**
     * Marker details captured when the feedback link is tapped; used when no marker is selected at
     * send time.
     */
    MapFeedbackMarker mapFeedbackMarker;

    //for analytics
    String mAnalyticsTitle;

    Toolbar mToolbar;

    TripAdapter mTripAdapter;

}
