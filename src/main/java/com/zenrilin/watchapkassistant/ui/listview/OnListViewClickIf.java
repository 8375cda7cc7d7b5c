/*
 * Callback taking the CommonListView whose row button was clicked.
 */
package com.zenrilin.watchapkassistant.ui.listview;

public interface OnListViewClickIf {
    void onClick(CommonListView commonListView);
}
