/*
 * EditText that limits typing to plain text in a fixed set of Unicode ranges, and gives up focus
 * when Back is released before the keyboard handles it. The input filter runs on every edit and
 * rebuilds the inserted text from allowed characters only.
 */
package com.dordator.expenses;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextIME extends EditText {

    public EditTextIME(Context context) {
        super(context);
        applyInputFilter();
    }

    public EditTextIME(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyInputFilter();
    }

    private void applyInputFilter() {
        setInputType(InputType.TYPE_CLASS_TEXT);

        setFilters(new  InputFilter[]{new InputFilter(){
            @Override
            public CharSequence filter(CharSequence source,
                                       int start, int end, Spanned dest, int dstart, int dend) {
                String filteredSource = "";
                // Deletions arrive as an empty source, and returning it unchanged lets them
                // through.
                if(source.equals("")){
                    return source;
                }

                String sourceString = source.toString();
                for (int i = 0; i < source.length(); i++) {

                    // Each character is tested alone, and characters outside the class are
                    // dropped. Because a String is returned, any spans on the source are lost.
                    String sourceChar = sourceString.substring(i,i+1);
                    String pat = "[\\u4E00-\\u9FA5\\u0020-\\u0021\\u0023-\\u0026\\u0028-\\u003F\\u0041-\\u00A5\\u00C0-\\u03FF\\u0400-\\u04FF\\u0590-\\u074F\\u0E00-\\u0E5B\\u1100-\\u11FF\\u1700-\\u1715\\u20A0-\\u20C0\\u3130-\\u318E\\uA960-\\uA97C\\uAC00-\\uD7A3\\uD7B0-\\uD7FB\\u3040-\\u30FF]+";
                    if (sourceChar.matches(pat))
                    {
                        filteredSource =filteredSource + sourceChar;
                    }
                }

                return filteredSource;
            }
        }});
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            this.clearFocus();
            // Returning false leaves the event unconsumed, so the keyboard still closes after
            // focus is cleared.
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
