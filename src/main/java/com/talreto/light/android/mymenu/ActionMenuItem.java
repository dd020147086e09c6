package com.talreto.light.android.mymenu;

/**
 * One entry of an ActionMenu: an action id and the title shown.
 */
public class ActionMenuItem {
    private final int actionId;
    private final String title;

    public ActionMenuItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }
}
