/*
 * Drives the vehicle tag linking screen: tag scanning starts through the vehicle tags manager when
 * the screen resumes and stops when it pauses, and the manager reports back through the
 * VehicleTagLinkingListener callbacks. When a tag is detected, a confirmation dialog either
 * confirms the link or restarts scanning. When linking fails, scanning stops and, depending on the
 * reason, a dismiss-only failure dialog appears, a retry/cancel dialog appears, or scanning
 * silently restarts. On completion, scanning stops and the success screen is shown, while failure
 * paths end on the vehicles list. The vehicle id is kept only in the fragment arguments set by
 * newInstance.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.VehicleTagLinkingError;
import com.talvario.drivewell.model.types.VehicleTagLinkingListener;
import com.talvario.drivewell.service.CLog;

public class LinkTagScanFragment extends DwFragment implements VehicleTagLinkingListener {

    /**
     * Public tag string that callers pass to showFragment to navigate here, the same way this
     * class navigates by VehiclesFragment.TAG and LinkTagSuccessFragment.TAG.
     */
    public static String TAG = "LinkTagScanFragment";
    /**
     * Argument key for the vehicle id; newInstance writes it and getVehicleId reads it back, so
     * both must use this key.
     */
    static final String ARG_VEHICLE_ID = "vehicle_id";


    /**
     * Returns a new instance of this fragment for the given vehicle.
     */
    public static LinkTagScanFragment newInstance(long vehicleId) {
        LinkTagScanFragment fragment = new LinkTagScanFragment();
        // The id goes into the arguments Bundle rather than a field, so it is still available when
        // Android recreates the fragment from its arguments.
        Bundle args = new Bundle();
        args.putLong(ARG_VEHICLE_ID, vehicleId);
        fragment.setArguments(args);
        CLog.v(TAG, "LinkTagScanFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and title for this screen are handed over through fields inherited from
        // DwFragment.
        mLayoutResId = R.layout.fragment_link_tag_scan;
        mTitleResId = R.string.menu_link_tag;
    }

    @Override
    public void onResume() {
        // Scanning is tied to the resumed state: each beginLinkingTag here is paired with
        // finishLinkingTag in onPause, so scanning does not continue while the screen is paused.
        super.onResume();
        // start scanning for tags
        mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop scanning for tags
        mModel.getVehicleTagsManager().finishLinkingTag();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The WebView is looked up through the activity's view hierarchy rather than through the
        // fragment view.
        WebView tagButtonPress = (WebView) mActivity.findViewById(R.id.tag_button_press);

        // The animation URL comes from marketing material keyed TAG_ACTIVATION_GIF_LINK; when the
        // entry or its url is null, the error is logged and the WebView is left unloaded.
        MarketingMaterial gif = mModel.getMarketing().resolve("TAG_ACTIVATION_GIF_LINK");
        if (gif != null && gif.url != null) {
            tagButtonPress.loadUrl(gif.url);
        } else {
            CLog.e(TAG, "Missing TAG_ACTIVATION_GIF_LINK");
        }
    }

    /**
     * Reads the id stored by newInstance; if the key is absent, getLong returns 0.
     */
    private long getVehicleId() {
        return getArguments().getLong(ARG_VEHICLE_ID);
    }

    /**
     * Used after a rejected confirmation, a retry, and read/write failures: finishing first ends
     * the current linking session so that beginLinkingTag starts a fresh one for the same vehicle
     * and listener.
     */
    void restartScanning() {
        // stop scanning for tags
        mModel.getVehicleTagsManager().finishLinkingTag();

        // start scanning for tags
        mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());
    }

    // VehicleTagLinkingListener methods

    @Override
    public void onTagLinkingConfirm(String tag, boolean mightBeBlinking, boolean mightBeVibrating) {
        // Builds a modal dialog that names the detected tag and asks the user to decide on it.
        CLog.d(TAG, "onTagLinkingConfirm");

        // One listener serves both buttons: positive confirms the link through the manager,
        // negative restarts scanning, and any other button value is ignored.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mModel.getVehicleTagsManager().confirmLinkingTag();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        restartScanning();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tagLinkDetectTitle);

        // When the tag may blink or vibrate, the manager is asked to trigger that indication first
        // so the user can match the dialog to the physical tag; otherwise the dialog only asks
        // whether the tag is theirs. Both message strings take the tag as their format argument.
        if (mightBeBlinking || mightBeVibrating) {
            mModel.getVehicleTagsManager().indicateLinkingTag(mightBeVibrating, mightBeBlinking);
            builder.setMessage(String.format(getString(R.string.tagLinkBlink), tag));
            builder.setPositiveButton(R.string.tagLinkBlinkConfirmButton, listener);
            builder.setNegativeButton(R.string.tagLinkBlinkNegative, listener);
        } else {
            builder.setMessage(String.format(getString(R.string.tagLinkConfirmRequest), tag));
            builder.setPositiveButton(R.string.tagLinkConfirm, listener);
            builder.setNegativeButton(R.string.tagLinkNotMine, listener);
        }

        // Not cancelable, so the dialog closes only through one of its buttons and the flow
        // continues through either confirm or restart.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onTagLinkingFailed(long vehicleId, String tag, VehicleTagLinkingError reason) {
        CLog.d(TAG, "onTagLinkingFailed");

        // stop scanning for tags
        mModel.getVehicleTagsManager().finishLinkingTag();

        // Each reason leads to one of three outcomes: showFailureDialog ends on the vehicles list,
        // showRetryCancelDialog lets the user rescan or leave, and read/write errors restart
        // scanning with no dialog. For example, SERVER_ERROR_TAG_ALREADY_LINKED offers a retry,
        // while SERVER_ERROR_VEHICLE_ALREADY_LINKED does not.
        switch (reason) {
            case SCANNING_ERROR_TAG_NOT_FOUND:
                // This message, like the unknown and unsupported ones, embeds reason.toString()
                // through its format string.
                showFailureDialog(String.format(getString(R.string.tag_linking_error_tag_not_found), reason.toString()));
                break;

            case SCANNING_ERROR_NO_TAGS_FOUND:
                showRetryCancelDialog(getString(R.string.tag_linking_error_no_tags_found));
                break;

            case SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE:
                showFailureDialog(getString(R.string.tag_linking_error_network_failure));
                break;

            case SERVER_ERROR_VEHICLE_ALREADY_LINKED:
                showFailureDialog(getString(R.string.tag_linking_error_vehicle_already_linked));
                break;

            case SERVER_ERROR_TAG_ALREADY_LINKED:
                showRetryCancelDialog(getString(R.string.tag_linking_error_tag_already_linked));
                break;

            case SERVER_ERROR_UNKNOWN:
                showFailureDialog(String.format(getString(R.string.tag_linking_error_unknown), reason.toString()));
                break;

            case ERROR_READ_FROM_TAG_FAILED:
                restartScanning();
                break;

            case ERROR_WRITE_TO_TAG_FAILED:
                restartScanning();
                break;

            case ERROR_UNSUPPORTED_INDICATION_MODE:
                showFailureDialog(getString(R.string.tag_linking_error_unsupported_indication));
                break;

            // Catches any enum value not listed above, so such reasons still end in a failure
            // dialog.
            default:
                showFailureDialog(String.format(getString(R.string.tag_linking_error_unsupported), reason.toString()));
                break;
        }
    }

    /**
     * Retry restarts scanning for the same vehicle; Cancel ends the linking session and returns to
     * the vehicles list.
     */
    private void showRetryCancelDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tagLinkFailedTitle);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.tagLinkRetry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restartScanning();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mModel.getVehicleTagsManager().finishLinkingTag();
                showVehiclesFragment();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showFailureDialog(String errorMessage) {
        // Linking is ended before the dialog appears, so the only way forward is the OK button
        // back to the vehicles list.
        mModel.getVehicleTagsManager().finishLinkingTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tagLinkFailedTitle);
        builder.setMessage(errorMessage);
        builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                showVehiclesFragment();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Every failure and cancel path reaches the vehicles list through this single navigation call.
     */
    private void showVehiclesFragment() {
        mActivity.showFragment(VehiclesFragment.TAG);
    }

    @Override
    public void onTagLinkingComplete(long vehicleId, String tag) {
        // Scanning is stopped before navigating, so the success screen opens with no linking
        // session running.
        CLog.d(TAG, "onTagLinkingComplete");

        // stop scanning for tags
        mModel.getVehicleTagsManager().finishLinkingTag();

        // Go to success confirmation fragment
        mActivity.showFragment(LinkTagSuccessFragment.TAG);
    }
}
