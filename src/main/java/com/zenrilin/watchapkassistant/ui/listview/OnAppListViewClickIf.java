/*
 * Callback taking the AppListView whose row button was clicked.
 */
package com.zenrilin.watchapkassistant.ui.listview;

public interface OnAppListViewClickIf {
    void onClick(AppListView appListView);
}
