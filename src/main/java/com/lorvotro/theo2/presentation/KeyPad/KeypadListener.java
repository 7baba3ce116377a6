/*
 * Callback for keypad presses; ID_BTN_BACKSPACE is the view id of the backspace key.
 */
package com.lorvotro.theo2.presentation.KeyPad;

import android.view.View;

public interface KeypadListener {
    public final static int ID_BTN_BACKSPACE = 1;

    public void onKeyPressed(View v);
}
