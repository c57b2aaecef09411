/*
 * Holds a success flag, an optional attached object and a list of message strings, and renders
 * those messages as numbered lines joined by newlines.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Classe de métodos e propriedades para tratar valor de retorno das rotinas.
 * Uso: instanciar o elemento, p ex.: oResult = new AfvResult();
 */
public class AfvResult extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    private boolean _bResult; // result of operation
    private Object _oTag; // pointer to another object (set or get)

    /**
     * Constructor  
     */
    public AfvResult() {

        // A result built without arguments starts as successful and has no tag.
        this(true);
    }

    public AfvResult(final boolean result) {

        this._bResult = result;
        this._oTag = null;
    }

    @Override
    public Object clone() {
        final Object cl = super.clone();
        // The copy gets the same flag, the same tag reference (the tagged object is shared, not
        // duplicated) and every message in the same order.
        final AfvResult result = new AfvResult(this._bResult);
        result._oTag = this._oTag;
        result.addAll(this);
        return result == null ? (AfvResult) cl : result;
    }

    public void setResult(boolean result) {

        this._bResult = result;
    }

    public boolean isResult() {

        return this._bResult;
    }

    public void setTag(Object tag) {

        this._oTag = tag;
    }

    public Object getTag() {

        return this._oTag;
    }

    @Override
    @NonNull
    public String toString() {
          
        final StringBuilder messageResult = new StringBuilder();
        
        for (int i = 0; i < super.size(); i++) {
           
            // Numbers come from list positions, and blank entries are skipped but still use up a
            // number: ["a", "", "b"] gives "1 - a" and "3 - b".
            final int indicator = i + 1;
            final String  message = super.get(i);
            
            if(!StringUtils.isBlank(message)) {
                
                // The newline goes only between printed entries, so the text has no trailing
                // newline and is empty when every message is blank.
                if(messageResult.length() > 0) {
                
                    messageResult.append("\n");
                }
                
                messageResult.append(String.format(Locale.getDefault(), "%d - %s", indicator, message));
            }
        }
        
        return messageResult.toString();
    }
}
