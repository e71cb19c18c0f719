package com.talvario.drivewell.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.tuple.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Network state for uploads, and whether the phone is in one of the countries the service may
 * record in (ServiceConfiguration.getValidCountries).
 */
public class ConnectionManager {
    private static final String TAG = "ConnectionManager";

    private static ConnectionManager sInstance;

    private final Context mContext;
    private Set<String> mValidCountries;
    /**
     * Upper-case ISO code of the country of the last network location; null until one is known.
     */
    private String mCountry;

    public static synchronized ConnectionManager get(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new ConnectionManager(context);
        }
        return sInstance;
    }

    private ConnectionManager(Context context) {
        mContext = context.getApplicationContext();
        readConfiguration();
    }

    public synchronized void readConfiguration() {
        mValidCountries = AppConfiguration.getConfiguration(mContext).getValidCountries();
    }

    public boolean isAnyNetworkAvailable() {
        return CmtService.isAnyNetworkAvailable(mContext);
    }

    /**
     * A connected network that uploads may use: Wi-Fi only, when the user asked for uploads on
     * Wi-Fi only.
     */
    public boolean isNetworkAvailable() {
        if (!isAnyNetworkAvailable()) {
            return false;
        }
        return !AppConfiguration.getConfiguration(mContext).isUploadOnWifiOnly() || isWifiConnected();
    }

    /**
     * The BSSID of the Wi-Fi network the phone is connected to, or null without Wi-Fi.
     */
    public String getWiFiBssid() {
        if (!isWifiConnected()) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        return info != null ? info.getBSSID() : null;
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * A network location tells the country the phone is in.
     */
    public void addNetLocation(Location location) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> addresses = new Geocoder(mContext, Locale.US).getFromLocation(location.lat, location.lon, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                synchronized (this) {
                    mCountry = addresses.get(0).getCountryCode().toUpperCase(Locale.US);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            CLog.w(TAG, "addNetLocation: " + e);
        }
    }

    /**
     * True without a list of valid countries, or while the country is not known (from a network
     * location, else the mobile network); otherwise whether the country is on the list.
     */
    public synchronized boolean isValidCountry() {
        if (mValidCountries == null || mValidCountries.isEmpty()) {
            return true;
        }
        String country = mCountry;
        if (country == null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String iso = tm != null ? tm.getNetworkCountryIso() : null;
            country = (iso == null || iso.isEmpty()) ? null : iso.toUpperCase(Locale.US);
        }
        if (country == null) {
            return true;
        }
        for (String valid : mValidCountries) {
            if (country.equalsIgnoreCase(valid)) {
                return true;
            }
        }
        return false;
    }
}
