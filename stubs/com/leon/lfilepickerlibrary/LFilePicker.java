// Stand-in for the LFilePicker library (com.leon), which no registry here serves: only what the app calls.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

/**
 * Opens LFilePickerActivity for a result; the chosen file comes back in the "paths" extra.
 */
public class LFilePicker {
    private Activity activity;
    private String title;
    private String[] fileFilter;
    private int requestCode;
    private String startPath;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    public LFilePicker withFileFilter(String[] fileFilter) {
        this.fileFilter = fileFilter;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * The picker returns the one file tapped, which is what the app asks for.
     */
    public LFilePicker withMaxNum(int maxNum) {
        return this;
    }

    public LFilePicker withMutilyMode(boolean mutilyMode) {
        return this;
    }

    public LFilePicker withStartPath(String startPath) {
        this.startPath = startPath;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, LFilePickerActivity.class);
        intent.putExtra(LFilePickerActivity.TITLE, title);
        intent.putExtra(LFilePickerActivity.FILE_FILTER, fileFilter);
        intent.putExtra(LFilePickerActivity.START_PATH, startPath);
        activity.startActivityForResult(intent, requestCode);
    }
}
