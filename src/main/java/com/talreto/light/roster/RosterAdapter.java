/*
 * Binds the roster contacts to a RecyclerView. The adapter keeps the live list it was given plus a
 * separate shown copy. Binding, the count and positions all read shown, which only the constructor
 * and the filter's publishResults replace, so changes to the live list appear after the next
 * filter run. Each bound row gets its own tap and long-press handlers, which pass the contact to
 * the listeners set through the two setters. Without a listener a gesture does nothing, but the
 * long press still shows its menu.
 */
package com.talreto.light.roster;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talreto.light.R;
import com.talreto.light.android.mymenu.CircleTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The friends list: one row per contact of the live list (avatar, presence icon, name, status
 * text). A tap opens the contact, a long press offers rename and remove. getFilter().filter(q)
 * shows the contacts of the live list whose name or jid contains q ("" all of them), so the
 * fragment refilters with "" after the list has changed.
 */
public class RosterAdapter extends RecyclerView.Adapter<RosterAdapter.ContactViewHolder> implements Filterable {

    /**
     * Receives the id of the item chosen from the main_roster_row popup menu, with the
     * long-pressed contact.
     */
    public interface OnContactActionListener {
        void onContactAction(View v, Contact contact, int menuItemId);
    }

    /**
     * position is the holder's adapter position at tap time, which is RecyclerView.NO_POSITION if
     * the row is being removed.
     */
    public interface OnContactClickListener {
        void onContactClick(View v, Contact contact, int position);
    }

    // presence level (1 available, 2 xa, 3 away, 4 chat, 5 dnd, 6 offline) -> status icon
    private static final int[] PRESENCE_ICONS = {R.drawable.status_ofline, android.R.drawable.presence_online,
            R.drawable.ic_status_xa_18dp, android.R.drawable.presence_away, R.drawable.ic_status_chat_18dp,
            android.R.drawable.presence_busy, R.drawable.status_ofline};

    private final Activity activity;
    private final List<Contact> liveList;
    /**
     * The rows on screen: a snapshot of liveList or a filter result, never liveList itself.
     */
    private List<Contact> shown;
    private OnContactActionListener actionListener;
    private OnContactClickListener clickListener;

    public RosterAdapter(Activity activity, List<Contact> liveList) {
        this.activity = activity;
        this.liveList = liveList;
        this.shown = new ArrayList<Contact>(liveList);
    }

    public void setOnContactActionListener(OnContactActionListener listener) {
        this.actionListener = listener;
    }

    public void setOnContactClickListener(OnContactClickListener listener) {
        this.clickListener = listener;
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        ImageView presence;
        TextView name;
        TextView status;

        ContactViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.contactlist_pic);
            presence = view.findViewById(R.id.status_icon);
            name = view.findViewById(R.id.name);
            status = view.findViewById(R.id.status);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_roster_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        final Contact contact = shown.get(position);
        holder.name.setText(contact.displayName != null ? contact.displayName : contact.jid);
        holder.status.setText(contact.statusMessage);
        int level = contact.presenceLevel;
        // Index 0 and any level outside 0..6 show the offline icon; for example, level 9 falls
        // back to index 6, and level 3 shows the away icon.
        holder.presence.setImageResource(PRESENCE_ICONS[level >= 0 && level < PRESENCE_ICONS.length ? level : 6]);
        // Avatars load asynchronously from the cached file and are downscaled to 100x100 before
        // the circle crop. Without a path the default avatar is set directly, which also replaces
        // a recycled row's old picture.
        if (contact.avatarPath != null && contact.avatarPath.length() > 0) {
            RequestCreator request = Picasso.with(activity).load(new File(contact.avatarPath));
            request.resize(100, 100);
            request.transform(new CircleTransformation());
            request.into(holder.avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.avatar_contact);
        }
        // The listeners are rebuilt on each bind, so the closures capture this row's current
        // contact.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onContactClick(v, contact, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                PopupMenu menu = new PopupMenu(activity, v);
                menu.inflate(R.menu.main_roster_row);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (actionListener != null)
                            actionListener.onContactAction(v, contact, item.getItemId());
                        return true;
                    }
                });
                menu.show();
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                FilterResults results = new FilterResults();
                // A case-insensitive substring test on name or jid; an empty or null query matches
                // every contact that has a name or a jid.
                String q = query == null ? "" : query.toString().toLowerCase();
                List<Contact> found = new ArrayList<Contact>();
                // a copy: the live list changes on other threads
                for (Contact c : new ArrayList<Contact>(liveList)) {
                    if ((c.displayName != null && c.displayName.toLowerCase().contains(q))
                            || (c.jid != null && c.jid.toLowerCase().contains(q)))
                        found.add(c);
                }
                results.values = found;
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence query, FilterResults results) {
                shown = (List<Contact>) results.values;
                // The whole list is redrawn, since the new list carries no change positions.
                notifyDataSetChanged();
            }
        };
    }
}
