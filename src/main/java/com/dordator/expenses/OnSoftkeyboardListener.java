/*
 * Declares one callback, onSoftkeyboard, which passes its implementer a ListView2.
 */
package com.dordator.expenses;

public interface OnSoftkeyboardListener {
    public void onSoftkeyboard(ListView2 lv);
}
