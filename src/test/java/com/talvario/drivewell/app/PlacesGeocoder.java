package com.talvario.drivewell.app;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder as a test sets it up: it knows the places a test names, and answers a point
 * with the places within about a kilometre.
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {
    static final List<Address> PLACES = new ArrayList<>();

    static void add(double[] at, String locality, String adminArea, String countryCode) {
        Address place = new Address(Locale.US);
        place.setLatitude(at[0]);
        place.setLongitude(at[1]);
        place.setLocality(locality);
        place.setAdminArea(adminArea);
        place.setCountryCode(countryCode);
        PLACES.add(place);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        for (Address place : PLACES) {
            if (near.size() < maxResults && Math.abs(place.getLatitude() - latitude) < 0.01
                    && Math.abs(place.getLongitude() - longitude) < 0.01) {
                near.add(place);
            }
        }
        return near;
    }
}
