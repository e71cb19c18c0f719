/*
 * Builds one styled text link for the registration screen from a field-type name and appends it to
 * the header or footer layout. The constructor inflates the view, sets its text and dispatches on
 * the type to apply a style, a typeface and a click action. The actions are a why-email dialog,
 * the PIN login screen or a web URL; nonClickable gets style only. The whyEmail and returningUser
 * handlers may set mShouldHideWithFaceook from the registration profile. The constructor reads
 * that flag afterwards to decide whether to add the view at all.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.registrationFields.EmailField;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.Profile;

public class ClickableTv {
    public enum FieldType{whyEmail,webLink,nonClickable,returningUser}
    private TextView mTv;
    Context mContext;
    RegistrationFragment mRegistrationFragment;
    EmailField mEmailField;
    String mUrl;
    private boolean mHideWithFacebook;
    Profile profile;
    /**
     * Set by the type handlers during construction; when true the view is never attached to the
     * layout.
     */
    private boolean mShouldHideWithFaceook=false;
    Typeface mDefaultTypeface;
    MarketingMaterial mWhyEmailMaterial;

    public ClickableTv(String fieldType, int textResource, String text, String url,boolean isFooter,
                       boolean hideWithFacebook, Context context, RegistrationFragment regFragment,
                       EmailField emailField, LayoutInflater inflater,
                       View rootView) {

        mContext = context;
        mRegistrationFragment  = regFragment;
        mEmailField = emailField;
        mUrl = url;
        mHideWithFacebook = hideWithFacebook;

        // Registration profile whose email and Facebook token decide whether the link is hidden.
        profile = mRegistrationFragment.registrationHelper.p;

        // Marketing text for the why-email popup; when it or its text is null, the why-email link
        // gets no click action.
        mWhyEmailMaterial = mRegistrationFragment.mModel.getMarketing().resolve("REGISTER_EMAIL_INFO_POPUP");

        mDefaultTypeface = Typeface.createFromAsset(mContext.getAssets(),
                mContext.getString(R.string.default_font));

        RelativeLayout clickableTvWrapper = (RelativeLayout)inflater.inflate(R.layout.clickable_tv, null,false);

        mTv = (TextView) clickableTvWrapper.findViewById(R.id.tvClickable);

        // A resource id of 0 means none was given, so the plain text argument is used instead.
        if(textResource!=0){
            mTv.setText(textResource);
        } else {
            mTv.setText(text);
        }


        // The string must match an enum constant name exactly, including case, or valueOf throws
        // IllegalArgumentException.
        FieldType type = FieldType.valueOf(fieldType);

        switch (type){
            case whyEmail:
                whyEmailClick();
                break;
            case returningUser:
                returningUserClick();
                break;
            case webLink:
                webLinkClick();
                break;
            case nonClickable:
                nonClickableLink();
                break;

        }

        // Must follow the switch, because the handlers set the hide flag checked here.
        LinearLayout headerLayout = (LinearLayout)rootView.findViewById(R.id.register_button_header);
        LinearLayout footerLayout = (LinearLayout)rootView.findViewById(R.id.register_button_footer);

        if(!mShouldHideWithFaceook) {
            if (isFooter) {
                footerLayout.addView(clickableTvWrapper);
            } else {
                headerLayout.addView(clickableTvWrapper);
            }
        }



    }

    public TextView getTv() {
        return mTv;
    }

    private void whyEmailClick() {
        // Only the context-taking setTextAppearance exists before API 23; the typeface is applied
        // afterwards so it overrides the style's font.
        if (Build.VERSION.SDK_INT < 23) {
            mTv.setTextAppearance(mContext, R.style.whyEmailTv);
        } else {
            mTv.setTextAppearance(R.style.whyEmailTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }

        if(mWhyEmailMaterial!=null && mWhyEmailMaterial.text!=null) {

            mTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mRegistrationFragment.buttonPressAnalytics(mRegistrationFragment
                            .getString(R.string.analytics_action_reg1_why_email));

                    mRegistrationFragment.mActivity.showDialog(mRegistrationFragment
                                    .getString(R.string.registerHelpTitle),
                            mWhyEmailMaterial.text, true, false);

                }
            });
        }

        // Hides the link when the profile already has a non-empty email and this field asked to be
        // hidden in that case.
        if((profile!=null && profile.email!=null && !profile.email.toString().equals("")) && mHideWithFacebook) {
                mShouldHideWithFaceook = true;
        }
    }

    private void returningUserClick() {
        if (Build.VERSION.SDK_INT < 23) {
            mTv.setTextAppearance(mContext, R.style.returningUserTv);
        } else {
            mTv.setTextAppearance(R.style.returningUserTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }
        mTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an email field the PIN screen opens with no address; otherwise it gets
                // the trimmed address typed so far.
                if (mEmailField==null) {
                    mRegistrationFragment.mActivity.showFragment("LoginRequestPinFragment",
                            LoginRequestPinFragment.newInstance());
                } else {

                    String emailAddress = mEmailField.mEmailEditText.getText().toString().trim();
                    mRegistrationFragment.mActivity.showFragment("LoginRequestPinFragment",
                            LoginRequestPinFragment.newInstance(emailAddress));
                }
            }
        });

        //TODO enable showing of returning user with FB present.
        if(profile.facebookToken!=null) {
            // When a Facebook token is present, visibility follows the hideWithFacebook argument.
            mShouldHideWithFaceook = mHideWithFacebook;
        }
    }


    private void webLinkClick() {
        if (Build.VERSION.SDK_INT < 23) {
            mTv.setTextAppearance(mContext, R.style.webLinkTv);
        } else {
            mTv.setTextAppearance(R.style.webLinkTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }

        mTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null or empty URL makes the click do nothing.
                if(mUrl!=null && !mUrl.equals("")) {

                    Intent showLink = new Intent(Intent.ACTION_VIEW);
                    showLink.setData(Uri.parse(mUrl));
                    mContext.startActivity(showLink);
                }
            }
        });
    }

    /**
     * Applies style and typeface only; no click listener is set.
     */
    private void nonClickableLink() {
        if (Build.VERSION.SDK_INT < 23) {
            mTv.setTextAppearance(mContext, R.style.nonClickableTv);
        } else {
            mTv.setTextAppearance(R.style.nonClickableTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }
    }



}
