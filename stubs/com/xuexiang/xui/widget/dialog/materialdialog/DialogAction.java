// Stand-in for the XUI library (com.xuexiang), which no registry here serves: only what the app calls.
package com.xuexiang.xui.widget.dialog.materialdialog;

/**
 * The dialog button a callback was called for.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
