/*
 * Lists the user's vehicles and lets them open a vehicle's details, start linking a tag to a
 * vehicle that has none, add a vehicle when the resource flag allows it, or open tag diagnostics
 * from the menu. The dashboard flag given to newInstance travels in the arguments bundle and is
 * read back in onActivityCreated and onBackPressed. onActivityCreated binds the views and builds
 * the adapter, and this must happen before onResume and onVehiclesChanged, which use them.
 * onResume shows the spinner and requests vehicles from the network or from local storage. The
 * Otto @Subscribe handler onVehiclesChanged receives the Vehicles result, hides the spinner,
 * refills the adapter and decides which sections are visible.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;
import com.squareup.otto.Subscribe;

public class VehiclesFragment extends DwFragment {

    public static String TAG = "VehiclesFragment";

    static final String ARG_IS_LAUNCHED_FROM_DASHBOARD = "is_launched_from_dashboard";

    /**
     * Starts true but is overwritten from R.bool.enableAddVehicles in onActivityCreated. It
     * decides whether the add button is shown and which intro text appears when there are no
     * vehicles.
     */
    private boolean IS_ADD_VEHICLE_ENABLED = true;

    private TextView mTitle;
    private TextView mBody;
    private TextView mHelp;
    private TextView mListHeader;
    private TextView mListEmpty;
    private ListView mListView;
    private View mAddVehicleButton;
    private ProgressBar mLoading;

    /**
     * Stays false until onActivityCreated copies it from the arguments bundle.
     */
    private boolean IS_LAUNCHED_FROM_DASHBOARD = false;

    private VehiclesAdapter mAdapter;

    /**
     * The flag goes into the arguments bundle, which Android keeps when it recreates the fragment,
     * so later reads of the flag do not depend on a field set by this method.
     */
    public static VehiclesFragment newInstance(boolean is_launched_from_dashboard) {
        VehiclesFragment f = new VehiclesFragment();

        CLog.v(TAG, "VehiclesFragment newInstance");

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD, is_launched_from_dashboard);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_vehicles;
        mTitleResId = R.string.menu_vehicles;
    }

    //this is where we fill the views in the view
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IS_ADD_VEHICLE_ENABLED = getResources().getBoolean(R.bool.enableAddVehicles);
        // The fragment must be created through newInstance, because getArguments() returns null
        // otherwise and this call would throw.
        IS_LAUNCHED_FROM_DASHBOARD = getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD);

        mTitle = (TextView) mFragmentView.findViewById(R.id.intro_header_title);
        mBody = (TextView) mFragmentView.findViewById(R.id.intro_header_body);
        mHelp = (TextView) mFragmentView.findViewById(R.id.enableTagHelp);

        // show the get started message
        mHelp.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedHelp)));

        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.TAG_INSTALL));
            }
        });

        TextView skip = (TextView) mFragmentView.findViewById(R.id.enableTagSkip);

        // The skip link appears only when both conditions hold. Otherwise it is set to GONE, so it
        // takes no layout space.
        if(IS_LAUNCHED_FROM_DASHBOARD && getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
            skip.setVisibility(View.VISIBLE);
            skip.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedSkip)));
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the app-wide static flag before switching to the tab screen, so any
                    // code that reads DwApp.SKIP_ENABLE_TAG_PROMPT afterwards sees the skip.
                    DwApp.SKIP_ENABLE_TAG_PROMPT = true;
                    mActivity.showFragment("TabFragment");
                }
            });
        }
        else {
            skip.setVisibility(View.GONE);
        }

        mListHeader = (TextView) mFragmentView.findViewById(R.id.vehicles_list_header);
        mAdapter = new VehiclesAdapter(mActivity);
        mListView = (ListView) mFragmentView.findViewById(R.id.vehiclesList);
        mListView.setAdapter(mAdapter);

        mListEmpty = (TextView) mFragmentView.findViewById(R.id.vehiclesList_empty);
        mAddVehicleButton = mFragmentView.findViewById(R.id.addVehicleButton);

        // Only the enabled case is handled here. onVehiclesChanged sets the button's visibility
        // either way once data arrives.
        if(IS_ADD_VEHICLE_ENABLED) {
            mAddVehicleButton.setVisibility(View.VISIBLE);
            mAddVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment(AddVehicleFragment.TAG);
                }
            });
        }

        mLoading = (ProgressBar)mFragmentView.findViewById(R.id.loading);
    }


    /**
     * The adapter starts empty and is filled only by onVehiclesChanged. Each row shows a title, a
     * body and a link button bound to one Vehicle.
     */
    class VehiclesAdapter extends ArrayAdapter<Vehicle> {

        public VehiclesAdapter(Context context) {
            super(context, R.layout.vehicle_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.vehicle_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.body = (TextView) convertView.findViewById(R.id.body);
                holder.button = (Button) convertView.findViewById(R.id.button);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            final Vehicle vehicle = getItem(position);
            // The title joins nickname, make and model in that order and skips null fields, adding
            // a space after each one. For example, nickname "Blue", make null and model "Civic"
            // give "Blue Civic " with a trailing space.
            StringBuilder sb = new StringBuilder();
            if (vehicle.nickname != null) {
                sb.append(vehicle.nickname).append(" ");
            }
            if (vehicle.make != null) {
                sb.append(vehicle.make).append(" ");
            }
            if (vehicle.model != null) {
                sb.append(vehicle.model).append(" ");
            }
            holder.title.setText(sb.toString());
            StringBuilder bodySb = new StringBuilder();
            // A vehicle with a tag address shows that address in the body and hides the link
            // button. A vehicle without one gets a visible button that starts the tag-scan screen
            // for its shortVehicleId.
            if (vehicle.tagMacAddress != null) {
                bodySb.append(vehicle.tagMacAddress).append(" ");
                // INVISIBLE keeps the button's space so rows stay aligned. Both branches must set
                // visibility because a recycled row would otherwise keep the button state of the
                // vehicle it showed before.
                holder.button.setVisibility(View.INVISIBLE);
            }
            else {
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showFragment(LinkTagScanFragment.TAG, LinkTagScanFragment.newInstance(vehicle.shortVehicleId));
                    }
                });
            }

            // fall back to the vehicle id when there is no name to show
            if (vehicle.vehicleId != null && sb.length() == 0) {
                // sb is empty only when nickname, make and model are all null, because each
                // appended field adds at least a space.
                holder.title.setText(vehicle.vehicleId);
            }

            holder.body.setText(bodySb.toString());

            // The listener is reassigned on every bind, so a recycled row opens the vehicle it
            // currently shows and not the earlier one.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment(VehicleDetailFragment.TAG, VehicleDetailFragment.newInstance(vehicle));
                }
            });
            return convertView;
        }
    }

    /**
     * One holder is cached per inflated row through setTag and read back through getTag in
     * getView.
     */
    static class ViewHolder {
        TextView title;
        TextView body;
        Button button;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner stays visible until onVehiclesChanged hides it.
        mLoading.setVisibility(View.VISIBLE);
        // With a network connection it pulls vehicles at once (Delay.NONE). Offline it loads the
        // vehicles already linked.
        if (mModel.isNetworkAvailable()) {
            mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
        } else {
            mModel.getVehicleTagsManager().loadLinkedVehicles();
        }
    }

    @Subscribe
    public void onVehiclesChanged(Vehicles vehicles) {
        CLog.v(TAG, "onVehiclesChanged " + vehicles);
        // The spinner is hidden before the success check. A failed result therefore only hides the
        // spinner and leaves the text, list and buttons as they were.
        mLoading.setVisibility(View.GONE);
        if (vehicles.isSuccess) {
            boolean showIntro = true;
            boolean showList = false;
            boolean showHint = false;
            boolean hasVehicles = false;

            if(vehicles.vehicles != null && (vehicles.vehicles.size() != 0)) {
                // set the intro header
                mTitle.setText(R.string.vehicle_intro_title);
                mBody.setText(Html.fromHtml(mActivity.getString(R.string.vehicle_intro_body)));

                // show the list of vehicles
                showIntro = true;
                showList = true;
                showHint = false;
                hasVehicles = true;
            }
            else {
                // With no vehicles, enabled adding shows the add-vehicle intro with the app name
                // inserted through String.format. Otherwise the intro is hidden and the help hint
                // is shown.
                if(IS_ADD_VEHICLE_ENABLED) {
                    // no vehicles, show standard intro message for adding vehicles
                    mTitle.setText(R.string.vehicle_intro_title_add_vehicle);
                    mBody.setText(Html.fromHtml(String.format(getString(R.string.vehicle_intro_body_add_vehicle), getString(R.string.app_name))));
                    showIntro = true;
                }
                else {
                    showIntro = false;
                    showHint = true;
                }

                // The list area is hidden only in this case. For example, a launch from the
                // dashboard with adding enabled and zero vehicles shows the intro and add button,
                // without the list header or empty text.
                if(IS_LAUNCHED_FROM_DASHBOARD && IS_ADD_VEHICLE_ENABLED) {
                    showList = false;
                }
                else {
                    showList = true;
                }
            }

            // also be sure to rewrite the array data accordingly, get any new changes, if necessary
            if(vehicles.vehicles != null && vehicles.vehicles.size() > 0) {
                mAdapter.clear();
                mAdapter.addAll(vehicles.vehicles);
                mAdapter.notifyDataSetChanged();
            }

            mTitle.setVisibility(showIntro ? View.VISIBLE : View.GONE);
            mBody.setVisibility(showIntro ? View.VISIBLE : View.GONE);
            mListHeader.setVisibility(showList ? View.VISIBLE : View.GONE);
            // The list and its empty-state text are mutually exclusive, chosen by hasVehicles, and
            // both appear only when showList is true.
            mListView.setVisibility(hasVehicles && showList ? View.VISIBLE : View.GONE);
            mListEmpty.setVisibility(!hasVehicles && showList ? View.VISIBLE : View.GONE);
            mAddVehicleButton.setVisibility(IS_ADD_VEHICLE_ENABLED ? View.VISIBLE : View.GONE);
            mHelp.setVisibility(showHint ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        // Reads the flag from the arguments again. Returning true reports that the press was
        // handled by finishing the activity, and false reports that it was not handled here.
        if(getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD)) {
            // we have been launched from the dashboard, so finish the activity
            mActivity.finish();
            return true;
        }
        else
            return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        CLog.v(TAG, "onCreateOptionsMenu");
        // Adds the tag diagnostics item, which onOptionsItemSelected handles by opening
        // TagDiagnosticsFragment.
        inflater.inflate(R.menu.menu_tag_diagnostics, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_tag_diagnostics) {
            mActivity.showFragment(TagDiagnosticsFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
