package com.zenrilin.watchapkassistant.ui.listview;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's child views; CommonListViewAdapter and AppListViewAdapter keep it in the row tag.
 */
class ViewHolder {

    ImageView ivImage;
    TextView tvName;
    TextView tvDesc;
    Button btn;

}
