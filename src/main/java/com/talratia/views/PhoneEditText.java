/*
 * Every edit reaches onPhoneTextChanged through the text watcher, which rewrites the text into its
 * formatted form and then recomputes validity. The two allowance setters also recompute validity,
 * because they can change it without any edit. Validity is cached in a flag, so the listener runs
 * only when the result actually flips. The formatting flag guards the rewrite: replacing the
 * Editable fires the watcher again, and that nested call must return at once.
 */
package com.talratia.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText for phone numbers. The digits typed are shown as 555-1234 or (555) 555-1234. A
 * number is valid with 10 digits, with 7 where seven digits are allowed, and empty where empty is
 * allowed; a listener hears when the validity changes.
 */
public class PhoneEditText extends EditText {
    private boolean sevenDigitValid;
    private boolean emptyValid;
    private boolean valid;
    /**
     * True only while the text is being replaced by its formatted form, so the watcher call that
     * the replace itself triggers does nothing.
     */
    private boolean formatting;
    private Runnable validityChangeListener;

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
        // Seeds the cached flag from any text the super constructor already set, before the
        // watcher is attached, so the listener hears only later flips.
        valid = computeValid();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onPhoneTextChanged(s);
            }
        });
    }

    /**
     * Returns the digits of the text, without the formatting.
     */
    public String getDigits() {
        // Keeps only ASCII digits, so "(555) 555-1234" gives "5555551234".
        return getText().toString().replaceAll("[^0-9]", "");
    }

    public void setSevenDigitValid(boolean sevenDigitValid) {
        this.sevenDigitValid = sevenDigitValid;
        // A setter can flip validity with no edit: seven digits become valid the moment this turns
        // true, and the listener hears it.
        updateValidity();
    }

    public void setEmptyValid(boolean emptyValid) {
        this.emptyValid = emptyValid;
        updateValidity();
    }

    public void setValidityChangeListener(Runnable listener) {
        this.validityChangeListener = listener;
    }

    private void onPhoneTextChanged(Editable s) {
        if (formatting)
            return;
        String formatted = format(getDigits());
        // Rewrites only when the text differs from its formatted form, which avoids a needless
        // replace and cursor move.
        if (!formatted.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
            // The added separators shift positions, so the cursor is put at the end after each
            // rewrite, even when the edit was in the middle of the number.
            setSelection(getText().length());
        }
        updateValidity();
    }

    /**
     * Formats up to 7 digits as 555-1234 and 8 to 10 as (555) 555-1234; longer input stays bare.
     */
    static String format(String digits) {
        int n = digits.length();
        // For example, "555" comes back as "555", and an eleven-digit "15555551234" is left bare.
        if (n <= 3 || n > 10)
            return digits;
        if (n <= 7)
            return digits.substring(0, 3) + "-" + digits.substring(3);
        String area = digits.substring(0, 3);
        String rest = digits.substring(3);
        // For example, "12345678" splits into "123" and "45678" and gives "(123) 456-78".
        return "(" + area + ") " + (rest.length() <= 3 ? rest : rest.substring(0, 3) + "-" + rest.substring(3));
    }

    private boolean computeValid() {
        int n = getDigits().length();
        // Eight or nine digits are never valid, and seven digits count only with the allowance on.
        return n == 10 || (n == 7 && sevenDigitValid) || (n == 0 && emptyValid);
    }

    private void updateValidity() {
        boolean newValid = computeValid();
        if (newValid != valid) {
            valid = newValid;
            if (validityChangeListener != null)
                validityChangeListener.run();
        }
    }
}
