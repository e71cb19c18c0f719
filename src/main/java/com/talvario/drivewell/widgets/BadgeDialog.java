/*
 * Shows one badge as a full-screen, untitled dialog fragment. newInstance fills in the title,
 * message, image URL, summary and achieved state, using defaults for nulls, and onCreateDialog
 * inflates the badge layout and binds them. An achieved badge gets colored backgrounds and an
 * image Picasso loads from the URL. When sharing is requested, it also gets a share button that
 * hands marketing texts and the screenshot area to the host TabActivity kept by onAttach. An
 * unachieved badge shows gray backgrounds and a placeholder drawable. Title, message, URL, summary
 * and achieved state are written to the saved-instance bundle and read back in onCreate.
 */
package com.talvario.drivewell.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.drivewell.model.MarketingManager;
import com.talvario.drivewell.model.Model;
import com.squareup.picasso.Picasso;

public class BadgeDialog extends DialogFragment {

    ImageView dialogBadgeImage;
    TextView dialogTitle;
    TextView dialogMessage;
    TextView dialogSummary;
    LinearLayout bottomLayout;

    String mTitle;
    String mMessage;
    String mUrl;
    String mSummary;
    boolean mIsAchieved;
    boolean mShareEnabled;

    ImageView mShareButton;

    Button closeButton;
    String TAG = "BadgeDialog";
    Context mContext;

    /**
     * Set only when sharing is enabled; passed to TabActivity.share as the view to share.
     */
    private View mScreenShotView;
    /**
     * The host activity, cast in onAttach; share clicks do nothing while it is null.
     */
    private TabActivity mShareActivity;
    private Model mModel;

    /**
     * The framework recreates fragments through this no-argument constructor, so values arrive
     * through newInstance or the saved bundle rather than constructor arguments.
     */
    public BadgeDialog(){};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh instance whose fields newInstance already set; otherwise the
        // values are read back under the same keys onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("badge_title");
            mMessage = savedInstanceState.getString("badge_message");
            mUrl = savedInstanceState.getString("badge_url");
            mSummary = savedInstanceState.getString("badge_summary");
            mIsAchieved = savedInstanceState.getBoolean("badge_achieved");
            // The context given to newInstance is not in the bundle, so the activity is used for
            // Picasso instead.
            mContext = getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("badge_title", mTitle);
        outState.putString("badge_message", mMessage);
        outState.putString("badge_url", mUrl);
        outState.putString("badge_summary", mSummary);
        outState.putBoolean("badge_achieved", mIsAchieved);
    }


    public static BadgeDialog newInstance(String title, String message, String url, String summary, boolean isAchieved, Context context, Model model, boolean shareEnabled) {
        BadgeDialog f = new BadgeDialog();

        f.mTitle = (title != null)? title : "No titile";
        // Only the message is trimmed; the title and summary are kept exactly as passed.
        f.mMessage = (message != null)? message.trim() : "No message";
        f.mUrl = (url != null)? url : "https://encrypted-tbn1.gstatic.com/images?q=tbn:ANd9GcQPMmWMkmz6gsijN-HgEnRGJYydxV-82vsPuC3J3sgW9QffV9H9";
        f.mSummary = (summary != null)? summary : "No summary";
        f.mIsAchieved = isAchieved;
        // Sharing needs both the flag and an achieved badge: shareEnabled true with isAchieved
        // false gives false and hides the share button.
        f.mShareEnabled = shareEnabled && isAchieved; // share is required and badge is achieved
        f.mModel = model;
        f.mContext = context;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_dialog_badge);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeButton = (Button) dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        mShareButton = (ImageView) dialog.findViewById(R.id.share_button);
        if (mShareEnabled){
            mShareButton.setVisibility(View.VISIBLE);
            // get the shareable screen view
            mScreenShotView = dialog.findViewById(R.id.screenshot_area);
        } else {
            mShareButton.setVisibility(View.GONE);

        }
        // The listener is attached in both branches, but a button set to GONE receives no clicks.
        mShareButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarketingManager marketingManager = mModel.getMarketing();
                    if (mShareActivity != null) {
                        // The badge share text is a format string into which the badge title is
                        // inserted.
                        mShareActivity.share(marketingManager.resolve("SHARE_TITLE_BADGE").text,
                                marketingManager.resolve("SHARE_URL").text,
                                String.format(marketingManager.resolve("SHARE_TEXT_BADGE").text, mTitle), mScreenShotView);
                    }
                }
            });

        dialogBadgeImage = (ImageView) dialog.findViewById(R.id.dialog_badge_image);
        dialogTitle = (TextView)dialog.findViewById(R.id.title);
        dialogTitle.setText(mTitle);
        dialogMessage = (TextView)dialog.findViewById(R.id.message_dialog);
        dialogMessage.setText(mMessage);
        dialogSummary = (TextView)dialog.findViewById(R.id.summaryDialog);
        dialogSummary.setText(mSummary);

        View shareLayout = dialog.findViewById(R.id.share_layout);
        bottomLayout = (LinearLayout)dialog.findViewById(R.id.bottom_layout);
        if (mIsAchieved){
            shareLayout.setBackgroundResource(R.drawable.badge_dialog_title);
            dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close);
            Picasso.with(mContext).load(mUrl).into(dialogBadgeImage); // Load http image from web into image view.
        } else {
            shareLayout.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom_gray);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close_gray);
            dialogBadgeImage.setImageResource(R.drawable.achievement_no_data); // Load drawable into image view.
        }
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a TabActivity; any other activity makes this cast throw
        // ClassCastException.
        mShareActivity = (TabActivity) activity;
    }

    public String getTitle() {
        return mTitle;
    }

}
