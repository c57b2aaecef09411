/*
 * Abstract focus-change listener that carries one arbitrary object fixed at construction and
 * readable through getHelperObject1; subclasses still implement onFocusChange.
 */
package aca.libs.listeners;

import android.view.View;

public abstract class OnAfvFocusChangeListener implements View.OnFocusChangeListener {
    private final Object _objHelperObject1;

    public OnAfvFocusChangeListener(Object objHelperObject1) {
        this._objHelperObject1 = objHelperObject1;
    }

    public Object getHelperObject1() {
        return this._objHelperObject1;
    }
}
