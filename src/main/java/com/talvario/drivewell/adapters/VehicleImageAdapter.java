package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.talvario.drivewell.R;

/**
 * Pictures of vehicles by their icon id, at a scale of the picture's own size. The app has one
 * picture, which every icon id shows.
 */
public class VehicleImageAdapter {
    private final Context mContext;
    private final double mScale;
    private final SparseArray<Bitmap> mCache = new SparseArray<>();

    public VehicleImageAdapter(Context context, double scale) {
        mContext = context;
        mScale = scale;
    }

    public Bitmap getVehicleBitmap(int iconId) {
        Bitmap bitmap = mCache.get(iconId);
        if (bitmap == null) {
            Bitmap full = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vehicle_image);
            bitmap = Bitmap.createScaledBitmap(full, Math.max(1, (int) (full.getWidth() * mScale)),
                    Math.max(1, (int) (full.getHeight() * mScale)), true);
            mCache.put(iconId, bitmap);
        }
        return bitmap;
    }
}
