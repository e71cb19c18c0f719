package com.talvario.drivewell.service.btscan;

import android.content.Context;

import com.talvario.drivewell.service.tag.TagController;

import java.util.List;

/**
 * The registration of the scan for the user's vehicle tags. Results go to TagController.
 */
public class BtTagRegistrar extends BtScanRegistrar {
    private static final String LTAG = "BtTagRegistrar";
    private static BtTagRegistrar instance;

    private BtTagRegistrar(Context context, BtScanCallback callback) {
        super(context, callback, new TagScanner(context, callback));
    }

    public static synchronized BtTagRegistrar getInstance(Context context) {
        if (instance == null) {
            instance = new BtTagRegistrar(context, new BtScanCallback(TagController.getInstance(context)));
        }
        return instance;
    }

    @Override
    BtScanType getScanType() {
        return BtScanType.TAG;
    }

    /**
     * Filters on the tag UUIDs of the current configuration, read at each start.
     */
    private static class TagScanner extends BtLeScanner {
        TagScanner(Context context, BtScanCallback callback) {
            super(context, BtScanType.TAG, callback);
        }

        @Override
        List<byte[]> getManufacturerDataList() {
            return TagController.getScanManufacturerData(context, LTAG);
        }
    }
}
