package com.talvario.drivewell.service.btscan;

import android.bluetooth.le.ScanCallback;
import android.content.Context;

import com.talvario.drivewell.api.TagConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles scanning for SVR BT LE devices and callback when matching manufacturer data is found
 */
public class BtSvrScanner extends BtLeScanner {
    private final String LTAG = "BtScan5SvrScanner";

    private List<byte[]> manufacturerData;

    /**
     * Construct a scanner for SVR.
     *
     * @param context  the context of the calling process
     * @param callback the scan callback
     */
    BtSvrScanner(Context context, ScanCallback callback) {
        // Filters on a single manufacturer data entry derived from SVR_UUID.
        super(context, BtScanType.SVR, callback);
        this.manufacturerData = new ArrayList<>();
        // The list always holds exactly this one entry, so start builds exactly one scan filter.
        this.manufacturerData.add(TagConstants.getManufactureData(TagConstants.SVR_UUID));
    }

    @Override
    List<byte[]> getManufacturerDataList() {
        return manufacturerData;
    }
}
