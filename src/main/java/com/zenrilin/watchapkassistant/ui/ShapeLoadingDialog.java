package com.zenrilin.watchapkassistant.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog: a spinner beside a text that setLoadingText changes.
 */
public class ShapeLoadingDialog extends ProgressDialog {

    public ShapeLoadingDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public void setLoadingText(String text) {
        setMessage(text);
    }
}
