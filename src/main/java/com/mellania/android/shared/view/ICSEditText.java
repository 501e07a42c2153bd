/*
 * An EditText whose owner can register a listener that sees each key before the input method does;
 * a true return consumes the key, otherwise default handling runs.
 */
package com.mellania.android.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ICSEditText extends EditText {
    /**
     * Null until set, in which case every key gets default handling.
     */
    private OnKeyPreImeListener keyPreImeListener;

    public ICSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Let the listener consume the key event before the default handling.
        if (keyPreImeListener != null && keyPreImeListener.handleKeyPreIme(keyCode, event))
            return true;

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Passing null removes the listener.
     */
    public void setKeyPreImeListener(OnKeyPreImeListener listener) {
        this.keyPreImeListener = listener;
    }

    public interface OnKeyPreImeListener {
        public boolean handleKeyPreIme(int keyCode, KeyEvent event);
    }
}
