/*
 * Builds the registration row for the local chapter and stores its trimmed text in
 * Profile.groupId. inflateField appends field_local_chapter to the shared LinearLayout and
 * registers the helper as a TextWatcher plus a focus-loss callback. It also shows the icon and top
 * divider when configured. The EditText is assigned only during inflation, so getEditText returns
 * null before that and the text-reading methods would fail.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;

public class LocalChapterField extends RegistrationField {

    EditText et;
    Context context;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public LocalChapterField(String fieldName, Context context, LinearLayout linear,
                                     LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldName, linear, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean isValid() {
        // Valid means non-blank; there is no minimum length here.
        return (!isEmpty());
    }

    @Override
    public Boolean isValidCustom() {
        // Null instead of true or false: no custom validation is offered for the chapter.
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Trimming first means a value of only spaces counts as empty, because matches("") needs
        // the whole string to be empty.
        return et.getText().toString().trim().matches("");
    }


    @Override
    public boolean hideFieldWithFacebook() {
        // The field is hidden only if hideWithFacebook is set and the helper's profile already has
        // a non-null groupId.
        return (hideWithFacebook && registrationHelper.p.groupId != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.field_local_chapter, linear, false);
        linear.addView(view);

        et = (EditText) view.findViewById(R.id.registerLocalChapterEditText);
        et.addTextChangedListener(registrationHelper);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Called only on blur, with this field and its trimmed text as arguments.
                    registrationHelper.notifyFieldsOnFocusChanged(LocalChapterField.this, et.getText().toString().trim());
                }
            }
        });

        // The icon view stays at its layout default unless a drawable was configured.
        if (icon != null) {
            iv = (ImageView) view.findViewById(R.id.registerLocalChapterImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = view.findViewById(R.id.registerLocalChapterLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public void fillProfile(Profile p) {
        // The chapter text goes into groupId, not into a field named after chapters.
        p.groupId = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        // Hands the trimmed text to registrationFragment and returns its answer unchanged.
        return registrationFragment.didFillProfileLocalChapter(p, et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField focusedField, String fieldValue){ return; }

}
