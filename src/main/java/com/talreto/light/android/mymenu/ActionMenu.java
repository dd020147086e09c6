package com.talreto.light.android.mymenu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup list of actions anchored to a view. A pick calls back with the item's position and its
 * action id.
 */
public class ActionMenu {
    private final Context context;
    private final List<ActionMenuItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(ActionMenu source, int pos, int actionId);
    }

    /**
     * The orientation (1 = vertical) is the only one a popup menu has.
     */
    public ActionMenu(Context context, int orientation) {
        this.context = context;
    }

    public void addItem(ActionMenuItem item) {
        items.add(item);
    }

    public ActionMenuItem getItem(int pos) {
        return items.get(pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        // each menu item's id is its position in the list
        for (int i = 0; i < items.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, i, items.get(i).getTitle());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int pos = item.getItemId();
                if (listener != null) {
                    listener.onItemClick(ActionMenu.this, pos, items.get(pos).getActionId());
                }
                return true;
            }
        });
        popup.show();
    }
}
