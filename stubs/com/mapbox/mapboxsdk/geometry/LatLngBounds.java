// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), a map renderer: plain. A
// latitude/longitude box.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double mLatNorth;
    private final double mLonEast;
    private final double mLatSouth;
    private final double mLonWest;

    LatLngBounds(double north, double east, double south, double west) {
        mLatNorth = north;
        mLonEast = east;
        mLatSouth = south;
        mLonWest = west;
    }

    public double getLatNorth() {
        return mLatNorth;
    }

    public double getLatSouth() {
        return mLatSouth;
    }

    public double getLonEast() {
        return mLonEast;
    }

    public double getLonWest() {
        return mLonWest;
    }

    /**
     * True when the box has no area, i.e. its points share a latitude or a longitude.
     */
    public boolean isEmptySpan() {
        return mLatNorth == mLatSouth || mLonEast == mLonWest;
    }

    public boolean contains(LatLng point) {
        double lat = point.getLatitude();
        double lon = point.getLongitude();
        return lat <= mLatNorth && lat >= mLatSouth && lon <= mLonEast && lon >= mLonWest;
    }

    @Override
    public String toString() {
        return "N:" + mLatNorth + "; E:" + mLonEast + "; S:" + mLatSouth + "; W:" + mLonWest;
    }

    public static final class Builder {
        private double mNorth = -90;
        private double mSouth = 90;
        private double mEast = -180;
        private double mWest = 180;
        private int mCount;

        public Builder include(LatLng point) {
            mNorth = Math.max(mNorth, point.getLatitude());
            mSouth = Math.min(mSouth, point.getLatitude());
            mEast = Math.max(mEast, point.getLongitude());
            mWest = Math.min(mWest, point.getLongitude());
            mCount++;
            return this;
        }

        /**
         * Like the SDK's builder, this needs at least two points.
         */
        public LatLngBounds build() {
            if (mCount < 2) {
                throw new IllegalStateException("Cannot create a LatLngBounds from " + mCount + " items");
            }
            return new LatLngBounds(mNorth, mEast, mSouth, mWest);
        }
    }
}
