package com.zenrilin.watchapkassistant.ui.listview;

import java.util.List;

/**
 * The web server's config/json/applist: the featured apps.
 */
public class AppList {
    private List<AppListView> list;

    public List<AppListView> getList() {
        return list;
    }

    public void setList(List<AppListView> list) {
        this.list = list;
    }
}
