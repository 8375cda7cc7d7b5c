// Stand-in for the XUI library (com.xuexiang), which no registry here serves: only what the app calls.
package com.xuexiang.xui.widget.dialog.materialdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.Collection;

/**
 * A dialog built by its Builder on a platform AlertDialog: title, icon, content, a list of items,
 * a progress bar and two buttons.
 */
public class MaterialDialog {

    AlertDialog dialog;

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public void setContent(CharSequence content) {
        dialog.setMessage(content);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private SingleButtonCallback onPositive;
        private CharSequence[] items;
        private ListCallback listCallback;
        private int iconRes;
        private boolean progress;
        private boolean indeterminate;
        private int progressMax;
        private boolean horizontalProgress;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder negativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder items(Collection<?> collection) {
            items = new CharSequence[collection.size()];
            int i = 0;
            for (Object item : collection) {
                items[i++] = String.valueOf(item);
            }
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder iconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /**
         * The platform dialog shows its icon at the default size already.
         */
        public Builder limitIconToDefaultSize() {
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.progress = true;
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public Builder progressIndeterminateStyle(boolean horizontal) {
            this.horizontalProgress = horizontal;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public MaterialDialog show() {
            final MaterialDialog materialDialog = new MaterialDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(content)
                    .setCancelable(cancelable);
            if (iconRes != 0) {
                builder.setIcon(iconRes);
            }
            if (items != null) {
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView list = materialDialog.dialog.getListView();
                        View itemView = list.getChildAt(which - list.getFirstVisiblePosition());
                        if (listCallback != null) {
                            listCallback.onSelection(materialDialog, itemView, which, items[which]);
                        }
                    }
                });
            }
            if (progress) {
                // Without progressIndeterminateStyle(true) the bar gets the platform's default
                // spinner style, which stays indeterminate even for progress(false, max), whereas
                // XUI shows a horizontal bar filling toward max there.
                ProgressBar bar = horizontalProgress
                        ? new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
                        : new ProgressBar(context);
                bar.setIndeterminate(indeterminate);
                bar.setMax(progressMax);
                builder.setView(bar);
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onPositive != null) {
                            onPositive.onClick(materialDialog, DialogAction.POSITIVE);
                        }
                    }
                });
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null);
            }
            materialDialog.dialog = builder.create();
            // Platform Dialog.setCanceledOnTouchOutside(true) turns cancelable back on, so
            // cancelable(false) alone still lets this dialog be cancelled, unlike XUI, whose
            // cancelable(false) also clears cancel on outside touch.
            materialDialog.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            materialDialog.dialog.show();
            return materialDialog;
        }
    }
}
