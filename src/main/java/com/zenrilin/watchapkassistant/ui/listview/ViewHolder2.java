package com.zenrilin.watchapkassistant.ui.listview;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's child views; AppListViewAdapter casts row tags to this type.
 */
class ViewHolder2 {

    ImageView ivImage;
    TextView tvName;
    TextView tvDesc;
    Button btn;

}
