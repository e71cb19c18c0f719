/*
 * Shows a feedback dialog for a map event on a trip's detail screen: a comment is required, and a
 * speeding event also shows an expected speed limit field. Send checks the comment, then either
 * sends comment and speed through the parent activity or, when the account has no email, opens an
 * email prompt and sends later from a Profile event. A private subscriber, registered on the bus
 * only between onResume and onPause, handles the profile and feedback-response events. A
 * successful response shows a confirmation whose OK closes this dialog and ends the activity's
 * interactive mode; a failure logs analytics and shows an error dialog.
 */
package com.talvario.drivewell.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.MapEventType;
import com.talvario.drivewell.model.types.MapFeedbackResponse;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.EmailDialog;
import com.squareup.otto.Subscribe;

public class TripDetailFeedbackDialog extends AppCompatDialogFragment {
    public static final String TAG = "TripDetailFeedbackDialog";
    private static final String ARG_TYPE = "type";
    /**
     * Keeps register and unregister paired, so the subscriber is registered at most once and only
     * unregistered after a register.
     */
    boolean mIsLocalBusRegistered = false;
    AlertDialog dialog;
    Subscriber mSubscriber = new Subscriber();
    private RelativeLayout mSpeedFeedbackContainer;
    private EditText mExpectedSpeedLimit;
    private TextView mExpectedSpeedLimitUnits;
    private EditText mFeedbackComment;
    private TripDetailActivity mActivity;

    /**
     * Set when Send opens the email prompt; onProfileChanged sends only while this is true and
     * clears it first, so a second profile event does not send the feedback again.
     */
    private boolean mEmailDialogShown = false;

    /**
     * Use this factory rather than the bare constructor. mActivity is assigned only here and is
     * dereferenced in onCreateDialog; a dialog that the system recreates without it closes in
     * onCreate.
     */
    public static TripDetailFeedbackDialog newInstance(MapEventType mapEventType, TripDetailActivity parent) {
        TripDetailFeedbackDialog dialog = new TripDetailFeedbackDialog();

        // Supply parameters as an arguments.
        Bundle args = new Bundle();
        args.putParcelable(ARG_TYPE, mapEventType);
        dialog.setArguments(args);

        // The activity reference is not part of the arguments bundle, so it does not survive
        // recreation.
        dialog.mActivity = parent;

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated with its activity (the phone turned): newInstance did not run, and the marker
        // and event it was opened for went with the old activity, so it closes.
        if (mActivity == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        getContext().getResources();

        final MapEventType mapEventType = (MapEventType) getArguments().getParcelable(ARG_TYPE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View inflatedContent = getActivity().getLayoutInflater().inflate(R.layout.fragment_trip_feedback_dialog, null);
        builder.setView(inflatedContent);

        mSpeedFeedbackContainer = (RelativeLayout) inflatedContent.findViewById(R.id.speed_feedback_container);
        mExpectedSpeedLimit = (EditText) inflatedContent.findViewById(R.id.expected_speed_limit_edit);
        mExpectedSpeedLimitUnits = (TextView) inflatedContent.findViewById(R.id.expected_speed_limit_units);
        mFeedbackComment = (EditText) inflatedContent.findViewById(R.id.feedback_comment);

        // Only SPEEDING reveals the speed limit container; for other types the speed field stays
        // in the layout but empty, and an empty string is sent for it.
        if (mapEventType.equals(MapEventType.SPEEDING)) {
            showSpeeding();
        }

        // Title and optional message come from the activity's current marker, so a marker must be
        // selected before the dialog is created.
        builder.setTitle(mActivity.currentMarker.getTitle());
        String snippet = mActivity.currentMarker.getSnippet();
        if (snippet != null && !snippet.isEmpty()) {
            builder.setMessage(snippet);
        }
        // The Send listener is null here and attached in onShow instead, because AlertDialog's own
        // button handling dismisses the dialog on any click; the replacement keeps it open when
        // the comment is blank.
        builder.setPositiveButton("Send", null).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the button once the dialog exists on screen, which is why
                // this runs in the show listener.
                Button b = TripDetailFeedbackDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // check all fields to be filled if not give a warning

                        if (mFeedbackComment.getText().toString().trim().isEmpty()) {
                            mFeedbackComment.setError(getString(R.string.mapFeedbackCannotBeBlank));
                        } else {
                            // A null email defers sending: the email prompt is shown and the send
                            // happens in onProfileChanged once a profile with an email arrives.
                            String email = mActivity.mModel.getAccountManager().getUserEmail();
                            if (email == null) {
                                EmailDialog.newInstance(mActivity,
                                        getString(R.string.supportNeedEmailPrompt),
                                        null,
                                        getString(R.string.cancel))
                                        .show(mActivity.getFragmentManager(), TAG);
                                mEmailDialogShown = true;
                            } else {
                                mActivity.collectAndSendFeedbackData(mFeedbackComment.getText().toString().trim(), mExpectedSpeedLimit.getText().toString().trim());
                            }
                        }
                    }
                });
            }
        });

        dialog.show();

        return dialog;
    }

    /**
     * The units label keeps its layout text when miles are preferred; only the kilometre case
     * replaces it.
     */
    private void showSpeeding() {
        mSpeedFeedbackContainer.setVisibility(View.VISIBLE);
        if (!mActivity.isMilesPreferred()) {
            mExpectedSpeedLimitUnits.setText(R.string.mapFeedbackExpectedSpeedLimitKPH);
        }

        // bring up soft keyboard on this field
        mExpectedSpeedLimit.setFocusableInTouchMode(true);
        mExpectedSpeedLimit.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsLocalBusRegistered) {
            BusProvider.getInstance().register(mSubscriber);
            mIsLocalBusRegistered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsLocalBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsLocalBusRegistered = false;
        }
    }

    /**
     * Called from Subscriber, the object this class registers on the bus. Sends only when the
     * profile update succeeded, the email prompt came from this dialog, and the profile now
     * carries an email; a successful profile without email leaves the flag set so a later event
     * can still send.
     */
    @Subscribe
    public void onProfileChanged(Profile data) {

        // user is still on the dialog and we have gotten a successful response, we can fire feedback
        if (data.isSuccess) {
            if (mEmailDialogShown) {
                if (data.email != null) {
                    mEmailDialogShown = false;
                    mActivity.collectAndSendFeedbackData(mFeedbackComment.getText().toString().trim(), mExpectedSpeedLimit.getText().toString().trim());
                }
            }
        }

    }

    /**
     * A separate object is registered on the bus, so the handlers reach the dialog's state through
     * the enclosing instance.
     */
    private class Subscriber {
        @Subscribe
        public void onProfileChanged(Profile data) {
            TripDetailFeedbackDialog.this.onProfileChanged(data);
        }

        @Subscribe
        public void onMapFeedbackResponse(MapFeedbackResponse response) {
            CLog.v(TAG, "onMapFeedbackResponse "+response);
            if (response.isSuccess) {
                // The confirmation uses the platform AlertDialog on the activity, shown on top of
                // the still-open feedback dialog.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);

                builder.setTitle(R.string.supportEmailSuccessTitle)
                        .setMessage(R.string.supportEmailSuccessBody)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the feedback dialog and the activity's interactive mode end
                                // only when the user taps OK on the confirmation.
                                TripDetailFeedbackDialog.this.dialog.dismiss();
                                mActivity.stopInteractiveMode();
                            }
                        });
                builder.create().show();
            } else {
                // On failure the feedback dialog stays open with its text, so the user can press
                // Send again.
                mActivity.sendAnalyticsResolved( getString(R.string.analytics_response_map_feedback_failed),
                        getString(R.string.analytics_action_result), null, 0);
                new ErrorCodeToErrorMessage<MapFeedbackResponse>(TAG).showErrorInDialog(mActivity, response, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
            }
        }
    }


}
