package com.talvario.drivewell.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.TripList;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The trips, newest first, and how one trip shows: in a row of the trip list, on the latest-trip
 * card and in the summary of the trip screen (fillView fills whichever of its views the given view
 * holds). While a list shows the adapter, it follows the trip list on the bus.
 */
public class TripAdapter extends ArrayAdapter<ProcessedTripSummary> {
    public static String TAG = "TripAdapter";

    static final String PREF_RECORDING_DIALOG_TIME = "trip_recording_dialog_shown_time";
    static final String PREF_LABEL_DIALOG_TIME = "trip_label_dialog_shown_time";
    static final double MILES_PER_KM = 0.621371;

    private final Activity mActivity;
    private final Model mModel;
    private final LayoutInflater mInflater;
    /**
     * Labels and modes of the trips held, read again by refresh(), so rows need no database read.
     */
    private final Map<String, TripLabel> mLabels = new HashMap<>();
    private final Map<String, UserTransportationMode> mModes = new HashMap<>();
    private final Set<String> mSelected = new HashSet<>();
    private boolean mBulkEdit = false;
    private int mObservers = 0;

    /**
     * The row of a trip being relabelled: the trip, the view that shows it and the screen's layout
     * that holds that view.
     */
    public static class EditRow {
        final ProcessedTripSummary trip;
        final ViewGroup view;
        final RelativeLayout layout;

        public EditRow(ProcessedTripSummary trip, ViewGroup view, RelativeLayout layout) {
            this.trip = trip;
            this.view = view;
            this.layout = layout;
        }
    }

    public static class ViewHolder {
        final CheckBox select;
        final ImageView modeIcon;
        final TextView date;
        final TextView times;
        final TextView places;
        final TextView distance;
        final TextView score;
        final TextView label;

        ViewHolder(View view) {
            select = (CheckBox) view.findViewById(R.id.trip_select);
            modeIcon = (ImageView) view.findViewById(R.id.trip_mode_icon);
            date = (TextView) view.findViewById(R.id.trip_date);
            times = (TextView) view.findViewById(R.id.trip_times);
            places = (TextView) view.findViewById(R.id.trip_places);
            distance = (TextView) view.findViewById(R.id.trip_distance);
            score = (TextView) view.findViewById(R.id.trip_score);
            label = (TextView) view.findViewById(R.id.trip_label);
        }
    }

    public TripAdapter(Activity activity) {
        super(activity, R.layout.trip_list_item);
        mActivity = activity;
        mModel = ((AppModelActivity) activity).getModel();
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * The bus is followed only while some list observes the adapter.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (mObservers++ == 0) {
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (mObservers > 0 && --mObservers == 0) {
            BusProvider.getInstance().unregister(this);
        }
    }

    /**
     * Lists of one vehicle's trips are left to their own screens.
     */
    @Subscribe
    public void onTripListChanged(TripList tripList) {
        if (tripList.tagMacAddress != null) {
            return;
        }
        setNotifyOnChange(false);
        clear();
        addAll(tripList.trips);
        refresh();
        notifyDataSetChanged();
    }

    /**
     * Reads the labels of the trips held again; callers then notify the change.
     */
    public void refresh() {
        mLabels.clear();
        mModes.clear();
        for (int i = 0; i < getCount(); i++) {
            ProcessedTripSummary trip = getItem(i);
            if (trip != null && trip.driveId != null) {
                readLabel(trip);
            }
        }
        mSelected.retainAll(mLabels.keySet());
    }

    private void readLabel(ProcessedTripSummary trip) {
        mLabels.put(trip.driveId, mModel.getTripManager().getDriveLabel(trip.driveId));
        mModes.put(trip.driveId, mModel.getTripManager().getEffectiveLabel(trip));
    }

    private TripLabel getLabel(ProcessedTripSummary trip) {
        if (mLabels.containsKey(trip.driveId)) {
            return mLabels.get(trip.driveId);
        }
        return mModel.getTripManager().getDriveLabel(trip.driveId);
    }

    private UserTransportationMode getEffectiveMode(ProcessedTripSummary trip) {
        UserTransportationMode mode = mModes.get(trip.driveId);
        return mode != null ? mode : mModel.getTripManager().getEffectiveLabel(trip);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.trip_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        fillView(getItem(position), view, holder, false, false);
        return view;
    }

    /**
     * Shows the trip in the views that the given view holds (a null holder finds them): the date
     * (not on the trip screen, whose title shows it), start and end times and places, distance in
     * the user's unit, the mode icon (not on the trip screen, whose button shows it), the score of
     * a scored trip or the trip's state, and the business or personal label. The selection box
     * shows in the list only, during bulk edit.
     */
    public void fillView(final ProcessedTripSummary trip, View view, ViewHolder holder, boolean isDetail, boolean isCard) {
        if (holder == null) {
            holder = new ViewHolder(view);
        }
        UserTransportationMode mode = getEffectiveMode(trip);

        if (holder.select != null) {
            boolean selectable = mBulkEdit && !isDetail && !isCard;
            holder.select.setOnCheckedChangeListener(null);
            holder.select.setVisibility(selectable ? View.VISIBLE : View.GONE);
            holder.select.setChecked(selectable && mSelected.contains(trip.driveId));
            holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mSelected.add(trip.driveId);
                    } else {
                        mSelected.remove(trip.driveId);
                    }
                }
            });
        }
        if (holder.modeIcon != null) {
            holder.modeIcon.setVisibility(isDetail ? View.GONE : View.VISIBLE);
            holder.modeIcon.setImageResource(getImageResId(mode));
        }
        Date start = trip.start != null ? trip.start.ts : null;
        Date end = trip.end != null ? trip.end.ts : null;
        if (holder.date != null) {
            holder.date.setVisibility(isDetail ? View.GONE : View.VISIBLE);
            holder.date.setText(start != null ? DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(start) : "");
        }
        if (holder.times != null) {
            String startTime = start != null ? formatDateTime(start, true) : "";
            String endTime = end != null && trip.tripState != TripState.RECORDING ? formatDateTime(end, true) : "";
            holder.times.setText(mActivity.getString(R.string.trip_times, startTime, endTime));
        }
        if (holder.places != null) {
            String from = trip.start != null ? trip.start.getLocality() : null;
            String to = trip.end != null ? trip.end.getLocality() : null;
            if (from != null && to != null && !from.equals(to)) {
                holder.places.setText(mActivity.getString(R.string.trip_places, from, to));
            } else {
                holder.places.setText(from != null ? from : to);
            }
            holder.places.setVisibility(from != null || to != null ? View.VISIBLE : View.GONE);
        }
        if (holder.distance != null) {
            boolean miles = ((AppModelActivity) mActivity).isMilesPreferred();
            holder.distance.setText(String.format(Locale.getDefault(),
                    mActivity.getString(miles ? R.string.trip_distance_mi : R.string.trip_distance_km),
                    miles ? trip.distanceMapmatchedKm * MILES_PER_KM : trip.distanceMapmatchedKm));
        }
        if (holder.score != null) {
            holder.score.setText(getScoreText(trip, mode));
        }
        if (holder.label != null) {
            TripLabel label = getLabel(trip);
            if (label != null && label.business != null) {
                holder.label.setText(label.business ? R.string.trip_business : R.string.trip_personal);
                holder.label.setVisibility(View.VISIBLE);
            } else {
                holder.label.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A completed trip driven by the user shows its score; any other its state.
     */
    String getScoreText(ProcessedTripSummary trip, UserTransportationMode mode) {
        if (trip.tripState == null) {
            return "";
        }
        switch (trip.tripState) {
            case RECORDING:
                return mActivity.getString(R.string.trip_state_recording);
            case WAITING_FOR_UPLOAD:
            case WAITING_FOR_RESULTS:
                return mActivity.getString(R.string.trip_state_processing);
            default:
                if (mode != UserTransportationMode.DRIVER || trip.tagOnly) {
                    return mActivity.getString(R.string.trip_state_not_scored);
                }
                return String.format(Locale.getDefault(), "%d", Math.round(trip.score));
        }
    }

    /**
     * The time alone, or the date and time, in the user's locale.
     */
    public String formatDateTime(Date date, boolean timeOnly) {
        if (timeOnly) {
            return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    public int getImageResId(UserTransportationMode mode) {
        if (mode == null) {
            return R.drawable.ic_mode_driver;
        }
        switch (mode) {
            case PASSENGER:
                return R.drawable.ic_mode_passenger;
            case BUS:
                return R.drawable.ic_mode_bus;
            case TRAIN:
                return R.drawable.ic_mode_train;
            case BICYCLE:
                return R.drawable.ic_mode_bicycle;
            case OTHER:
                return R.drawable.ic_mode_other;
            case DRIVER:
            default:
                return R.drawable.ic_mode_driver;
        }
    }

    /**
     * Asks how the user travelled on the row's trip, stores the answer, shows it in the row and
     * posts the new mode on the bus.
     */
    public void showTransportationDialogSingle(final EditRow row, final boolean isDetail) {
        final UserTransportationMode[] modes = UserTransportationMode.values();
        new AlertDialog.Builder(row.layout != null ? row.layout.getContext() : mActivity)
                .setTitle(R.string.transport_mode_dialog_title)
                .setSingleChoiceItems(R.array.transport_mode_names, getEffectiveMode(row.trip).ordinal(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserTransportationMode mode = modes[which];
                                CLog.v(TAG, "label " + row.trip.driveId + " " + mode);
                                mModel.getTripManager().setUserTransportationMode(row.trip.driveId, mode);
                                readLabel(row.trip);
                                fillView(row.trip, row.view, null, isDetail, false);
                                notifyDataSetChanged();
                                dialog.dismiss();
                                BusProvider.getInstance().post(mode);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Labels the trips selected during bulk edit with the mode the user picks, then ends the edit.
     */
    public void bulkEditClicked(final ActionMode actionMode) {
        if (mSelected.isEmpty()) {
            Toast.makeText(mActivity, R.string.trip_bulk_edit_none, Toast.LENGTH_SHORT).show();
            return;
        }
        final UserTransportationMode[] modes = UserTransportationMode.values();
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.transport_mode_dialog_title)
                .setItems(R.array.transport_mode_names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mModel.getTripManager().setUserTransportationMode(new HashSet<>(mSelected), modes[which]);
                        mSelected.clear();
                        refresh();
                        notifyDataSetChanged();
                        actionMode.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void setBulkEdit(boolean bulkEdit) {
        mBulkEdit = bulkEdit;
        if (!bulkEdit) {
            mSelected.clear();
        }
        notifyDataSetChanged();
    }

    public Date getShowedRecordingDialogTime() {
        return getTime(PREF_RECORDING_DIALOG_TIME);
    }

    public Date getShowedLabelDialogTime() {
        return getTime(PREF_LABEL_DIALOG_TIME);
    }

    public void setShowedRecordingDialogTime() {
        ((AppModelActivity) mActivity).getSharedPreferences().edit().putLong(PREF_RECORDING_DIALOG_TIME, System.currentTimeMillis()).apply();
    }

    public void setShowedLabelDialogTime() {
        ((AppModelActivity) mActivity).getSharedPreferences().edit().putLong(PREF_LABEL_DIALOG_TIME, System.currentTimeMillis()).apply();
    }

    private Date getTime(String key) {
        long time = ((AppModelActivity) mActivity).getSharedPreferences().getLong(key, 0);
        return time > 0 ? new Date(time) : null;
    }
}
