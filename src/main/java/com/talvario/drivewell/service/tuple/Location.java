/*
 * Holds one immutable position fix built from an Android location, from a bare latitude/longitude
 * pair, or from a parcel, and turns it back into a parcel or a reduced SimpleLocation. The Android
 * constructor clamps the fix time with getSaneTime, stores that value in both the inherited ts and
 * epoch, and sorts the provider into GPS or NETLOC. writeToParcel and the parcel constructor must
 * read and write the same fields in the same order, and the parcel carries only the gps flag, from
 * which source is rebuilt.
 */
package com.talvario.drivewell.service.tuple;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;

import java.io.Serializable;

public class Location extends Tuple implements Parcelable, Serializable {

    private static final long serialVersionUID = -8731107216262539631L;

    public final double lat, lon, alt;
    public final float acc, sp, b;

    public final long epoch;
    /**
     * Transient, so Java deserialization leaves it null; hashCode and toString both tolerate a
     * null source.
     */
    public final transient LocationSource source;

    public final boolean gps;


    /**
     * true if the location is from a mock provider, otherwise null
     */
    public final Boolean isFromMockProvider;

    public static Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {

        @Override
        public final Location createFromParcel(Parcel parcel) {
            return new Location(parcel);
        }

        @Override
        public final Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Only latitude and longitude are used, so altitude is ignored; distanceBetween writes the
     * distance in meters into the first slot of the array.
     */
    public float distanceTo(Location start) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(lat, lon, start.lat, start.lon, results);
        return results[0];
    }

    /**
     * ensure an epoch timestamp when this event claims to have occurred, is sane by our standards of
     * things. 2017-01-01T00:00:00.0Z == 1483228800000L, 2030-01-01T00:00:00.0Z == 1893456000000L;
     * outside that range, fall back to Clock.now(), and then to the system clock.
     */
    private static long getSaneTime(long epochMillis)
    {
        // Both bounds are inclusive. The system clock replaces Clock.now() only when Clock.now()
        // is also out of range, and the system clock is not checked against the range.
        if ((epochMillis < 1483228800000L) || (epochMillis > 1893456000000L)) {
            epochMillis = Clock.now();
            if ((epochMillis < 1483228800000L) || (epochMillis > 1893456000000L)) {
                epochMillis = System.currentTimeMillis();
            }
        }
        return (epochMillis);
    }

    public Location(android.location.Location l) {
        super(getSaneTime(l.getTime()));
        acc = l.getAccuracy();
        lat = l.getLatitude();
        lon = l.getLongitude();
        alt = l.getAltitude();
        sp = l.hasSpeed() ? l.getSpeed() : 0f;
        b = l.getBearing();
        epoch = getSaneTime(l.getTime());

        // The raw and clamped times differ only when getSaneTime replaced the raw time, so the
        // warning fires only for coerced fixes.
        if (l.getTime() != this.epoch) {
            CLog.w("Location", "Coerced epoch "+l.getTime()+" -> "+ this.epoch);
        }

        // inspect the provider
        if ("gps".equals(l.getProvider())) {
            source = LocationSource.GPS;
            gps = true;
        }
        else if ("network".equals(l.getProvider())) {
            source = LocationSource.NETLOC;
            gps = false;
        }
        else {
            l.getProvider();
            // assume any location with speed (and decent fix) is GPS
            if (l.hasSpeed() && l.getAccuracy() < 50) {
                source = LocationSource.GPS;
                gps = true;
            }
            else{
                source = LocationSource.NETLOC;
                gps = false;
            }
        }
        // A real fix stores null rather than false, and the parcel form keeps the same
        // TRUE-or-null rule.
        if (l.isFromMockProvider()) {
            isFromMockProvider = true;
        } else {
            isFromMockProvider = null;
        }
    }

    /**
     * return a Location with bare minimum information, lat/lon only (so speed is 0), gps true,
     * epoch 0
     *
     * @param lat latitude
     * @param lon longitude
     */
    public Location(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        alt = 0f;
        acc = 1f;
        sp = 0f;
        b = 0f;
        // With epoch 0, toString reports the whole current system time as the age.
        epoch = 0;
        source = LocationSource.GPS;
        gps = true;
        isFromMockProvider = null;
    }

    public Location(Parcel in) {
        super(in.readLong());
        lat = in.readDouble();
        lon = in.readDouble();
        alt = in.readDouble();
        acc = in.readFloat();
        sp = in.readFloat();
        b = in.readFloat();
        epoch = in.readLong();
        gps = in.readInt() == 1;
        // source is rebuilt from the gps flag; this matches because every constructor pairs GPS
        // with true and NETLOC with false.
        source = gps ? LocationSource.GPS : LocationSource.NETLOC;
        isFromMockProvider = in.readInt() == 1 ? Boolean.TRUE : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(ts);
        parcel.writeDouble(lat);
        parcel.writeDouble(lon);
        parcel.writeDouble(alt);
        parcel.writeFloat(acc);
        parcel.writeFloat(sp);
        parcel.writeFloat(b);
        parcel.writeLong(epoch);
        parcel.writeInt(gps ? 1 : 0);
        parcel.writeInt(Boolean.TRUE.equals(isFromMockProvider) ? 1 : 0);
    }


    @Override
    public boolean equals(Object o) {
        // Equality covers position, altitude, accuracy, speed, bearing, gps and source only, so
        // the same point at different times compares equal. Double.compare and Float.compare treat
        // NaN as equal to itself and 0.0 as different from -0.0.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location k = (Location) o;

        if (Double.compare(k.lat, lat) != 0) return false;
        if (Double.compare(k.lon, lon) != 0) return false;
        if (Double.compare(k.alt, alt) != 0) return false;
        if (Float.compare(k.acc, acc) != 0) return false;
        if (Float.compare(k.sp, sp) != 0) return false;
        if (Float.compare(k.b, b) != 0) return false;
        if (gps != k.gps) return false;
        if (source != k.source) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(alt);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // -0.0f compares equal to +0.0f here, so both hash to 0; equal objects still always share
        // a hash.
        result = 31 * result + (acc != +0.0f ? Float.floatToIntBits(acc) : 0);
        result = 31 * result + (sp != +0.0f ? Float.floatToIntBits(sp) : 0);
        result = 31 * result + (b != +0.0f ? Float.floatToIntBits(b) : 0);
        result = 31 * result + (gps ? 1 : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        return result;
    }

    public String toString() {
        // age is the current system time minus epoch, not minus ts.
        return "[gps=" + gps + ", lat=" + (AppConfiguration.showPii() ? lat : "X") + ", lon=" +
                (AppConfiguration.showPii() ? lon : "X") + ", alt=" + alt + ", acc=" + acc + ", sp=" + sp +
                ", b=" + b + ", ts=" + ts +" src=" + ((source != null) ? source.toString() : "") +
                ", age=" + (System.currentTimeMillis() - epoch) +
                "]";
    }

    /**
     * strip the Location down to a format that is more allowed / supported by the outside world
     */
    public static SimpleLocation getSimpleLocation(Location location) {
        // Keeps ts rather than epoch, and drops accuracy, speed, bearing, the gps flag and the
        // mock flag.
        return new SimpleLocation(location.ts, location.lat, location.lon, location.alt, location.source);
    }
}
