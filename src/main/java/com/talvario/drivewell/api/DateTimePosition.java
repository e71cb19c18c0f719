/*
 * Holds a timestamped latitude/longitude with optional locality, admin area and country code, and
 * carries it across Android parcels. The getters return the place names NFC-normalized, each
 * computed on first call and cached in a transient field. Equality and hashing use only lat, lon
 * and ts, and the parcel writes six fields in a fixed order that the private parcel constructor
 * reads back in the same order.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Normalizer;
import java.util.Date;

public class DateTimePosition implements Parcelable {

    public final float lat;
    public final float lon;
    /**
     * Not final and may be changed after construction, but writeToParcel calls getTime on it, so
     * it must be non-null before parceling.
     */
    public Date ts;
    /**
     * Raw place names as given; any of them may be null, in which case its getter returns null.
     */
    private final String locality;
    private final String adminArea;
    private final String countryCode;

    // lazily computed NFC-normalized values, returned by the getters
    private transient String localityNormalized;
    private transient String adminAreaNormalized;
    private transient String countryCodeNormalized;

    /**
     * Leaves all three place names null.
     */
    public DateTimePosition(Date ts, float lat, float lon) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.locality = null;
        this.adminArea = null;
        this.countryCode = null;
    }

    public DateTimePosition(Date ts, float lat, float lon, String locality, String adminArea, String countryCode) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.locality = locality;
        this.adminArea = adminArea;
        this.countryCode = countryCode;
    }


    /**
     * Shares the same Date object as the source, so mutating one Date is seen by both; the
     * normalized caches start empty and are recomputed.
     */
    public DateTimePosition(DateTimePosition inst) {
        this.ts = inst.ts;
        this.lat = inst.lat;
        this.lon = inst.lon;
        this.locality = inst.locality;
        this.adminArea = inst.adminArea;
        this.countryCode = inst.countryCode;
    }

    @Override
    public String toString() {
        // Place names are left out of the text.
        return "DateTimePosition [ts=" + ts + ", lat=" + lat + ", lon=" + lon + "]";
    }

    /**
     * Required Parcelable Object Code
     */

    public static final Parcelable.Creator<DateTimePosition> getCreator() {
        return CREATOR;
    }

    /* parcel part */
    public static final Parcelable.Creator<DateTimePosition> CREATOR = new Parcelable.Creator<DateTimePosition>() {
        @Override
        public final DateTimePosition createFromParcel(Parcel in) {
            return new DateTimePosition(in);
        }

        @Override
        public final DateTimePosition[] newArray(int size) {
            return new DateTimePosition[size];
        }
    };

    @Override
    public final int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
        // Field order here must match the reads in the private parcel constructor.
        dst.writeLong(ts.getTime());
        dst.writeFloat(lat);
        dst.writeFloat(lon);
        dst.writeString(locality);
        dst.writeString(adminArea);
        dst.writeString(countryCode);
    }

    private DateTimePosition(Parcel in) {
        ts = new Date(in.readLong());
        lat = in.readFloat();
        lon = in.readFloat();
        locality = in.readString();
        adminArea = in.readString();
        countryCode = in.readString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Comparing bits means 0.0f and -0.0f count as different and NaN equals NaN, keeping
        // hashCode consistent with equals.
        result = prime * result + Float.floatToIntBits(lat);
        result = prime * result + Float.floatToIntBits(lon);
        // Place names are not hashed or compared, so two positions that differ only in locality
        // are equal.
        result = prime * result + ((ts == null) ? 0 : ts.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DateTimePosition other = (DateTimePosition) obj;
        if (Float.floatToIntBits(lat) != Float.floatToIntBits(other.lat))
            return false;
        if (Float.floatToIntBits(lon) != Float.floatToIntBits(other.lon))
            return false;
        if (ts == null) {
            if (other.ts != null)
                return false;
        } else if (!ts.equals(other.ts))
            return false;
        return true;
    }

    /**
     * NFC composes characters, e.g. "e" followed by a combining acute accent becomes the single
     * "é", so equal-looking names compare equal.
     */
    public String getLocality() {
        // normalize once; locality may be null
        if (localityNormalized == null && this.locality != null)
            this.localityNormalized = Normalizer.normalize(locality, Normalizer.Form.NFC);

        return this.localityNormalized;
    }

    public String getAdminArea() {
        // normalize once; adminArea may be null
        if (adminAreaNormalized == null && this.adminArea != null)
            this.adminAreaNormalized = Normalizer.normalize(adminArea, Normalizer.Form.NFC);

        return this.adminAreaNormalized;
    }

    public String getCountryCode() {
        // normalize once; countryCode may be null
        if (countryCodeNormalized == null && this.countryCode != null)
            this.countryCodeNormalized = Normalizer.normalize(countryCode, Normalizer.Form.NFC);

        return this.countryCodeNormalized;
    }

}
