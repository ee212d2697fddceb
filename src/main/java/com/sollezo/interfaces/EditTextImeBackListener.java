package com.sollezo.interfaces;

import com.sollezo.widget.MegEditText;

/**
 * Told when the back key closes the soft keyboard of a MegEditText.
 */
public interface EditTextImeBackListener {

    void onImeBack(MegEditText megEditText, String value);
}
