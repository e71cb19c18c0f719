package com.talvario.drivewell.service.types;

/**
 * One access point of a Wi-Fi scan: BSSID, signal (dBm), SSID, frequency (MHz), age of the
 * reading (s), and whether the phone is connected to it.
 */
public class WiFiScan {
    final String bssid;
    final int level;
    final String ssid;
    final int frequency;
    final long age;
    final boolean connected;

    public WiFiScan(String bssid, int level, String ssid, int frequency, long age, boolean connected) {
        this.bssid = bssid;
        this.level = level;
        this.ssid = ssid;
        this.frequency = frequency;
        this.age = age;
        this.connected = connected;
    }

    @Override
    public String toString() {
        return "[bssid:" + bssid + ", level:" + level + ", ssid:" + ssid + ", frequency:" + frequency
                + ", age:" + age + ", connected:" + connected + "]";
    }
}
