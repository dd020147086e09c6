/*
 * Stand-in for the BottomSheet library (com.cocosw.bottomsheet, not served): a dialog at the
 * bottom of the screen listing a menu resource's items under a title. Tapping an item calls the
 * listener with the item's id as "which" and dismisses. Builder: new Builder(activity, theme),
 * title(titleRes), sheet(menuRes), listener(listener), build().
 */
package com.cocosw.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

public class BottomSheet extends Dialog {

    BottomSheet(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private final Context context;
        private final int theme;
        private CharSequence title;
        private Menu menu;
        private DialogInterface.OnClickListener listener;

        /**
         * Takes any Context here, while the library's Builder takes an Activity.
         */
        public Builder(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        /** Sets the title shown above the items. */
        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        /** Reads the items to list from a menu resource. */
        public Builder sheet(int menuRes) {
            PopupMenu popup = new PopupMenu(context, new View(context));
            popup.getMenuInflater().inflate(menuRes, popup.getMenu());
            menu = popup.getMenu();
            return this;
        }

        /** Called with the tapped item's id as "which". */
        public Builder listener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet build() {
            final BottomSheet dialog = new BottomSheet(context, theme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setPadding(padding, padding, padding, padding / 2);
                list.addView(titleView);
            }
            for (int i = 0; menu != null && i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (!item.isVisible()) {
                    continue;
                }
                TextView row = new TextView(context);
                row.setText(item.getTitle());
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                row.setCompoundDrawablePadding(padding);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding);
                row.setEnabled(item.isEnabled());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(dialog, item.getItemId());
                        }
                        dialog.dismiss();
                    }
                });
                list.addView(row);
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(list);
            dialog.setContentView(scroll);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }
}
