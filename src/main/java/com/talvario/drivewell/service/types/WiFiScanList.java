/*
 * Builds a capped, strongest-first snapshot of a Wi-Fi scan for reporting. The constructor sorts
 * the caller's result list in place by signal level, then turns up to maxAp entries into WiFiScan
 * records, each with its age in seconds and a flag for the access point the device is connected
 * to. toString prints the uncapped total, then each kept entry.
 */
package com.talvario.drivewell.service.types;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WiFiScanList {
    private static final String TAG = "WiFiScanList";
    List<WiFiScan> wifiList = new ArrayList<WiFiScan>();
    /**
     * Counts every result passed in, before the maxAp cap, so it can be larger than wifiList's
     * size.
     */
    int totalNearbyAp;

    public WiFiScanList(List<ScanResult> results , WifiInfo connectedWiFiInfo, int maxAp) {
        totalNearbyAp = results.size();
        // ScanResult.timestamp is in microseconds since boot, so the boot clock in milliseconds is
        // scaled by 1000 to match.
        long currentTimeMicros = SystemClock.elapsedRealtime() * 1000;

        // Sort first, strongest signal on top
        Collections.sort(results, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult ap1, ScanResult ap2) {
                    // Levels are negative dBm, so subtracting puts the stronger one first: ap1 =
                    // -40 and ap2 = -70 give -30, so ap1 sorts ahead.
                    return ap2.level - ap1.level;
                }
            });

        // A maxAp of zero or less keeps no entries, while totalNearbyAp still counts them all.
        for (int I = 0; I < maxAp && I < results.size(); I++) {
            ScanResult result = results.get(I);
            long age = 0;
            if (Build.VERSION.SDK_INT > 16) {
                // For example, a current time of 5,000,000 µs and a timestamp of 2,000,000 µs give
                // an age of 3 seconds; on SDK 16 and below the age stays 0.
                age = (currentTimeMicros - result.timestamp) / 1000000;
            }
            boolean isConnected = connectedWiFiInfo != null &&
                    connectedWiFiInfo.getBSSID() != null &&
                    connectedWiFiInfo.getBSSID().equals(result.BSSID);
            WiFiScan wifiScan = new WiFiScan(result.BSSID, result.level, result.SSID, result.frequency, age, isConnected);
            wifiList.add(wifiScan);
        }
    }

    @Override
    public String toString() {
        String result = "["+"total_nearby_ap:"+totalNearbyAp+", ";
        for (WiFiScan wiFiScan : wifiList) {
            result += wiFiScan.toString();
        }
        result += "]";
        return result;
    }

}
