/*
 * Supplies an edit field's settings: password visibility, upper case, and input filters.
 */
package aca.libs.listeners;

import android.text.InputFilter;

public interface AfvConfigEditTextListener {
    public boolean isVisiblePassword();
    public boolean isUpperCase();
    public InputFilter[] getInputFilter();
}
