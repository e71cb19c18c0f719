/*
 * Holds a list of per-device records, each with an identifier, a nickname, three dates and whether
 * a push token is present, and turns them into readable text through nested toString calls.
 */
package com.talvario.drivewell.datamodel.types;

import java.util.Date;
import java.util.List;

public class DeviceSettingsResponse
{
    List<DeviceSettings> devices;
    
    /**
     * This is a non-static inner class, so each DeviceSettings needs an enclosing
     * DeviceSettingsResponse instance before it can be created with new.
     */
    class DeviceSettings
    {
        String deviceId;
        String deviceNickname;
        Date authorizedDate;
        Date lastRequestDate;
        Date lastUploadDate;
        boolean hasPushToken;
        
        public DeviceSettings(String deviceId, String deviceNickname, Date authorizedDate,
                Date lastRequestDate, Date lastUploadDate, boolean hasPushToken)
        {
            this.deviceId = deviceId;
            this.deviceNickname = deviceNickname;
            this.authorizedDate = authorizedDate;
            this.lastRequestDate = lastRequestDate;
            this.lastUploadDate = lastUploadDate;
            this.hasPushToken = hasPushToken;
        }

        @Override
        public String toString() {
            return "DeviceSettings [deviceId=" + deviceId
                    + ", deviceNickname=" + deviceNickname + ", authorizedDate="
                    + authorizedDate + ", lastRequestDate=" + lastRequestDate
                    + ", lastUploadDate=" + lastUploadDate + ", hasPushToken="
                    + hasPushToken + "]";
        }

    }

    @Override
    public String toString() {
        // A null list prints as null; otherwise the list's own toString calls each
        // DeviceSettings.toString in order.
        return "DeviceSettingsResponse [devices=" + devices + "]";
    }
    
}
