/*
 * Sample app input: a subclass of a replaced class (android.app.Dialog) with its own show().
 */
package com.example.app;

import android.app.Dialog;
import android.content.Context;

public class SampleDialog extends Dialog {

    public SampleDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        setTitle("sample");
    }
}
