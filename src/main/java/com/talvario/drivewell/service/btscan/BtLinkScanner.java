package com.talvario.drivewell.service.btscan;

import android.content.Context;

import com.talvario.drivewell.service.tag.TagController;
import com.talvario.drivewell.service.tag.TagScanCallback;

import java.util.List;

/**
 * The scan for a tag in range to link to a vehicle, on the tag UUIDs of the current configuration.
 * Results go to the given handler while the scan runs.
 */
public class BtLinkScanner extends BtLeScanner {
    private static final String LTAG = "BtLinkScanner";

    public BtLinkScanner(Context context, TagScanCallback handler) {
        super(context, BtScanType.LINK, new BtScanCallback(handler));
    }

    @Override
    List<byte[]> getManufacturerDataList() {
        return TagController.getScanManufacturerData(context, LTAG);
    }
}
