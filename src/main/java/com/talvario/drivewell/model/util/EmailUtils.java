package com.talvario.drivewell.model.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * E-mail address checks for the sign-in and invitation forms.
 */
public class EmailUtils {

    private EmailUtils() {
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }
}
