/*
 * Builds the room list for the current account: it asks the XMPP conference service for its rooms,
 * turns each room into an Entry, filters the rooms by the search text, orders them by points and
 * splits them into labelled groups, each led by a header row. The labels of collapsed groups are
 * kept in MelodyService's jid list. The constructor fills that list and each header's toggle edits
 * it, and a collapsed group shows only its header. refresh clears the adapter and rebuilds every
 * row through populateGroups, so construction, a changed filter and every toggle each run a fresh
 * discovery. getView binds header rows through GroupViewHolder and room rows through
 * RoomViewHolder, loading each room icon from an on-disk cache or, at most once per room key,
 * through GroupIconTask.
 */
package com.talreto.light.android.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.Pulse;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.mymenu.CircleTransformation;
import com.talreto.light.chat.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Items are Entry objects of two kinds, group headers and rooms, added in display order by
 * populateGroups; getView tells them apart with isGroup and gives each kind its own layout and
 * holder.
 */
public class RoomListAdapter extends ArrayAdapter<Entry> {
    /**
     * Set by every constructor call and read by the static GroupIconTask and by each Picasso load,
     * so the most recently built adapter decides which context all of them use.
     */
    static Context appContext;
    /**
     * Room keys whose icon task has been started, shared by every adapter in the process. A key is
     * put here before its task is posted and this class never removes one, so each key starts at
     * most one task, and later binds without a cached file show the default group icon.
     */
    public static Hashtable<String, String> loadingIcons = new Hashtable<String, String>();
    /**
     * Room keys marked as failed icon loads; within this class the only use is removing a room's
     * key when its icon is tapped.
     */
    public static Hashtable<String, String> failedIcons = new Hashtable<String, String>();
    /**
     * Shared MelodyService instance, set by each constructor; besides connections and rejoin info,
     * its jid list serves as the set of collapsed group labels.
     */
    private static MelodyService service;
    private Activity activity;
    /**
     * Always held in lowercase; the empty string matches every room, because contains("") is true
     * for any text.
     */
    private String searchText;
    /**
     * The constructor replaces this with the caller's list, and populateGroups clears and refills
     * that same object, so the caller also sees the filtered, point-sorted rooms after each
     * rebuild.
     */
    List<Entry> rooms = new ArrayList<Entry>();
    /**
     * Fetched again from the current connection on each populateGroups call that gets as far as
     * discovery.
     */
    ServiceDiscoveryManager discoveryManager;

    @SuppressLint("ResourceType")
    public RoomListAdapter(Context context, List<Entry> rooms, Activity activity) {
        // The adapter starts with no items; every row comes from the add calls in populateGroups.
        super(context, R.id.name);
        this.searchText = "";
        this.activity = activity;
        appContext = context;
        service = MelodyService.getInstance();
        // Must be assigned before refresh runs, because populateGroups clears this list and adds
        // to it.
        this.rooms = rooms;
        // every group starts collapsed
        service.getJidList().add("+18");
        // These labels are added on every construction, so the jid list can hold several copies of
        // one label; the header toggle therefore removes copies in a loop. Each label must equal,
        // character for character, the payload its header gets in populateGroups, because collapse
        // is checked with contains on this list.
        service.getJidList().add("\u0633\u0640\u0640\u0648\u0631\u064a\u0627");
        service.getJidList().add("\u0645\u062e\u062a\u0644\u0640\u0640\u0637");
        service.getJidList().add("\u0645\u0635\u0640\u0640\u0631");
        service.getJidList().add("\u0627\u0644\u0639\u0640\u0640\u0631\u0627\u0642");
        service.getJidList().add("\u0644\u0628\u0640\u0640\u0646\u0640\u0627\u0646");
        service.getJidList().add("\u0627\u0644\u0623\u0631\u062f\u0646");
        service.getJidList().add("\u0627\u0644\u0633\u0639\u0640\u0640\u0648\u062f\u064a\u0640\u0629");
        service.getJidList().add("\u0627\u0644\u0643\u0640\u0640\u0648\u064a\u0640\u062a");
        service.getJidList().add("\u0627\u0644\u0623\u0645\u0640\u0640\u0627\u0631\u0627\u062a");
        service.getJidList().add("\u0639\u0645\u0640\u0640\u0640\u0627\u0646");
        service.getJidList().add("\u0627\u0644\u064a\u0640\u0640\u0645\u0646");
        service.getJidList().add("\u0641\u0644\u0633\u0637\u0640\u0640\u064a\u0646");
        service.getJidList().add("\u0627\u0644\u0633\u0640\u0640\u0648\u062f\u0627\u0646");
        service.getJidList().add("\u062a\u0640\u0640\u0648\u0646\u0640\u0640\u0633");
        service.getJidList().add("\u0627\u0644\u062c\u0640\u0640\u0632\u0627\u0626\u0640\u0640\u0631");
        service.getJidList().add("\u0644\u064a\u0640\u0640\u0628\u0640\u0640\u064a\u0627");
        service.getJidList().add("\u0627\u0644\u0645\u063a\u0640\u0640\u0631\u0628");
        service.getJidList().add("\u0627\u0644\u0645\u0640\u0640\u0627\u0646\u064a\u0640\u0627");
        service.getJidList().add("\u062a\u0640\u0640\u0631\u0643\u0640\u064a\u0627");
        service.getJidList().add("\u0643\u0646\u0640\u062f\u0627");
        service.getJidList().add("\u0623\u0645\u064a\u0640\u0640\u0631\u0643\u0627");
        // Builds the first rows, so constructing the adapter already runs the network discovery.
        refresh();
    }

    /**
     * Rebuilds every row from a fresh discovery on the calling thread. Both this clear and the one
     * inside populateGroups run first, so a failed discovery leaves an empty list rather than
     * stale rows.
     */
    public void refresh() {
        this.clear();
        populateGroups();
    }

    /**
     * A null filter is ignored. The text is lowercased and a rebuild runs only when it differs
     * from the stored searchText, so a repeated filter such as "Chat" after "chat" causes no new
     * discovery.
     */
    public void setFilter(String filter) {
        if (filter != null) {
            String lc = filter.toLowerCase();
            if (!searchText.equals(lc)) {
                // Both branches store the lowercased text and rebuild; an empty filter brings back
                // every room.
                if (lc.length() > 0) {
                    searchText = lc;
                    refresh();
                } else {
                    searchText = "";
                    refresh();
                }
            }
        }
    }

    /**
     * Discovers the rooms of the conference service and lists them grouped by country.
     */
    public void populateGroups() {
        // currentJid must not be null, since length is called on it; a value shorter than 2
        // characters is treated as no account and leaves the list empty.
        String jid = MelodyService.currentJid;
        // One list per group; each room lands in exactly one of them, chosen by the first label
        // its footer contains, and the lists are turned into header and room rows further down.
        List<Entry> badlist = new ArrayList<Entry>();
        List<Entry> egyptlist = new ArrayList<Entry>();
        List<Entry> iraqlist = new ArrayList<Entry>();
        List<Entry> syrianlist = new ArrayList<Entry>();
        List<Entry> lebanlist = new ArrayList<Entry>();
        List<Entry> jordanlist = new ArrayList<Entry>();
        List<Entry> saudlist = new ArrayList<Entry>();
        List<Entry> kuwaitlist = new ArrayList<Entry>();
        List<Entry> emirateslist = new ArrayList<Entry>();
        List<Entry> omanlist = new ArrayList<Entry>();
        List<Entry> yemenlist = new ArrayList<Entry>();
        List<Entry> palestinelist = new ArrayList<Entry>();
        List<Entry> suedenlist = new ArrayList<Entry>();
        List<Entry> tunisialist = new ArrayList<Entry>();
        List<Entry> algeriialist = new ArrayList<Entry>();
        List<Entry> libyialist = new ArrayList<Entry>();
        List<Entry> moroccolist = new ArrayList<Entry>();
        List<Entry> aleamnialist = new ArrayList<Entry>();
        List<Entry> turkeylist = new ArrayList<Entry>();
        List<Entry> canadalist = new ArrayList<Entry>();
        List<Entry> americalist = new ArrayList<Entry>();
        List<Entry> mixed = new ArrayList<Entry>();
        // Same singleton as the static service field, used here for the connection and the
        // collapsed labels.
        MelodyService icm = MelodyService.getInstance();
        // Both the adapter rows and rooms are emptied first, so each early exit below leaves an
        // empty list.
        this.clear();
        rooms.clear();
        if (jid.length() >= 2) {
            XMPPConnection connection;
            // With no connection for this jid nothing is discovered and the list stays empty.
            connection = icm.getConnection(jid);
            if (connection != null) {
                // Discovery goes through the manager bound to this connection.
                discoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);
                DiscoverItems discoveredItems = new DiscoverItems();
                try {
                    // Asks the fixed conference service for its items; on XMPPException the stack
                    // trace is printed and the method returns with the list still empty.
                    discoveredItems = discoveryManager.discoverItems("conference.chat.example");
                } catch (XMPPException e) {
                    e.printStackTrace();
                    return;
                }
                // Each discovered item becomes at most one room entry, in the order the server
                // lists them.
                Iterator<DiscoverItems.Item> it = discoveredItems.getItems();
                try {
                    while (it.hasNext()) {
                        DiscoverItems.Item item = it.next();
                        // Writes each item's XML to the log at error level.
                        Log.e("RoomListAdapter", item.toXML());
                        String roomJid = item.getEntityID();
                        String name = item.getName();
                        // An item with a null or empty name falls back to its room JID, so the
                        // footer and the filter still have text to work with.
                        if (name == null || name.length() <= 0) {
                            name = roomJid;
                        }
                        // The title is the part of the JID before the first '@'; a JID without '@'
                        // is kept whole.
                        final String[] jidParts = roomJid.split("\\@");
                        // The footer is the name up to the first " (": for "Chat (fun) (12)" it is
                        // "Chat", and a name with no " (" is kept whole.
                        final String[] nameParts = name.split("\\ \\(");
                        Entry r = new Entry();
                        // The full room JID becomes the key, used later for the icon cache file,
                        // the loading set, rejoin status and the radio check.
                        r.key = roomJid;
                        r.title = jidParts[0];
                        r.footer = nameParts[0];
                        try {
                            // Without " (" in the name there is no second part, so the note is
                            // "0". Each note is later passed to Integer.parseInt, so a count that
                            // is not an integer gives "0" too. The count is in the last
                            // parentheses: "Chat (fun) (12)", "Chat (private, 12)".
                            r.note = "" + Integer.parseInt(nameParts[Math.max(1, nameParts.length - 1)].replaceAll("\\D", ""));
                        } catch (ArrayIndexOutOfBoundsException | NumberFormatException aio) {
                            aio.printStackTrace();
                            r.note = "0";
                        }
                        // CountComparator and the sort below parse the detail as an int, so a
                        // detail that is not an integer once spaces are removed gives "0".
                        // The room points travel in the item's node; a stock server sends none, giving 0.
                        try {
                            r.detail = "" + Integer.parseInt((item.getNode() != null ? item.getNode() : "0").replaceAll(" ", ""));
                        } catch (NumberFormatException nfe) {
                            r.detail = "0";
                        }
                        // The filter tests title plus footer, lowercased, against the lowercase
                        // searchText. For title "abc" and footer "Chat" the tested text is
                        // "abcchat", so the filter "cch", which spans both parts, still matches.
                        if (!(r.title + r.footer).toLowerCase().contains(searchText)) continue;
                        // Only rooms that pass the filter reach the sort and the groups.
                        rooms.add(r);
                    }
                    // Sorting ascending by points and then reversing gives descending points:
                    // details 5, 12, 0 become 0, 5, 12 and then 12, 5, 0. The sort is stable, so
                    // rooms with equal points end up in reverse discovery order.
                    Collections.sort(rooms, new CountComparator());
                    Collections.reverse(rooms);
                    // The checks run in order and the first label found wins, so a footer
                    // containing both the +18 label and another label goes to badlist, and a
                    // footer matching no label goes to mixed. Each list keeps the descending point
                    // order.
                    for (int i = 0; i < rooms.size(); i++) {
                        if (rooms.get(i).footer.contains("+18")) {
                            badlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("سوريا")) {
                            syrianlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("العراق")) {
                            iraqlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("مصر")) {
                            egyptlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("لبنان")) {
                            lebanlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("الاردن")) {
                            jordanlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("السعودية")) {
                            saudlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("الكويت")) {
                            kuwaitlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("الامارات")) {
                            emirateslist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("عمان")) {
                            omanlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("اليمن")) {
                            yemenlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("فلسطين")) {
                            palestinelist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("السودان")) {
                            suedenlist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("تونس")) {
                            tunisialist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("الجزائر")) {
                            algeriialist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("ليبيا")) {
                            libyialist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("المغرب")) {
                            moroccolist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("المانيا")) {
                            aleamnialist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("تركيا")) {
                            turkeylist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("كندا")) {
                            canadalist.add(rooms.get(i));
                        } else if (rooms.get(i).footer.contains("اميركا")) {
                            americalist.add(rooms.get(i));
                        } else {
                            mixed.add(rooms.get(i));
                        }
                    }
                    // The group sizes serve both as the text of each header's name and as the test
                    // for whether the header is shown.
                    int bad = badlist.size();
                    int egp = egyptlist.size();
                    int iraq = iraqlist.size();
                    int syr = syrianlist.size();
                    int mix = mixed.size();
                    int leb = lebanlist.size();
                    int jor = jordanlist.size();
                    int saud = saudlist.size();
                    int kuw = kuwaitlist.size();
                    int emi = emirateslist.size();
                    int oman = omanlist.size();
                    int yem = yemenlist.size();
                    int pal = palestinelist.size();
                    int suden = suedenlist.size();
                    int tunisi = tunisialist.size();
                    int algeria = algeriialist.size();
                    int libya = libyialist.size();
                    int morocco = moroccolist.size();
                    int aleamnia = aleamnialist.size();
                    int turkey = turkeylist.size();
                    int canada = canadalist.size();
                    int americy = americalist.size();
                    // Headers are added in the order of these blocks, not the order of the checks
                    // above. Each block follows one pattern: the header's name is the room count,
                    // its payload is the label, every room's note goes to addCount, and the rooms
                    // follow the header only when the label is absent from the jid list; otherwise
                    // the header is marked selected and its rooms are left out.
                    if (syr > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + syr);
                        r.setPayload("\u0633\u0640\u0640\u0648\u0631\u064a\u0627");
                        for (int i = 0; i < syrianlist.size(); i++) {
                            // Every note was set above to an integer string, so parseInt here does
                            // not throw.
                            r.addCount(Integer.parseInt(syrianlist.get(i).note));

                        }
                        add(r);
                        // The label tested here must equal the payload set just above; the click
                        // handler adds and removes that payload, so a mismatch would leave the
                        // group stuck in one state.
                        if (!icm.getJidList().contains("\u0633\u0640\u0640\u0648\u0631\u064a\u0627")) {
                            for (int i = 0; i < syrianlist.size(); i++) {
                                add(syrianlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (leb > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + leb);
                        r.setPayload("\u0644\u0628\u0640\u0640\u0646\u0640\u0627\u0646");
                        for (int i = 0; i < lebanlist.size(); i++) {
                            r.addCount(Integer.parseInt(lebanlist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0644\u0628\u0640\u0640\u0646\u0640\u0627\u0646")) {
                            for (int i = 0; i < lebanlist.size(); i++) {
                                add(lebanlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    // Rooms whose footer matched no label form this group.
                    if (mix > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + mix);
                        r.setPayload("\u0645\u062e\u062a\u0644\u0640\u0640\u0637");
                        for (int i = 0; i < mixed.size(); i++) {
                            r.addCount(Integer.parseInt(mixed.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0645\u062e\u062a\u0644\u0640\u0640\u0637")) {
                            for (int i = 0; i < mixed.size(); i++) {
                                add(mixed.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    // This test also holds for a size of 0, so the +18 header is added on every
                    // successful discovery, showing a room count of 0 when no room matched.
                    if (bad >= 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + bad);
                        r.setPayload("+18");
                        for (int i = 0; i < badlist.size(); i++) {
                            r.addCount(Integer.parseInt(badlist.get(i).note));
                        }
                        add(r);
                        // When this group is collapsed, the header stays in the list even if it
                        // has no rooms.
                        if (!icm.getJidList().contains("+18")) {
                            for (int i = 0; i < badlist.size(); i++) {
                                add(badlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    // The remaining blocks repeat the same pattern for the other labels, each
                    // shown only when its list is non-empty.
                    if (iraq > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + iraq);
                        r.setPayload("\u0627\u0644\u0639\u0640\u0640\u0631\u0627\u0642");
                        for (int i = 0; i < iraqlist.size(); i++) {
                            r.addCount(Integer.parseInt(iraqlist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u0639\u0640\u0640\u0631\u0627\u0642")) {
                            for (int i = 0; i < iraqlist.size(); i++) {
                                add(iraqlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (egp > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + egp);
                        r.setPayload("\u0645\u0635\u0640\u0640\u0631");
                        for (int i = 0; i < egyptlist.size(); i++) {
                            r.addCount(Integer.parseInt(egyptlist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0645\u0635\u0640\u0640\u0631")) {
                            for (int i = 0; i < egyptlist.size(); i++) {
                                add(egyptlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (jor > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + jor);
                        r.setPayload("\u0627\u0644\u0623\u0631\u062f\u0646");
                        for (int i = 0; i < jordanlist.size(); i++) {
                            r.addCount(Integer.parseInt(jordanlist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u0623\u0631\u062f\u0646")) {
                            for (int i = 0; i < jordanlist.size(); i++) {
                                add(jordanlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (saud > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + saud);
                        r.setPayload("\u0627\u0644\u0633\u0639\u0640\u0640\u0648\u062f\u064a\u0640\u0629");
                        for (int i = 0; i < saudlist.size(); i++) {
                            r.addCount(Integer.parseInt(saudlist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u0633\u0639\u0640\u0640\u0648\u062f\u064a\u0640\u0629")) {
                            for (int i = 0; i < saudlist.size(); i++) {
                                add(saudlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (kuw > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + kuw);
                        r.setPayload("\u0627\u0644\u0643\u0640\u0640\u0648\u064a\u0640\u062a");
                        for (int i = 0; i < kuwaitlist.size(); i++) {
                            r.addCount(Integer.parseInt(kuwaitlist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u0643\u0640\u0640\u0648\u064a\u0640\u062a")) {
                            for (int i = 0; i < kuwaitlist.size(); i++) {
                                add(kuwaitlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (emi > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + emi);
                        r.setPayload("\u0627\u0644\u0623\u0645\u0640\u0640\u0627\u0631\u0627\u062a");
                        for (int i = 0; i < emirateslist.size(); i++) {
                            r.addCount(Integer.parseInt(emirateslist.get(i).note));

                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u0623\u0645\u0640\u0640\u0627\u0631\u0627\u062a")) {
                            for (int i = 0; i < emirateslist.size(); i++) {
                                add(emirateslist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (oman > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + oman);
                        r.setPayload("\u0639\u0645\u0640\u0640\u0640\u0627\u0646");
                        for (int i = 0; i < omanlist.size(); i++) {
                            r.addCount(Integer.parseInt(omanlist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0639\u0645\u0640\u0640\u0640\u0627\u0646")) {
                            for (int i = 0; i < omanlist.size(); i++) {
                                add(omanlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (yem > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + yem);
                        r.setPayload("\u0627\u0644\u064a\u0640\u0640\u0645\u0646");
                        for (int i = 0; i < yemenlist.size(); i++) {
                            r.addCount(Integer.parseInt(yemenlist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u064a\u0640\u0640\u0645\u0646")) {
                            for (int i = 0; i < yemenlist.size(); i++) {
                                add(yemenlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (pal > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + pal);
                        r.setPayload("\u0641\u0644\u0633\u0637\u0640\u0640\u064a\u0646");
                        for (int i = 0; i < palestinelist.size(); i++) {
                            r.addCount(Integer.parseInt(palestinelist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0641\u0644\u0633\u0637\u0640\u0640\u064a\u0646")) {
                            for (int i = 0; i < palestinelist.size(); i++) {
                                add(palestinelist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (suden > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + suden);
                        r.setPayload("\u0627\u0644\u0633\u0640\u0640\u0648\u062f\u0627\u0646");
                        for (int i = 0; i < suedenlist.size(); i++) {
                            r.addCount(Integer.parseInt(suedenlist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u0633\u0640\u0640\u0648\u062f\u0627\u0646")) {
                            for (int i = 0; i < suedenlist.size(); i++) {
                                add(suedenlist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (tunisi > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + tunisi);
                        r.setPayload("\u062a\u0640\u0640\u0648\u0646\u0640\u0640\u0633");
                        for (int i = 0; i < tunisialist.size(); i++) {
                            r.addCount(Integer.parseInt(tunisialist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u062a\u0640\u0640\u0648\u0646\u0640\u0640\u0633")) {
                            for (int i = 0; i < tunisialist.size(); i++) {
                                add(tunisialist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (algeria > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + algeria);
                        r.setPayload("\u0627\u0644\u062c\u0640\u0640\u0632\u0627\u0626\u0640\u0640\u0631");
                        for (int i = 0; i < algeriialist.size(); i++) {
                            r.addCount(Integer.parseInt(algeriialist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u062c\u0640\u0640\u0632\u0627\u0626\u0640\u0640\u0631")) {
                            for (int i = 0; i < algeriialist.size(); i++) {
                                add(algeriialist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (libya > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + libya);
                        r.setPayload("\u0644\u064a\u0640\u0640\u0628\u0640\u0640\u064a\u0627");
                        for (int i = 0; i < libyialist.size(); i++) {
                            r.addCount(Integer.parseInt(libyialist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0644\u064a\u0640\u0640\u0628\u0640\u0640\u064a\u0627")) {
                            for (int i = 0; i < libyialist.size(); i++) {
                                add(libyialist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (morocco > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + morocco);
                        r.setPayload("\u0627\u0644\u0645\u063a\u0640\u0640\u0631\u0628");
                        for (int i = 0; i < moroccolist.size(); i++) {
                            r.addCount(Integer.parseInt(moroccolist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u0645\u063a\u0640\u0640\u0631\u0628")) {
                            for (int i = 0; i < moroccolist.size(); i++) {
                                add(moroccolist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (aleamnia > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + aleamnia);
                        r.setPayload("\u0627\u0644\u0645\u0640\u0640\u0627\u0646\u064a\u0640\u0627");
                        for (int i = 0; i < aleamnialist.size(); i++) {
                            r.addCount(Integer.parseInt(aleamnialist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0627\u0644\u0645\u0640\u0640\u0627\u0646\u064a\u0640\u0627")) {
                            for (int i = 0; i < aleamnialist.size(); i++) {
                                add(aleamnialist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (turkey > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + turkey);
                        r.setPayload("\u062a\u0640\u0640\u0631\u0643\u0640\u064a\u0627");
                        for (int i = 0; i < turkeylist.size(); i++) {
                            r.addCount(Integer.parseInt(turkeylist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u062a\u0640\u0640\u0631\u0643\u0640\u064a\u0627")) {
                            for (int i = 0; i < turkeylist.size(); i++) {
                                add(turkeylist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    if (canada > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + canada);
                        r.setPayload("\u0643\u0646\u0640\u062f\u0627");
                        for (int i = 0; i < canadalist.size(); i++) {
                            r.addCount(Integer.parseInt(canadalist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0643\u0646\u0640\u062f\u0627")) {
                            for (int i = 0; i < canadalist.size(); i++) {
                                add(canadalist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                    // Last header block; when every group is collapsed the adapter holds only
                    // header rows.
                    if (americy > 0) {
                        Entry r = new Entry(Entry.Kind.group);
                        r.setName("" + americy);
                        r.setPayload("\u0623\u0645\u064a\u0640\u0640\u0631\u0643\u0627");
                        for (int i = 0; i < americalist.size(); i++) {
                            r.addCount(Integer.parseInt(americalist.get(i).note));
                        }
                        add(r);
                        if (!icm.getJidList().contains("\u0623\u0645\u064a\u0640\u0640\u0631\u0643\u0627")) {
                            for (int i = 0; i < americalist.size(); i++) {
                                add(americalist.get(i));
                            }
                        } else {
                            r.setSelected(true);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException aio) {
                    aio.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds header and room rows. Each kind reuses a recycled view only when that view's tag holds
     * its own holder type; otherwise a fresh layout is inflated.
     */
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        View view = rowView;
        final Entry entry = getItem(position);
        if (entry.isGroup()) {
            final GroupViewHolder viewHolder;
            // A recycled room row carries a RoomViewHolder tag, and casting that to
            // GroupViewHolder would fail, so such a view is replaced by a newly inflated header
            // layout.
            if (rowView != null && rowView.getTag() != null && (!(rowView.getTag() instanceof RoomViewHolder))) {
                viewHolder = (GroupViewHolder) rowView.getTag();
            } else {
                view = activity.getLayoutInflater().inflate(R.layout.groupbld, null, false);
                viewHolder = new GroupViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                viewHolder.statusView = (TextView) view.findViewById(R.id.statusx);
                viewHolder.usersView = (TextView) view.findViewById(R.id.allusers);
                viewHolder.nameView.setTextSize(12.0f);
                viewHolder.nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                viewHolder.stateIcon = (ImageView) view.findViewById(R.id.state);
                viewHolder.flagIcon = (ImageView) view.findViewById(R.id.flag);
                // Keeping the holder as the tag lets later binds of this view skip the
                // findViewById lookups.
                view.setTag(viewHolder);
            }
            // Set on every bind, as a recycled or rebuilt header may show another state.
            viewHolder.stateIcon.setImageResource(entry.isSelected() ? R.drawable.close : R.drawable.open);

            // The users line shows the total built from the addCount calls, the name line the
            // group label, and the status line the room count stored as the entry's name.
            viewHolder.usersView.setText("عدد المتواجدين " + entry.getCount());
            viewHolder.nameView.setText("" + entry.getPayload());
            viewHolder.statusView.setText("عدد الغرف " + entry.getName());
            // The flag is chosen by exact equality with the payload labels; the mixed label and
            // any unknown payload share the same fallback drawable.
            if (entry.getPayload().equals("\u0633\u0640\u0640\u0648\u0631\u064a\u0627"))
                viewHolder.flagIcon.setImageResource(R.drawable.syria);
            else if (entry.getPayload().equals("\u0645\u0635\u0640\u0640\u0631"))
                viewHolder.flagIcon.setImageResource(R.drawable.egypt);
            else if (entry.getPayload().equals("\u0627\u0644\u0639\u0640\u0640\u0631\u0627\u0642"))
                viewHolder.flagIcon.setImageResource(R.drawable.iraq);
            else if (entry.getPayload().equals("\u0644\u0628\u0640\u0640\u0646\u0640\u0627\u0646"))
                viewHolder.flagIcon.setImageResource(R.drawable.lbnan);
            else if (entry.getPayload().equals("\u0627\u0644\u0623\u0631\u062f\u0646"))
                viewHolder.flagIcon.setImageResource(R.drawable.jordan);
            else if (entry.getPayload().equals("\u0627\u0644\u0633\u0639\u0640\u0640\u0648\u062f\u064a\u0640\u0629"))
                viewHolder.flagIcon.setImageResource(R.drawable.saudi);
            else if (entry.getPayload().equals("\u0627\u0644\u0643\u0640\u0640\u0648\u064a\u0640\u062a"))
                viewHolder.flagIcon.setImageResource(R.drawable.kuwait);
            else if (entry.getPayload().equals("\u0627\u0644\u0623\u0645\u0640\u0640\u0627\u0631\u0627\u062a"))
                viewHolder.flagIcon.setImageResource(R.drawable.united);
            else if (entry.getPayload().equals("\u0639\u0645\u0640\u0640\u0640\u0627\u0646"))
                viewHolder.flagIcon.setImageResource(R.drawable.oman);
            else if (entry.getPayload().equals("\u0627\u0644\u064a\u0640\u0640\u0645\u0646"))
                viewHolder.flagIcon.setImageResource(R.drawable.yemen);
            else if (entry.getPayload().equals("\u0627\u0644\u0633\u0640\u0640\u0648\u062f\u0627\u0646"))
                viewHolder.flagIcon.setImageResource(R.drawable.sudan);
            else if (entry.getPayload().equals("\u062a\u0640\u0640\u0648\u0646\u0640\u0640\u0633"))
                viewHolder.flagIcon.setImageResource(R.drawable.tunisia);
            else if (entry.getPayload().equals("\u0627\u0644\u062c\u0640\u0640\u0632\u0627\u0626\u0640\u0640\u0631"))
                viewHolder.flagIcon.setImageResource(R.drawable.algeria);
            else if (entry.getPayload().equals("\u0644\u064a\u0640\u0640\u0628\u0640\u0640\u064a\u0627"))
                viewHolder.flagIcon.setImageResource(R.drawable.libya);
            else if (entry.getPayload().equals("\u0627\u0644\u0645\u063a\u0640\u0640\u0631\u0628"))
                viewHolder.flagIcon.setImageResource(R.drawable.morocco);
            else if (entry.getPayload().equals("\u0627\u0644\u0645\u0640\u0640\u0627\u0646\u064a\u0640\u0627"))
                viewHolder.flagIcon.setImageResource(R.drawable.germany);
            else if (entry.getPayload().equals("\u062a\u0640\u0640\u0631\u0643\u0640\u064a\u0627"))
                viewHolder.flagIcon.setImageResource(R.drawable.turkey);
            else if (entry.getPayload().equals("\u0643\u0646\u0640\u062f\u0627"))
                viewHolder.flagIcon.setImageResource(R.drawable.canada);
            else if (entry.getPayload().equals("\u0623\u0645\u064a\u0640\u0640\u0631\u0643\u0627"))
                viewHolder.flagIcon.setImageResource(R.drawable.united_states);
            else if (entry.getPayload().equals("\u0641\u0644\u0633\u0637\u0640\u0640\u064a\u0646"))
                viewHolder.flagIcon.setImageResource(R.drawable.palestine);
            else if (entry.getPayload().equals("\u0645\u062e\u062a\u0644\u0640\u0640\u0637")) {
                viewHolder.flagIcon.setImageResource(R.drawable.pngwing);

            } else if (entry.getPayload().equals("+18"))
                viewHolder.flagIcon.setImageResource(R.drawable.six);
            else
                viewHolder.flagIcon.setImageResource(R.drawable.pngwing);
            // A new listener is set on every bind, so it always refers to this row's current entry
            // and holder, even after the view is recycled.
            viewHolder.stateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (entry.isSelected()) {
                        // Every copy of the label is removed, since each construction adds the
                        // labels again; expanding adds just one copy.
                        while (service.getJidList().contains(entry.getPayload())) {
                            service.getJidList().remove(entry.getPayload());
                        }
                        entry.setSelected(false);
                        viewHolder.stateIcon.setImageResource(R.drawable.open);
                    } else {
                        // Adding the payload to the jid list is what keeps the group collapsed
                        // through the rebuild below.
                        service.getJidList().add("" + entry.getPayload());
                        entry.setSelected(true);
                        viewHolder.stateIcon.setImageResource(R.drawable.close);
                    }
                    // Toggling runs the whole discovery again and rebuilds every row; the rebuild
                    // reads the collapsed state from the jid list, not from this entry, so the
                    // list must be updated first.
                    refresh();
                }
            });
        } else {
            RoomViewHolder viewHolder;
            final String key = entry.key;
            // A holder is created first and swapped for the recycled one when a room row is
            // reused; only in the inflate branch is the fresh holder filled and attached.
            viewHolder = new RoomViewHolder();
            if (rowView != null && rowView.getTag() != null && (!(rowView.getTag() instanceof GroupViewHolder))) {
                viewHolder = (RoomViewHolder) rowView.getTag();
            } else {
                view = activity.getLayoutInflater().inflate(R.layout.room_list_item_layout, null, false);
                viewHolder.roomIcon = (ImageView) view.findViewById(R.id.room_icon);
                viewHolder.radioIcon = (ImageView) view.findViewById(R.id.radio);
                viewHolder.roomNameView = (TextView) view.findViewById(R.id.room_list_roomname);
                viewHolder.occupantsView = (TextView) view.findViewById(R.id.room_list_occupantcount);
                viewHolder.rankView = (TextView) view.findViewById(R.id.room_item_rank_tv);
                viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progresso);
                viewHolder.statusIcon = (ImageView) view.findViewById(R.id.statusicon);
                view.setTag(viewHolder);
            }
            // The rank counts adapter positions, header rows included: with one header at position
            // 0, the first room below it shows 2.
            viewHolder.rankView.setText("" + (position + 1));
            viewHolder.roomNameView.setText(entry.title);
            // For note "12" and detail "340" this shows "12/200 | " followed by the points label
            // and "340".
            viewHolder.occupantsView.setText(entry.note + "/200 | النقاط:" + entry.detail);
            String PHOTOS_CACHE = StoragePaths.imageCacheDir + "/";
            // The cached icon file is named after the full room key inside the image cache
            // directory.
            File file = new File(PHOTOS_CACHE + key);
            // Three cases follow: a cached file is loaded; a key with no task yet starts one; a
            // key whose task has already started gets the default group drawable.
            if (file.exists()) {
                try {
                    RequestCreator rm = Picasso.with(appContext).load(file);
                    rm.resize(100, 100);
                    rm.transform(new CircleTransformation());
                    rm.into(viewHolder.roomIcon);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
            } else if (!loadingIcons.containsKey(key)) {
                // The key is marked before posting, so binds that happen before the task finishes
                // do not start a second one.
                loadingIcons.put(key, "");
                final RoomViewHolder finalHolder = viewHolder;
                // Posting to the main looper defers the task start until after this bind returns,
                // and execute is called on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new GroupIconTask(finalHolder, key).execute();
                    }
                });
            } else {
                try {
                    RequestCreator rm = Picasso.with(appContext).load(R.drawable.group);
                    rm.resize(100, 100);
                    rm.transform(new CircleTransformation());
                    rm.into(viewHolder.roomIcon);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
            }
            // The room shows online when the current account's rejoin info holds its key, and
            // offline otherwise.
            if (!service.getRejoinInfos(MelodyService.currentJid).containsKey(key))
                viewHolder.statusIcon.setImageResource(R.drawable.status_ofline);
            else
                viewHolder.statusIcon.setImageDrawable(appContext.getResources().getDrawable(R.drawable.status_online));
            // When radioRoom is shorter than 2 characters, no room plays and the icon is hidden.
            if (MelodyService.radioRoom.length() >= 2) {
                // Matching is by substring, so every room key containing radioRoom shows the icon.
                if (key.contains(MelodyService.radioRoom))
                    viewHolder.radioIcon.setVisibility(View.VISIBLE);
                else
                    viewHolder.radioIcon.setVisibility(View.GONE);
            } else
                viewHolder.radioIcon.setVisibility(View.GONE);
            // Tapping the icon clears any failure mark for this room, then opens the room's
            // dialog.
            viewHolder.roomIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failedIcons.remove(key);
                    RoomsFragment.showContactDialog(entry, appContext);
                }
            });
        }
        // Returns the reused rowView or the newly inflated one, with its tag set to the matching
        // holder.
        return view;
    }

    /**
     * Views of a header row; cached as the row's tag so a recycled header can be rebound without
     * lookups.
     */
    public static class GroupViewHolder {
        public TextView nameView;
        public TextView statusView;
        public TextView usersView;
        public ImageView stateIcon;
        public ImageView flagIcon;
    }

    /**
     * Shows a pulse spinner on the row's progress bar, then hands the background result to
     * GroupIconRunnable as a URL. doInBackground returns the empty string, so the runnable always
     * ends up loading the default group drawable.
     */
    public static class GroupIconTask extends AsyncTask<String, Integer, String> {
        private String roomJid;
        RoomViewHolder holder;

        public GroupIconTask(RoomViewHolder holder, String jid) {
            this.holder = holder;
            this.roomJid = jid;
        }

        @Override
        protected String doInBackground(String... strings) {
            // The empty result is what the runnable treats as having no icon URL.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // run is called directly rather than posted, so the icon update happens on the main
            // thread, where onPostExecute runs.
            new GroupIconRunnable(this, s).run();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; the pulse drawable is coloured white
            // from the resources of the static appContext.
            holder.progressBar.setVisibility(View.VISIBLE);
            Sprite res = new Pulse();
            holder.progressBar.setIndeterminateDrawable(res);
            res.setColor(appContext.getResources().getColor(R.color.white));
            super.onPreExecute();
        }

        /**
         * Hides the spinner, then loads the URL into the row's icon unless it is null, empty or
         * contains "error", in which case the default group drawable is loaded. Every load is
         * resized to 100 by 100 and passed through CircleTransformation, and an
         * IllegalArgumentException from Picasso is only printed.
         */
        class GroupIconRunnable implements Runnable {
            final GroupIconTask task;
            final String url;

            GroupIconRunnable(GroupIconTask task, String url) {
                this.task = task;
                this.url = url;
            }

            @Override
            public void run() {
                // The spinner is hidden before any load, so it disappears even when only the
                // default drawable is shown.
                task.holder.progressBar.setVisibility(View.GONE);
                if (url != null && !url.isEmpty()) {

                    if (!url.contains("error")) {
                        try {
                            RequestCreator rm = Picasso.with(appContext).load(url);
                            rm.resize(100, 100);
                            rm.transform(new CircleTransformation());
                            rm.into(task.holder.roomIcon);

                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                        }
                    } else {
                        try {
                            RequestCreator rm = Picasso.with(appContext).load(R.drawable.group);
                            rm.resize(100, 100);
                            rm.transform(new CircleTransformation());
                            rm.into(task.holder.roomIcon);
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                        }
                    }
                } else {
                    try {
                        RequestCreator rm = Picasso.with(appContext).load(R.drawable.group);
                        rm.resize(100, 100);
                        rm.transform(new CircleTransformation());
                        rm.into(task.holder.roomIcon);
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Views of a room row; getView uses the type of a recycled view's tag to tell a room row from
     * a header row.
     */
    static class RoomViewHolder {
        protected ImageView roomIcon;
        protected ImageView radioIcon;
        protected ImageView statusIcon;
        protected TextView roomNameView;
        protected TextView occupantsView;
        protected TextView rankView;
        protected ProgressBar progressBar;
    }

    /**
     * Orders rooms by their detail points as integers, ascending; populateGroups reverses the
     * result to get the highest points first.
     */
    public class CountComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry room1, Entry room2) {
            // Each detail was set in populateGroups to an integer string, so valueOf does not
            // throw here.
            return Integer.valueOf(room1.detail).compareTo(Integer.valueOf(room2.detail));
        }
    }
}
