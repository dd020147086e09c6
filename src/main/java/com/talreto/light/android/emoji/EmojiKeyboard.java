/*
 * Shows the 80 emoji U+1F600 to U+1F64F in an eight-column grid inside a PopupWindow at the bottom
 * of the root view's window, and a tapped emoji replaces the field's selection or goes in at the
 * cursor. A global layout listener on the root measures how much of the window the soft keyboard
 * covers and tracks whether it is open. It also resizes the panel to the keyboard's height. The
 * optional callbacks stay in the Builder, which the keyboard keeps and reads each time an event
 * fires.
 */
package com.talreto.light.android.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talreto.light.android.emoji.listeners.CloseListener;
import com.talreto.light.android.emoji.listeners.EmojiSelectListener;
import com.talreto.light.android.emoji.listeners.KeyboardShownListener;
import com.talreto.light.android.emoji.listeners.PanelDismissListener;
import com.talreto.light.android.emoji.listeners.PanelShownListener;
import com.talreto.light.android.emoji.listeners.ViewClickListener;
import com.talreto.light.android.emoji.model.EmojiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup panel of emoji at the bottom of a root view; a tapped emoji is inserted into the field
 * at the cursor. Built with {@link Builder}, opened and closed with toggle() and dismiss().
 */
public class EmojiKeyboard {
    private final ViewGroup root;
    private final EmojiEditText editText;
    private final PopupWindow popup;
    /**
     * Every listener in the builder may be null and is checked before each call; because they are
     * read when the event fires, a setter called after build still takes effect.
     */
    private final Builder listeners;
    /**
     * The last measured soft keyboard height in pixels, only updated while the keyboard counts as
     * open.
     */
    private int keyboardHeight;
    /**
     * The open state seen on the last layout pass, so the shown and close callbacks fire only when
     * that state or the height changes.
     */
    private boolean keyboardShown;

    public static class Builder {
        private final ViewGroup root;
        private ViewClickListener viewClickListener;
        private EmojiSelectListener emojiSelectListener;
        private PanelShownListener panelShownListener;
        private KeyboardShownListener keyboardShownListener;
        private PanelDismissListener panelDismissListener;
        private CloseListener closeListener;

        private Builder(ViewGroup root) {
            this.root = root;
        }

        public static Builder forRoot(ViewGroup root) {
            return new Builder(root);
        }

        public Builder setViewClickListener(ViewClickListener listener) {
            viewClickListener = listener;
            return this;
        }

        public Builder setEmojiSelectListener(EmojiSelectListener listener) {
            emojiSelectListener = listener;
            return this;
        }

        public Builder setPanelShownListener(PanelShownListener listener) {
            panelShownListener = listener;
            return this;
        }

        public Builder setKeyboardShownListener(KeyboardShownListener listener) {
            keyboardShownListener = listener;
            return this;
        }

        public Builder setPanelDismissListener(PanelDismissListener listener) {
            panelDismissListener = listener;
            return this;
        }

        public Builder setCloseListener(CloseListener listener) {
            closeListener = listener;
            return this;
        }

        /**
         * Registers a click listener on the field and a layout listener on the root, so each call
         * adds another layout listener to the same root.
         */
        public EmojiKeyboard build(EmojiEditText editText) {
            return new EmojiKeyboard(this, editText);
        }
    }

    private EmojiKeyboard(Builder builder, EmojiEditText field) {
        root = builder.root;
        editText = field;
        listeners = builder;
        final Context context = root.getContext();
        // Density turns dp into pixels: at density 2 the 250dp panel is 500px and the 100dp
        // threshold is 200px.
        final float density = context.getResources().getDisplayMetrics().density;

        // the emoticons block U+1F600..U+1F64F
        List<EmojiItem> items = new ArrayList<>();
        // The range is inclusive, 80 code points; each lies above U+FFFF, so Character.toChars
        // returns a surrogate pair and each emoji string is two chars long.
        for (int cp = 0x1F600; cp <= 0x1F64F; cp++) {
            items.add(new EmojiItem(new String(Character.toChars(cp))));
        }
        GridView grid = new GridView(context);
        grid.setNumColumns(8);
        grid.setBackgroundColor(0xFFF5F5F5);
        grid.setAdapter(new ArrayAdapter<EmojiItem>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter's TextView shows the item's toString, which is the emoji
                // itself.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(24);
                view.setGravity(Gravity.CENTER);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EmojiItem item = (EmojiItem) parent.getItemAtPosition(position);
                // A negative selection index, meaning the field has no cursor, is clamped to 0, so
                // the emoji goes at the start.
                int start = Math.max(editText.getSelectionStart(), 0);
                int end = Math.max(editText.getSelectionEnd(), 0);
                // Min and max order the ends of a backwards selection; when start equals end
                // nothing is removed and the emoji is only inserted.
                editText.getText().replace(Math.min(start, end), Math.max(start, end), item.getEmoji());
                if (listeners.emojiSelectListener != null) {
                    listeners.emojiSelectListener.onEmojiSelected(item);
                }
            }
        });
        // 250dp is only the starting height; the first measured keyboard height replaces it.
        popup = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, (int) (250 * density));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listeners.panelDismissListener != null) {
                    listeners.panelDismissListener.onPanelDismissed();
                }
            }
        });
        // This replaces any click listener set on the field before the keyboard was built.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listeners.viewClickListener != null) {
                    listeners.viewClickListener.onViewClicked(v);
                }
            }
        });
        // the soft keyboard is taken as open when the visible frame is more than 100dp short
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // The part of the window the visible frame leaves out at the bottom: a 1920px root
                // view with a visible bottom of 1100 gives 820px.
                int height = root.getRootView().getHeight() - visible.bottom;
                // Smaller gaps, such as a navigation bar, count as no keyboard; at density 3 the
                // gap must exceed 300px.
                if (height > 100 * density) {
                    if (!keyboardShown || height != keyboardHeight) {
                        keyboardShown = true;
                        keyboardHeight = height;
                        // The panel takes the keyboard's height so it fills the space the keyboard
                        // used.
                        popup.setHeight(height);
                        if (listeners.keyboardShownListener != null) {
                            listeners.keyboardShownListener.onKeyboardShown(height);
                        }
                    }
                } else if (keyboardShown) {
                    // Only a change from open to closed is reported, once.
                    keyboardShown = false;
                    if (listeners.closeListener != null) {
                        listeners.closeListener.onClose();
                    }
                }
            }
        });
    }

    public void toggle() {
        if (popup.isShowing()) {
            dismiss();
        } else {
            // Gravity.BOTTOM with zero offsets pins the panel to the bottom edge of the root
            // view's window.
            popup.showAtLocation(root.getRootView(), Gravity.BOTTOM, 0, 0);
            if (listeners.panelShownListener != null) {
                listeners.panelShownListener.onPanelShown();
            }
        }
    }

    /**
     * Closing by any path fires the popup's dismiss listener, so the panel dismiss callback runs
     * here as well.
     */
    public void dismiss() {
        popup.dismiss();
    }
}
