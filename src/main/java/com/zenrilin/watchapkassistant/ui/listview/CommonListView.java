package com.zenrilin.watchapkassistant.ui.listview;

/**
 * One row of the file list: its type ("folder", "file", "link", "Parent"), icon, title, optional
 * content and whether its button shows.
 */
public class CommonListView {
    private String type;
    private int imageId;
    private String title;
    private String content;
    private boolean showBtn;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public boolean isShowBtn() {
        return showBtn;
    }
}
