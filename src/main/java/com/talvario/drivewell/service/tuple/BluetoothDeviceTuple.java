/*
 * Turns an Android BluetoothDevice plus a connection profile number into a categorical tuple.
 * getTuple maps the major device class and the profile onto local enums, with unknown values
 * mapped to UNKNOWN. It always hashes and shortens the MAC address, and hashes the device name
 * only when the hash_bluetooth_device_name preference is on. The paired flag comes from looking up
 * the lowercased address in a caller-supplied set. equals and hashCode cover all six fields,
 * null-safe for the strings.
 */
package com.talvario.drivewell.service.tuple;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.AppConfiguration;

import java.util.Locale;
import java.util.Set;

/**
 * Converts bluetooth device information to a categorical format.
 *
 */

public class BluetoothDeviceTuple extends Tuple {
    /**
     * Local mirror of the platform's major device classes; UNKNOWN covers any major class not
     * handled in getTuple.
     */
    enum DeviceClass {
        AUDIO_VIDEO,
        COMPUTER,
        HEALTH,
        IMAGING,
        MISC,
        NETWORKING,
        PERIPHERAL,
        PHONE,
        TOY,
        UNCATEGORIZED,
        WEARABLE,
        UNKNOWN
    }

    /**
     * Local mirror of the handled profile constants; UNKNOWN is the default for any other profile
     * number.
     */
    enum BtProfile {
        HEADSET,
        A2DP,
        HEALTH,
        GATT_SERVER,
        GATT,
        UNKNOWN
    }

    final DeviceClass majorDeviceClass;
    /**
     * Raw platform device class integer, kept alongside the major category for finer detail.
     */
    final int btDeviceClass;

    final boolean paired;
    /**
     * Holds the shortened hash of the lowercased address, never the address itself.
     */
    final String mac;
    /**
     * Either the raw device name, its shortened hash, or null when the device reports no name.
     */
    final String name;
    final BtProfile profile;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BluetoothDeviceTuple that = (BluetoothDeviceTuple) o;

        if (btDeviceClass != that.btDeviceClass) return false;
        if (paired != that.paired) return false;
        if (majorDeviceClass != that.majorDeviceClass) return false;
        if (mac != null ? !mac.equals(that.mac) : that.mac != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return profile == that.profile;

    }

    @Override
    public int hashCode() {
        int result = majorDeviceClass != null ? majorDeviceClass.hashCode() : 0;
        result = 31 * result + btDeviceClass;
        result = 31 * result + (paired ? 1 : 0);
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (profile != null ? profile.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BluetoothDeviceTuple{" +
                "majorDeviceClass=" + majorDeviceClass +
                ", btDeviceClass=" + btDeviceClass +
                ", paired=" + paired +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", profile=" + profile +
                '}';
    }

    /**
     * Private, so getTuple is the only way to build one.
     */
    private BluetoothDeviceTuple(DeviceClass majorDeviceClass, int btDeviceClass, boolean paired, String mac,
                                 String name, BtProfile profile) {
        this.majorDeviceClass = majorDeviceClass;
        this.btDeviceClass = btDeviceClass;
        this.paired = paired;
        this.mac = mac;
        this.name = name;
        this.profile = profile;
    }

    /**
     * pairedMacs must hold lowercase addresses, because the lookup below uses the address
     * lowercased with Locale.US. The device's BluetoothClass is read twice and dereferenced
     * directly.
     */
    public static BluetoothDeviceTuple getTuple(BluetoothDevice device, int profile, Set<String> pairedMacs) {
        int btMajorDeviceClass;
        int btDeviceClass;

        btMajorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();
        btDeviceClass = device.getBluetoothClass().getDeviceClass();

        DeviceClass ds = null;
        // Each handled platform major class maps to the enum constant of the same name; anything
        // else, including classes added to the platform later, becomes UNKNOWN.
        switch (btMajorDeviceClass) {
            case BluetoothClass.Device.Major.COMPUTER:
                ds = DeviceClass.COMPUTER;
                break;

            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                ds = DeviceClass.AUDIO_VIDEO;
                break;

            case BluetoothClass.Device.Major.HEALTH:
                ds = DeviceClass.HEALTH;
                break;

            case BluetoothClass.Device.Major.IMAGING:
                ds = DeviceClass.IMAGING;
                break;

            case BluetoothClass.Device.Major.MISC:
                ds = DeviceClass.MISC;
                break;

            case BluetoothClass.Device.Major.NETWORKING:
                ds = DeviceClass.NETWORKING;
                break;

            case BluetoothClass.Device.Major.PERIPHERAL:
                ds = DeviceClass.PERIPHERAL;
                break;

            case BluetoothClass.Device.Major.PHONE:
                ds = DeviceClass.PHONE;
                break;

            case BluetoothClass.Device.Major.TOY:
                ds = DeviceClass.TOY;
                break;

            case BluetoothClass.Device.Major.UNCATEGORIZED:
                ds = DeviceClass.UNCATEGORIZED;
                break;

            case BluetoothClass.Device.Major.WEARABLE:
                ds = DeviceClass.WEARABLE;
                break;

            default:
                ds = DeviceClass.UNKNOWN;
        }

        // Preset to UNKNOWN, so a profile number outside the five cases keeps that value without a
        // default branch.
        BtProfile btProfile = BtProfile.UNKNOWN;
        switch (profile) {
            case BluetoothProfile.A2DP:
                btProfile = BtProfile.A2DP;
                break;

            case BluetoothProfile.GATT:
                btProfile = BtProfile.GATT;
                break;

            case BluetoothProfile.GATT_SERVER:
                btProfile = BtProfile.GATT_SERVER;
                break;

            case BluetoothProfile.HEADSET:
                btProfile = BtProfile.HEADSET;
                break;

            case BluetoothProfile.HEALTH:
                btProfile = BtProfile.HEALTH;
                break;
        }

        String deviceName = device.getName();
        // A null name skips hashing and stays null. When the preference is unset, AppConfiguration
        // supplies the default.
        if (deviceName!=null && Sp.get().getBoolean(
                "hash_bluetooth_device_name",
                AppConfiguration.PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT)) {
            // Hashed first, then cut with StringUtils.getShortenedString at a limit of 16.
            deviceName = StringUtils.hash(deviceName);
            deviceName = StringUtils.getShortenedString(deviceName, 16);
        }

        // Lowercasing with a fixed locale makes the paired lookup and the hash the same for upper-
        // and lower-case forms of one address.
        String address = device.getAddress().toLowerCase(Locale.US);
        boolean paired = pairedMacs.contains(address);

        // The address is hashed and shortened whatever the name preference says.
        return new BluetoothDeviceTuple(ds, btDeviceClass, paired,
                StringUtils.getShortenedString(StringUtils.hash(address), 16),
                deviceName,
                btProfile);
    }
}
