package com.talvario.drivewell.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.talvario.drivewell.model.bus.BusProvider;

/**
 * A text field that tells the screen about the Back key that closes the soft keyboard: the key
 * event goes to the field before the keyboard takes it, and is posted on the bus.
 */
public class PreImeEditText extends AppCompatEditText {

    public PreImeEditText(Context context) {
        super(context);
    }

    public PreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreImeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            BusProvider.getInstance().post(event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
