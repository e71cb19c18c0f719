package com.talvario.drivewell.widgets;

import android.view.View;
import android.widget.TextView;

/**
 * The app's standard button: a layout that takes the clicks, with a text and a progress view
 * that replaces the text while the request the button started is running. A disabled or loading
 * button takes no clicks.
 */
public class StandardButtonHelper {
    private final View mLayout;
    private final TextView mText;
    private final View mLoading;
    private boolean mEnabled = true;
    private boolean mLoadingShown = false;

    public StandardButtonHelper(View root, int layoutId, int textId, int loadingId) {
        mLayout = root.findViewById(layoutId);
        mText = (TextView) root.findViewById(textId);
        mLoading = root.findViewById(loadingId);
        update();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        update();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setLoading(boolean loading) {
        mLoadingShown = loading;
        update();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mLayout.setOnClickListener(listener);
    }

    public boolean performClick() {
        if (!mEnabled || mLoadingShown) {
            return false;
        }
        return mLayout.performClick();
    }

    private void update() {
        mLayout.setEnabled(mEnabled && !mLoadingShown);
        mText.setEnabled(mEnabled);
        mText.setVisibility(mLoadingShown ? View.INVISIBLE : View.VISIBLE);
        mLoading.setVisibility(mLoadingShown ? View.VISIBLE : View.GONE);
    }
}
