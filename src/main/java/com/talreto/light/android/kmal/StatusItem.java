package com.talreto.light.android.kmal;

/**
 * One row of SpinnerItemAdapter: a status title and its icon resource.
 */
public class StatusItem {

    private String title;
    private int icon;

    public StatusItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
