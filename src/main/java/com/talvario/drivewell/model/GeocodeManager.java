/*
 * Fills in place names for the start and end points of stored trips by reverse-geocoding their
 * coordinates into the trips table. Each trip end has a status column: values of zero or more mean
 * the lookup is still pending and count incomplete attempts, and -1 means it is done. update reads
 * the pending rows, looks each one up and writes back whatever parts it found. setLocale resets
 * every row to pending when the display language changes, so names are fetched again. Both
 * database writes hold the shared sync object.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.CLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeManager {
    private static final String TAG = "GeocodeManager";
    /**
     * The preference key holding the display-language name last used for geocoding.
     */
    private static final String GEOCODED_LANGUAGE = "com.talvario.drivewell.GEOCODED_LANGUAGE";

    private final Model mModel;
    /**
     * A lock supplied by the caller; this class holds it around both of its writes to trips.
     */
    private final Object mSync;

    GeocodeManager(Model model, Object sync) {
        mModel = model;
        mSync = sync;
    }

    /**
     * A snapshot of one row, so the cursor can be closed before the slow geocoder calls.
     */
    private class Place {
        final String driveId;
        final int status;
        final double lat;
        final double lon;

        Place(String driveId, int status, double lat, double lon) {
            this.driveId = driveId;
            this.status = status;
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public String toString() {
            return "Place{" +
                    "driveId='" + driveId + '\'' +
                    ", status=" + status +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    '}';
        }
    }

    private SQLiteDatabase getDb() {
        return TripManagerDb.getDb(mModel.getContext());
    }

    public void setLocale(Locale locale) {
        if (locale==null) {
            CLog.w(TAG, "No default locale");
            return;
        }
        String language = locale.getDisplayLanguage();
        if (language==null) {
            CLog.w(TAG, "No display language");
            return;
        }
        String lastGeocodedLanguage = Sp.get().getString(GEOCODED_LANGUAGE, null);
        // A missing stored value also counts as a change, so the first call resets every trip.
        if (lastGeocodedLanguage==null || !lastGeocodedLanguage.equals(language)) {
            CLog.i(TAG, "User changed language to "+language);
            Sp.get().edit().putString(GEOCODED_LANGUAGE, language).apply();

            synchronized(mSync) {
                ContentValues values = new ContentValues();

                // Status 0 with cleared names puts every trip end back into update's pending
                // query.
                values.put("start_geo_status", 0);
                values.putNull("start_geo_locality");
                values.putNull("start_geo_admin_area");
                values.putNull("start_geo_country_code");

                values.put("end_geo_status", 0);
                values.putNull("end_geo_locality");
                values.putNull("end_geo_admin_area");
                values.putNull("end_geo_country_code");

                // The null where clause updates all rows.
                getDb().update("trips", values, null, null);
            }
        }
    }

    void update() {
        Geocoder geocoder = null;
        // The same read-then-geocode pass runs first on the start columns, then on the end
        // columns.
        for(String prefix: new String[] { "start", "end" }) {
            List<Place> places = new ArrayList<Place>();
            Cursor cursor = null;
            try {
                // Status >= 0 selects pending rows, so finished rows at -1 are skipped, and so are
                // points with a zero coordinate.
                cursor = getDb().query("trips",
                        new String[]{"drive_id", prefix + "_geo_status", prefix + "_lat", prefix + "_lon" },
                        prefix + "_geo_status>=0 and " + prefix + "_lat!=0 and " + prefix + "_lon!=0", null, null, null, null, null);

                while(cursor.moveToNext()) {
                    String tripId = cursor.getString(0);
                    int statusColumn = cursor.getInt(1);
                    double latColumn = cursor.getDouble(2);
                    double lonColumn = cursor.getDouble(3);
                    Place place = new Place(tripId, statusColumn, latColumn, lonColumn);
                    places.add(place);
                }

            } catch (Exception e) {
                // Read errors are only logged; places already collected are still geocoded.
                CLog.e(TAG, "update - reading", e);
            } finally {
                if (cursor!=null) {
                    cursor.close();
                }
            }

            for (Place place : places) {
                try {
                    // The Geocoder is created on first use and reused across both passes.
                    if (geocoder==null) {
                        Context context = mModel.getContext();
                        geocoder = new Geocoder(context);
                    }
                    List<Address> addresses = geocoder.getFromLocation(place.lat, place.lon, 10);
                    if (addresses == null || addresses.isEmpty()) {
                        CLog.i(TAG, "geo lookup failed for lat=" + place.lat + " lon=" + place.lon);
                        continue;
                    }

                    String localityName = null;
                    String adminName = null;
                    String countryName = null;

                    // Each field takes the first non-null value across up to 10 results, so
                    // locality, admin area and country may come from different addresses.
                    for (Address address : addresses) {
                        if (localityName==null) {
                            localityName = address.getLocality();
                        }
                        if (adminName==null) {
                            adminName = address.getAdminArea();
                        }
                        if (countryName==null) {
                            countryName = address.getCountryCode();
                        }
                    }

                    // Only fields that were found are written. For status 2 with locality and
                    // country found but no admin area, the stored admin area stays as it was and
                    // the status becomes 3.
                    ContentValues values = new ContentValues();
                    if (localityName!=null) {
                        values.put(prefix + "_geo_locality", localityName);
                    }
                    if (adminName!=null) {
                        values.put(prefix + "_geo_admin_area", adminName);
                    }
                    if (countryName !=null) {
                        if ("CA".equals(countryName)) {
                            // store Canada by name instead of its country code
                            countryName = "Canada";
                        }
                        values.put(prefix + "_geo_country_code", countryName);
                    }
                    if (localityName!=null && adminName!=null && countryName!=null) {
                        // everything was found, so the place is done
                        values.put(prefix + "_geo_status", -1);
                    } else {
                        // incomplete result: count the attempt
                        values.put(prefix + "_geo_status", place.status + 1);
                    }
                    // Same lock that setLocale holds for its reset.
                    synchronized(mSync) {
                        getDb().update("trips", values, "drive_id = ?",
                                new String[] { "" + place.driveId });
                    }
                } catch (IOException e) {
                    // A failed lookup is logged and the loop moves to the next place; the row's
                    // status is unchanged, so it is pending again on the next update.
                    CLog.w(TAG, "update " + e.getMessage());
                }
            }
        }
    }
}
