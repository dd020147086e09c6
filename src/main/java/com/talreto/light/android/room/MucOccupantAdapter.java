/*
 * Builds and draws the occupant list for one multi-user chat room on one account. loadOccupants
 * reads the presence of each available occupant from the room that the service holds. It sorts the
 * JIDs into five buckets using the muc#user extension and adds one header item with a count for
 * each non-empty bucket, followed by that bucket's entries, always in the order owner, moderator,
 * member, participant, visitor. getView draws header rows and entry rows from two layouts, telling
 * recycled rows apart by the class of their tag. Entry rows take their name colour and badge from
 * presence properties, plus a block marker, unread count, status, presence icon, avatar and a
 * profile link.
 */
package com.talreto.light.android.room;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.talreto.light.R;
import com.talreto.light.android.MemberAdapter.profail.PageProfailShow;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.kmal.RainbowTextViewz;
import com.talreto.light.android.mymenu.IconTransformation;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.chat.AvatarLoader;
import com.talreto.light.chat.ChatRowViews;
import com.talreto.light.chat.ClientIcons;
import com.talreto.light.chat.OccupantItem;
import com.talreto.light.chat.OccupantViewHolder;
import com.talreto.light.chat.PresenceIcons;
import com.talreto.light.chat.StoragePaths;
import com.talreto.light.chat.ThemeColors;
import com.talreto.light.roster.Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * An ArrayAdapter of OccupantItem whose contents are rebuilt by loadOccupants. Items are header
 * items (ItemType.group) or occupant items (ItemType.entry), and getView draws each kind
 * differently.
 */
public class MucOccupantAdapter extends ArrayAdapter<OccupantItem> {
    /**
     * Key into the service's MUC room map for this account. If it is null or not in the map,
     * loadOccupants leaves the adapter empty.
     */
    private String roomJid;
    /**
     * Account whose rooms, presences and caps nodes are looked up in MelodyService.
     */
    private String account;
    private Activity activity;
    /**
     * Default shared preferences, read on every getView call for "FontSize" and "LoadAvatar".
     */
    private SharedPreferences preferences;

    /**
     * Passes 0 as the layout resource because getView inflates its own layouts. The item list
     * starts empty until loadOccupants runs.
     */
    public MucOccupantAdapter(Activity activity, String account, String jid) {
        super(activity, 0);
        this.activity = activity;
        this.roomJid = jid;
        this.account = account;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
    }

    /**
     * Supplies the status line text for an entry row; it is the free-text status carried in the
     * occupant's presence.
     */
    private String presenceStatus(Presence packet) {
        return packet.getStatus();
    }

    /**
     * Linear scan of the ordered entries in the message controller using substring matching on
     * each key. For example, the user "bob" matches a key "bob2". It returns true at the first hit
     * and false for an empty list.
     */
    public static boolean isInList(String user) {
        for (int i = 0; i < AppRegistry.messageController.ordered.size(); i++) {
            if (AppRegistry.messageController.ordered.get(i).key.contains(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs synchronously on the caller's thread. It reads the room's current occupant and presence
     * state and rebuilds the whole item list from it.
     */
    public void loadOccupants() {
        ArrayList<String> online = new ArrayList();
        List<String> moderator = new ArrayList();
        ArrayList<String> presenceList = new ArrayList();
        ArrayList<String> valueList = new ArrayList();
        ArrayList<String> localList = new ArrayList();
        ArrayList<String> typeList = new ArrayList();
        List<String> participants = new ArrayList();
        ArrayList<String> nickList = new ArrayList();
        ArrayList<String> statusList = new ArrayList();
        ArrayList<String> modeList = new ArrayList();
        ArrayList<String> priorityList = new ArrayList();
        List<String> visitor = new ArrayList();
        ArrayList<String> userList = new ArrayList();
        ArrayList<String> realJidList = new ArrayList();
        ArrayList<String> actorList = new ArrayList();
        ArrayList<String> reasonList = new ArrayList();
        List<String> owners = new ArrayList();
        ArrayList<String> bindingList = new ArrayList();
        ArrayList<String> groupList = new ArrayList();
        ArrayList<String> roleList = new ArrayList();
        ArrayList<String> affiliationList = new ArrayList();
        List<String> members = new ArrayList();
        ArrayList<String> jidList = new ArrayList();
        ArrayList<String> resourceList = new ArrayList();
        ArrayList<String> itemList = new ArrayList();
        MelodyService service = MelodyService.getInstance();
        service.getRoster(this.account);
        service.getConnection(this.account);
        // Clears first, so a missing room or null roomJid leaves an empty list rather than rows
        // from an earlier load.
        clear();
        // Only rooms that the service already keeps for this account are listed. No room is joined
        // here.
        if (this.roomJid != null && service.getMucRooms(this.account).containsKey(this.roomJid)) {
            MultiUserChat muc = service.getMucRooms(this.account).get(this.roomJid);
            Iterator<String> occupants = muc.getOccupants();
            while (occupants.hasNext()) {
                Presence presence = muc.getOccupantPresence(occupants.next());
                // Occupants with no presence or an unavailable presence are skipped, so they
                // appear in no bucket.
                if (presence != null && presence.isAvailable()) {
                    Presence.Mode mode = presence.getMode();
                    if (mode == null) {
                        mode = Presence.Mode.available;
                    }
                    // The sender of an occupant presence is the full room JID, room@host/nick.
                    // This string is used as the entry's JID everywhere below.
                    String jid = presence.getFrom();
                    // Registers unknown occupants as chatroom contacts only once, so repeated
                    // loads do not add duplicates to the roster.
                    if (AppRegistry.contactRoster.getContact(jid) == null) {
                        Contact contact = new Contact();
                        contact.jid = jid;
                        // The cached image name is the JID with "/" replaced by "%", for example
                        // room@host/nick becomes room@host%nick. getView uses the same encoding
                        // when it loads the avatar.
                        String imagePath = StoragePaths.imageCacheDir + "/" + jid.replace("/", "%");
                        if (new File(imagePath).exists()) {
                            contact.avatarPath = imagePath;
                        }
                        contact.type = Contact.ContactType.chatroom;
                        // The contact's display name is the nickname, which is the resource part
                        // after the slash.
                        contact.displayName = StringUtils.parseResource(jid);
                        AppRegistry.contactRoster.addContact(contact);
                    }
                    // Presences without the muc#user extension get a contact entry above but are
                    // added to no bucket.
                    MUCUser mucUser = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (mucUser != null) {
                        String affiliation = mucUser.getItem().getAffiliation();
                        String role = mucUser.getItem().getRole();
                        // The first matching branch wins. A visitor role overrides any
                        // affiliation; for example, affiliation "member" with role "visitor" goes
                        // to visitors. "admin" goes to moderators, and any affiliation not named
                        // here, such as "outcast", goes to no bucket.
                        if (role.equals("visitor")) {
                            visitor.add(jid);
                        } else if (affiliation.equals("none") && !role.equals("visitor")) {
                            participants.add(jid);
                        } else if (affiliation.equals("admin") && !role.equals("visitor")) {
                            moderator.add(jid);
                        } else if (affiliation.equals("owner")) {
                            owners.add(jid);
                        } else if (affiliation.equals("member") && !role.equals("visitor")) {
                            members.add(jid);
                        }
                    }
                }
            }
            // Bucket sizes become the header labels. The order of the blocks below sets the order
            // of sections in the list.
            int ownerCount = owners.size();
            int modCount = moderator.size();
            int memCount = members.size();
            int participantCount  = participants.size();
            int visCount  = visitor.size();

            // A non-empty bucket adds a header with an empty JID, its count as the label, and the
            // bucket key as data for getView. For example, two owners add a header labelled "2"
            // followed by two entry items. Empty buckets add nothing.
            if (ownerCount > 0) {
                OccupantItem cr = new OccupantItem(this.account, "", OccupantItem.ItemType.group);
                cr.setLabel("" + ownerCount);
                cr.setData((Object) "owner");
                add(cr);
                for (String occupantJid : owners) {
                    add(new OccupantItem(this.account, occupantJid, OccupantItem.ItemType.entry));
                }
            }
            // The moderator section holds the occupants whose affiliation was "admin".
            if (modCount > 0) {
                OccupantItem cr = new OccupantItem(this.account, "", OccupantItem.ItemType.group);
                cr.setLabel("" + modCount);
                cr.setData((Object) "moderator");
                add(cr);
                for (String occupantJid : moderator) {
                    add(new OccupantItem(this.account, occupantJid, OccupantItem.ItemType.entry));
                }
            }
            // Members come before participants, even though participants were checked earlier when
            // sorting into buckets.
            if (memCount > 0) {
                OccupantItem cr = new OccupantItem(this.account, "", OccupantItem.ItemType.group);
                cr.setLabel("" + memCount);
                cr.setData((Object) "member" );
                add(cr);
                for (String occupantJid : members) {
                    add(new OccupantItem(this.account, occupantJid, OccupantItem.ItemType.entry));
                }
            }
            // Participants are non-visitors with affiliation "none".
            if (participantCount > 0) {
                OccupantItem cr = new OccupantItem(this.account, "", OccupantItem.ItemType.group);
                cr.setLabel("" + participantCount);
                cr.setData((Object) "participant");
                add(cr);
                for (String occupantJid : participants) {
                    add(new OccupantItem(this.account, occupantJid, OccupantItem.ItemType.entry));
                }
            }
            // The visitor header's data "visitor" falls into getView's final else branch, which
            // draws the count in parentheses instead of brackets.
            if (visCount > 0) {
                OccupantItem cr = new OccupantItem(this.account, "", OccupantItem.ItemType.group);
                cr.setLabel("" + visCount);
                cr.setData((Object) "visitor");
                add(cr);
                for (String occupantJid : visitor) {
                    add(new OccupantItem(this.account, occupantJid, OccupantItem.ItemType.entry));
                }
            }

        }
    }
    /**
     * Picasso loads the drawable resource asynchronously, resizes it to 50x50, applies
     * IconTransformation and places it in the holder's badge view.
     */
    public void loadImage(int i, OccupantViewHolder holder) {
        RequestCreator request = Picasso.with(this.activity).load(i);
        request.resize(50 , 50);
        request.transform(new IconTransformation());
        request.into(holder.badgeView);
    }
    /**
     * Builds a header row or an occupant row depending on the item's type. Recycled views are
     * reused only when their tag matches that row kind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MelodyService service = MelodyService.getInstance();
        PresenceIcons icons = service.getPresenceIcons();
        // Starts from the font size in resources. The preference below overrides it, and a
        // non-numeric preference value keeps the resource default. For example, a value of 16
        // gives header 14, name 18, counter 15 and status 12.
        int defaultsize = Integer.parseInt(service.getResources().getString(R.string.DefaultFontSize)) ;
        try { defaultsize = Integer.parseInt(this.preferences.getString("FontSize", service.getResources().getString(R.string.DefaultFontSize))); }
        catch (NumberFormatException e) { }
        OccupantItem viewType = getItem(position);
        OccupantViewHolder holder;
        if (viewType.isGroup()) {
            ChatRowViews chatRow;
            // A tag that is an OccupantViewHolder comes from the occupant layout, so a new header
            // layout is inflated instead of casting the wrong holder.
            if (convertView == null || convertView.getTag() == null || convertView.getTag() instanceof OccupantViewHolder) {
                convertView = this.activity.getLayoutInflater().inflate(R.layout.group, null, false);
                chatRow = new ChatRowViews();
                chatRow.nameView = (TextView) convertView.findViewById(R.id.name);
                chatRow.nameView.setTextSize((float) (defaultsize - 2));
                chatRow.nameView.setTextColor(ThemeColors.backgroundColor);
                chatRow.nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                chatRow.iconView = (ImageView) convertView.findViewById(R.id.state);
                chatRow.iconView.setVisibility(View.GONE);
                convertView.setTag(chatRow);
            } else {
                chatRow = (ChatRowViews) convertView.getTag();
            }
            chatRow.nameView.setText(viewType.getLabel());
            // The data is the bucket key that loadOccupants set. Any key other than the four
            // tested here, including "visitor", gets the last label.
            String stateString = (String) viewType.getData();
            if (stateString.equals("owner")) {
                chatRow.nameView.setText("ماستر " + "[" + viewType.getLabel() + "]");
            } else if (stateString.equals("moderator")) {
                chatRow.nameView.setText("كنترول " + "[" + viewType.getLabel() + "]");
            } else if (stateString.equals("participant")) {
                chatRow.nameView.setText("ضيف " + "[" + viewType.getLabel() + "]");
            } else if (stateString.equals("member") ) {
                chatRow.nameView.setText("عضو دائم [" +viewType.getLabel() + "]");
            } else {
                chatRow.nameView.setText("صامت " + "(" + viewType.getLabel() + ")");
            }
            return convertView;
        } else if (viewType.isEntry()) {
            String jid = viewType.getJid();
            // The row shows only the nickname. The full JID is still used for presence, caps,
            // unread count and avatar lookups.
            String name = StringUtils.parseResource(jid);

            Presence presence = service.getPresence(viewType.getAccount(), jid);
            holder = new OccupantViewHolder();
            // The reverse of the header check: a ChatRowViews tag means a header view, which
            // cannot hold these child views.
            if (convertView == null || convertView.getTag() == null || convertView.getTag() instanceof ChatRowViews) {
                convertView = this.activity.getLayoutInflater().inflate(R.layout.chat_muc_user, null, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.rainbowNameView = (RainbowTextViewz) convertView.findViewById(R.id.namenew);
                holder.rainbowNameView.setVisibility(View.GONE);
                holder.nameView.setTextSize((float) (defaultsize + 2));
                holder.statusView = (TextView) convertView.findViewById(R.id.status);
                holder.statusView.setTextSize((float) (defaultsize - 4));
                holder.counterView = (TextView) convertView.findViewById(R.id.msg_counter);
                holder.counterView.setTextSize((float) (defaultsize - 1));
                holder.counterView.setTextColor(ThemeColors.backgroundColor);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
                holder.statusIcon.setPadding(3, 3, 0, 0);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.contactlist_pic);
                holder.capsIcon = (ImageView) convertView.findViewById(R.id.caps);
                holder.blockIcon = (ImageView) convertView.findViewById(R.id.blockuser);
                holder.badgeView = (ImageView) convertView.findViewById(R.id.nawrsimage);
                convertView.setTag(holder);
            } else {
                holder = (OccupantViewHolder) convertView.getTag();
            }
            holder.nameView.setText(name);
            // a recycled row may still show the rainbow name instead of the plain one
            holder.nameView.setVisibility(View.VISIBLE);
            holder.rainbowNameView.setVisibility(View.GONE);
                // Two custom presence properties drive the row style. "msgcolornew" selects the
                // name colour or rainbow text, and "nawrsimage" selects a badge image.
                String lang = (String) presence.getProperty("msgcolornew"), nato = (String) presence.getProperty("nawrsimage");


                // A value that contains "@" is treated as if the property were missing. The tests
                // use case-sensitive substrings and the first match wins, so a value such as
                // "GREY_x" gives grey and an unmatched value gives red. The nickname "admin" gets
                // rainbow text for any value that passes this check.
                if(lang!=null && !lang.contains("@")){
                    if (lang.contains("rainbow") || name.equals("admin")){
                        holder.nameView.setVisibility(View.GONE);
                        holder.rainbowNameView.setVisibility(View.VISIBLE);
                        holder.rainbowNameView.setText(name);
                    }else if (lang.contains("GREY")){
                        holder.nameView.setTextColor(0xFFC7C7C7);
                    }
                    else if(lang.contains("Deep_purple")){
                        holder.nameView.setTextColor(0xFF7E1691);
                    }
                    else if(lang.contains("BLUE")){
                        holder.nameView.setTextColor(0xFF0099CC);
                    }
                    else if(lang.contains("GREEN")){
                        holder.nameView.setTextColor(0xFF4CAF50);
                    }
                    else if(lang.contains("PURPLE")){
                        holder.nameView.setTextColor(0xFF9933CC);
                    }
                    else if(lang.contains("Pink")){
                        holder.nameView.setTextColor(0xFFE91E63);
                    }
                    else if(lang.contains("Golden")){
                        holder.nameView.setTextColor(0xFFFF8800);
                    }
                    else if(lang.contains("Dark_Red")){
                        holder.nameView.setTextColor(0xFFAF1414);
                    }
                    else if(lang.contains("Amber")){
                        holder.nameView.setTextColor(0xFFDA5C2E);
                    }
                    else if(lang.contains("Black")){
                        holder.nameView.setTextColor(0xFF0F0F0F);
                    }
                    else if(lang.contains("Star")){
                        holder.nameView.setTextColor(0xFF009688);
                    }

                    else holder.nameView.setTextColor(Color.RED);
                }else{
                    // With no usable property, the nickname "admin" still gets rainbow text and
                    // every other nickname is black.
                    if (name.equals("admin")){
                        holder.nameView.setVisibility(View.GONE);
                        holder.rainbowNameView.setVisibility(View.VISIBLE);
                        holder.rainbowNameView.setText(name);
                    }else{ holder.rainbowNameView.setVisibility(View.GONE); holder.nameView.setTextColor(Color.BLACK);}
                }
                // The badge is shown and the caps icon hidden before the checks. Only the fallback
                // branches below hide the badge again and set the client icon.
                holder.badgeView.setVisibility(View.VISIBLE);
            holder.capsIcon.setVisibility(View.GONE);
                // Exactly one of the 25 listed values picks a drawable badge. Any other value, or
                // a missing property, shows the client icon taken from the occupant's caps node
                // instead.
                if (nato!= null){
                    // Logs the badge property at error level each time a row with that property is
                    // bound.
                    Log.e("nawrsss", nato);
                    if (nato.equals("nawrs1"))
                        loadImage(R.drawable.nawrs1, holder);
                    else if (nato.equals("nawrs2"))
                        loadImage(R.drawable.nawrs2, holder);
                    else if (nato.equals("nawrs3"))
                        loadImage(R.drawable.nawrs3, holder);
                    else if (nato.equals("nawrs4"))
                        loadImage(R.drawable.nawrs4, holder);
                    else if (nato.equals("nawrs5"))
                        loadImage(R.drawable.nawrs5, holder);
                    else if (nato.equals("nawrs6"))
                        loadImage(R.drawable.nawrs6, holder);
                    else if (nato.equals("nawrs7"))
                        loadImage(R.drawable.nawrs7, holder);
                    else if (nato.equals("nawrs8"))
                        loadImage(R.drawable.nawrs8, holder);
                    else if (nato.equals("nawrs9"))
                        loadImage(R.drawable.nawrs9, holder);
                    else if (nato.equals("nawrs10"))
                        loadImage(R.drawable.nawrs10, holder);
                    else if (nato.equals("nawrs11"))
                        loadImage(R.drawable.nawrs11, holder);
                    else if (nato.equals("nawrs12"))
                        loadImage(R.drawable.nawrs12, holder);
                    else if (nato.equals("nawrs13"))
                        loadImage(R.drawable.nawrs13, holder);
                    else if (nato.equals("nawrs14"))
                        loadImage(R.drawable.nawrs14, holder);
                    else if (nato.equals("nawrs15"))
                        loadImage(R.drawable.nawrs15, holder);
                    else if (nato.equals("nawrs16"))
                        loadImage(R.drawable.nawrs16, holder);
                    else if (nato.equals("nawrs17"))
                        loadImage(R.drawable.nawrs17, holder);
                    else if (nato.equals("nawrs18"))
                        loadImage(R.drawable.nawrs18, holder);
                    else if (nato.equals("nawrs19"))
                        loadImage(R.drawable.nawrs19, holder);
                    else if (nato.equals("nawrs20"))
                        loadImage(R.drawable.nawrs20, holder);
                    else if (nato.equals("nawrs21"))
                        loadImage(R.drawable.nawrs21, holder);
                    else if (nato.equals("nawrs22"))
                        loadImage(R.drawable.nawrs22, holder);
                    else if (nato.equals("nawrs23"))
                        loadImage(R.drawable.nawrs23, holder);
                    else if (nato.equals("nawrs24"))
                        loadImage(R.drawable.nawrs24, holder);
                    else if (nato.equals("nawrs25"))
                        loadImage(R.drawable.nawrs25, holder);
                    else {
                        // An unrecognised badge value behaves the same as a missing one.
                        holder.badgeView.setVisibility(View.GONE);
                        String node = service.getCapsNode(this.account, jid);
                        ClientIcons.setClientIcon(this.activity, holder.capsIcon, node);
                    }
                }
            else {
                holder.badgeView.setVisibility(View.GONE);
                String node = service.getCapsNode(this.account, jid);
                ClientIcons.setClientIcon(this.activity, holder.capsIcon, node);
            }

            holder.nameView.setTypeface(Typeface.DEFAULT_BOLD);
                // The block marker uses the nickname, so isInList's substring rule applies. For
                // example, the nickname "ann" is marked when a key such as "anna" is present.
                if(isInList(name)){
                    holder.blockIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.blockIcon.setVisibility(View.GONE);
                }
                // Unread counts come from the recent-chat store, which is keyed by the full room
                // JID. A missing record or a count of zero hides the counter.
                com.talreto.light.chatlist.Contact recentChat = AppRegistry.contactStore.find(jid);
                if (recentChat != null && recentChat.unreadCount > 0) {
                    holder.counterView.setVisibility(View.VISIBLE);
                    holder.counterView.setText(("" + recentChat.unreadCount));
                } else {
                    holder.counterView.setVisibility(View.GONE);
                }
            // Reflects the current presence each time the row is bound, so a recycled row never
            // keeps an earlier occupant's status.
            holder.statusView.setText(presenceStatus(presence));

            // When the service has no icon set, the icon view is left as it was.
            if (icons != null) {
                holder.statusIcon.setImageBitmap(icons.getPresenceIcon(presence));
                holder.statusIcon.setVisibility(View.VISIBLE);
            }
            // Avatars load by default. Only an explicit false preference hides the avatar view.
            if (this.preferences.getBoolean("LoadAvatar", true)) {
                AvatarLoader.loadCachedAvatar(this.activity, jid.replaceAll("/", "%"), holder.avatarView);
            } else {
                holder.avatarView.setVisibility(View.GONE);
            }
            // The listener is replaced on every bind, so a recycled row opens the profile of the
            // occupant it currently shows. The full room JID is passed as the "jid" extra.
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    Intent intent = new Intent(activity, PageProfailShow.class);
                    intent.putExtra("jid", jid);
                    activity.startActivity(intent);
                }
            });
            return convertView;
        } else {
            // Items that are neither headers nor entries produce no view.
            return null;
        }
    }
}
