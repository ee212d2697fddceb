/*
 * An EditText that applies the app typeface in each of its constructors. It also tells an optional
 * listener when the back key is released before the input method handles it, and passes the
 * listener the current text.
 */
package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.sollezo.interfaces.EditTextImeBackListener;
import com.sollezo.utils.FontUtils;

/**
 * An EditText in the app font that reports the back key which closes its keyboard.
 */
public class MegEditText extends AppCompatEditText {

    private EditTextImeBackListener onImeBackListener;

    public MegEditText(Context context) {
        super(context);
        FontUtils.applyAppTypeface(this);
    }

    public MegEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.applyAppTypeface(this);
    }

    public MegEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontUtils.applyAppTypeface(this);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        this.onImeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up of back is reported, so one press gives one call; a null getText() gives
        // an empty string.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onImeBackListener != null) {
            onImeBackListener.onImeBack(this, getText() != null ? getText().toString() : "");
        }
        // The listener never consumes the event, and the default handling still runs.
        return super.onKeyPreIme(keyCode, event);
    }
}
