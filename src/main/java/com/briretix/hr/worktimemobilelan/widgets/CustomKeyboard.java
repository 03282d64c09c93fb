/*
 * Keyboard view that makes each tagged descendant a key once inflation finishes and, on each
 * click, commits that key's tag into whichever input connection was set last.
 */
package com.briretix.hr.worktimemobilelan.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.briretix.hr.worktimemobilelan.utils.ViewUtil;

/**
 * On-screen keyboard that types into the field whose input connection it is given: a click on a
 * key (any view inside it carrying a tag) commits the key's tag text.
 */
public class CustomKeyboard extends LinearLayout implements View.OnClickListener {

    private InputConnection inputConnection;

    public CustomKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the layout's children are inflated, so nested keys are found; views added
        // later get no listener.
        for (View key : ViewUtil.getAllChildren(this)) {
            if (key.getTag() != null) {
                key.setOnClickListener(this);
            }
        }
    }

    public void setInputConnection(InputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    @Override
    public void onClick(View key) {
        // Until a connection is set, clicks are dropped.
        if (inputConnection != null) {
            // Cursor position 1 puts the cursor right after the committed text, so successive keys
            // append.
            inputConnection.commitText(key.getTag().toString(), 1);
        }
    }
}
