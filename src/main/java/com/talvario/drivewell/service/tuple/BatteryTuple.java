/*
 * Immutable battery snapshot built from the extras of a battery-status Intent. getBatteryTuple
 * reads each extra with a zero or false default. It takes the low flag from the shared
 * BatteryMonitor, or from the intent on newer platforms, and writes any change back to that
 * monitor. equals and hashCode cover every field except low, so two samples that differ only in
 * that flag compare equal.
 */
package com.talvario.drivewell.service.tuple;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.talvario.drivewell.service.BatteryMonitor;

public class BatteryTuple extends Tuple{
    public final int level;
    public final int health;
    public final int scale;
    public final int plugged;
    public final int status;
    public final String technology;
    public final int temperature;
    public final int voltage;
    /**
     * Low-battery state as reconciled in getBatteryTuple, not copied straight from the intent.
     */
    public final boolean low;
    public final boolean present;
    /**
     * Boxed so it can be null when the power-save mode is not known; equals and hashCode handle
     * null.
     */
    public final Boolean powerSave;

    @Override
    public String toString() {
        return "BatterySample [" +
                "level=" + level +
                ", health=" + health +
                ", scale=" + scale +
                ", plugged=" + plugged +
                ", status=" + status +
                ", technology=" + technology +
                ", temperature=" + temperature +
                ", voltage=" + voltage +
                ", low=" + low +
                ", power_save=" + powerSave +
                ']';
    }

    public BatteryTuple(int level, int health, int plugged, int scale, boolean present, int status, String technology, int temperature, int voltage, boolean low, Boolean powerSave) {
        this.level = level;
        this.health = health;
        this.plugged = plugged;
        this.scale = scale;
        this.present = present;
        this.status = status;
        this.technology = technology;
        this.temperature = temperature;
        this.voltage = voltage;
        this.low = low;
        this.powerSave = powerSave;
    }

    /**
     * Missing integer extras become 0 and present becomes false; technology is null when the
     * intent lacks it.
     */
    public static BatteryTuple getBatteryTuple(Context context, Intent intent, Boolean powerSaveMode) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

        // Starts from the monitor's stored low flag, which is the value used on platforms below
        // API 28 or when the intent has no low extra.
        BatteryMonitor monitor = BatteryMonitor.getInstance(context);
        boolean systemBatteryLow = monitor.isPhoneBatteryLow();
        boolean sysLow = false;
        // On API 28 and above, an intent that carries EXTRA_BATTERY_LOW overrides the monitor. The
        // monitor is updated only when the two disagree, so repeated identical broadcasts do not
        // rewrite it.
        if (Build.VERSION.SDK_INT >= 28 && intent.hasExtra(BatteryManager.EXTRA_BATTERY_LOW)) {
            sysLow = intent.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
            if (systemBatteryLow != sysLow) {
                BatteryMonitor.getInstance(context).setPhoneBatteryLow(sysLow);
            }
            systemBatteryLow = sysLow;
        }

        return new BatteryTuple(level, health, plugged, scale, present, status, technology, temperature, voltage, systemBatteryLow, powerSaveMode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BatteryTuple that = (BatteryTuple) o;

        if (level != that.level) return false;
        if (health != that.health) return false;
        if (plugged != that.plugged) return false;
        if (scale != that.scale) return false;
        if (present != that.present) return false;
        if (status != that.status) return false;
        if (temperature != that.temperature) return false;
        if (voltage != that.voltage) return false;
        // Null-safe comparison: two null technologies are equal; a null and a non-null one are
        // not.
        if (technology != null ? !technology.equals(that.technology) : that.technology != null)
            return false;
        return powerSave != null ? powerSave.equals(that.powerSave) : that.powerSave == null;

    }

    @Override
    public int hashCode() {
        int result = level;
        result = 31 * result + health;
        result = 31 * result + plugged;
        result = 31 * result + scale;
        result = 31 * result + (present ? 1 : 0);
        result = 31 * result + status;
        result = 31 * result + (technology != null ? technology.hashCode() : 0);
        result = 31 * result + temperature;
        result = 31 * result + voltage;
        result = 31 * result + (powerSave != null ? powerSave.hashCode() : 0);
        return result;
    }
}
