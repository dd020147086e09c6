package com.talreto.light.android.Chats;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.room.MemberActionDialog;
import com.talreto.light.android.room.MucOccupantAdapter;
import com.talreto.light.android.room.Owner;
import com.talreto.light.android.room.SubjectActivity;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.ChatEventListener;
import com.talreto.light.chat.ChatHistory;
import com.talreto.light.chat.ChatItemViews;
import com.talreto.light.chat.OccupantItem;
import com.talreto.light.playvid;
import com.talreto.light.roster.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ReceiptExtension;

/**
 * The chat screen of one conversation: a user, a room, or a room occupant ("jid"), on the account
 * "account" (absent: the account in use). EXTRA_CONTACT may carry the roster contact. The
 * messages are the service's cache, filled from the message provider when empty, and are redrawn
 * on event 4.
 */
public class ActivityChatDetails extends android.support.v7.app.AppCompatActivity implements ChatEventListener {

    public static final String EXTRA_CONTACT = "contact";

    /** Own nickname in the room on screen; NicknameSaveTask writes a changed one. */
    public static String nickname;
    /** The default preferences: "some_key" holds the default room nickname. */
    public static SharedPreferences preferences;

    /** A YouTube link; group 1 is the video id, as MessagePacketListener cuts it. */
    private static final Pattern YOUTUBE = Pattern.compile(
            "https://(?:www\\.)?(?:youtube\\.com/watch\\?v=|youtube\\.com/embed/|youtu\\.be/)(\\S+)");

    private MelodyService service;
    private String account;
    private String jid;
    private Contact contact;
    private boolean room;
    private ArrayAdapter<ChatContact> adapter;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_details);
        service = MelodyService.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        jid = getIntent().getStringExtra("jid");
        account = getIntent().getStringExtra("account");
        if (account == null) {
            account = MelodyService.currentJid;
        }
        contact = (Contact) getIntent().getSerializableExtra(EXTRA_CONTACT);
        if (contact == null) {
            contact = AppRegistry.contactRoster.getContact(jid);
        }
        if (contact == null) {
            contact = new Contact();
            contact.jid = jid;
        }
        // A bare conference JID is a room; with a resource it is a private chat with an occupant.
        room = jid.contains("conference") && StringUtils.parseResource(jid) == "";
        if (getRoom() != null) {
            nickname = getRoom().getNickname();
        }
        setTitle(room ? StringUtils.parseName(jid) : contact.displayName != null ? contact.displayName : jid);

        ListView list = findViewById(R.id.chatd_messages);
        adapter = new MessageAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMedia(adapter.getItem(position));
            }
        });
        input = findViewById(R.id.chatd_input);
        findViewById(R.id.chatd_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // As ChatHistory.saveMessage does: the stored rows are read only into an empty cache.
        if (service.getChatMessages(MelodyService.currentJid, jid).isEmpty()) {
            ChatHistory.loadMessages(contact, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No notification and no unread count for the chat on screen.
        service.setActiveChat(jid);
        service.removeContact(account, jid, this);
        AppRegistry.listenerRegistry.addListener(this, 4);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppRegistry.listenerRegistry.removeListener(this);
        service.setActiveChat("");
    }

    @Override
    public void onEvent(int event, String subject, Bundle data, ChatContact message) {
        if (data != null && jid.equals(data.getString("jid"))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    private MultiUserChat getRoom() {
        return service.getMucRooms(account).get(jid);
    }

    /**
     * Shows the cached messages and sends the read receipt of each incoming one not yet read: a
     * message with that message's id and a "reding" extension, which MessagePacketListener turns
     * into the state red. Rooms and their occupants get none.
     */
    private void refresh() {
        List<ChatContact> messages = new ArrayList<ChatContact>(service.getChatMessages(MelodyService.currentJid, jid));
        adapter.clear();
        adapter.addAll(messages);
        XMPPConnection connection = service.getConnection(account);
        if (jid.contains("conference") || connection == null || connection.getUser() == null) {
            return;
        }
        for (ChatContact message : messages) {
            if (!message.isFromMe() && message.getMessageState() != ChatContact.MessageStatus.red) {
                Message read = new Message(jid, Message.Type.chat);
                read.setPacketID(message.getId());
                read.addExtension(new DefaultPacketExtension("reding", "reding"));
                connection.sendPacket(read);
                message.setMessageState(ChatContact.MessageStatus.red);
                ChatHistory.setReceived(jid, message.getId(), ChatContact.MessageStatus.red);
            }
        }
    }

    /**
     * Sends the typed text: a chat message asking for a delivery receipt, or a room message whose
     * own echo marks it delivered. A YouTube link goes as a "youtube" message with its video id
     * ("filetype" and "file" properties). The message is stored, and shown through event 4.
     */
    private void send() {
        String text = input.getText().toString();
        XMPPConnection connection = service.getConnection(account);
        MultiUserChat muc = getRoom();
        if (text.trim().length() == 0 || connection == null || connection.getUser() == null || room && muc == null) {
            return;
        }
        String id = "" + System.currentTimeMillis();
        String type = "msg";
        String file = null;
        Matcher link = YOUTUBE.matcher(text);
        if (link.find()) {
            type = "youtube";
            file = link.group(1);
        }
        Message message = room ? muc.createMessage() : new Message(jid, Message.Type.chat);
        if (!room) {
            message.addExtension(new ReceiptExtension(ReceiptExtension.REQUEST, null));
        }
        message.setBody(text);
        message.setPacketID(id);
        if (file != null) {
            message.setProperty("filetype", type);
            message.setProperty("file", file);
        }
        input.setText("");
        // stored before it goes out: the room's echo or the receipt may come back at once
        ChatHistory.saveMessage(new ChatContact(id, ImageUtils.currentTimestamp(), contact, text, true, type,
                ChatContact.MessageStatus.send, false, room, null, room ? nickname : null, file, 0));
        try {
            if (room) {
                muc.sendMessage(message);
            } else {
                connection.sendPacket(message);
            }
        } catch (XMPPException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** A YouTube message plays in the player, a video message in playvid. */
    private void openMedia(ChatContact message) {
        if ("youtube".equals(message.getType())) {
            YouTubePlayerView player = new YouTubePlayerView(this);
            new AlertDialog.Builder(this).setView(player).show();
            player.initialize(new VideoLoadInitListener(this, message.getUri()), true);
        } else if ("video".equals(message.getType())) {
            startActivity(new Intent(this, playvid.class).putExtra("vidpath", message.getUri()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getRoom() != null) {
            getMenuInflater().inflate(R.menu.chatd_room, menu);
        } else if (!room) {
            getMenuInflater().inflate(R.menu.roomadmin_chat_user, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.chatd_occupants:
                showOccupants();
                return true;
            case R.id.chatd_nickname:
                EditText text = new EditText(this);
                text.setText(nickname);
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.chatd_nickname).setView(text)
                        .setPositiveButton(R.string.chatd_save, null).show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new NicknameSaveClickListener(this, dialog, text, nickname, getRoom(), service, account, jid));
                return true;
            case R.id.chatd_subject:
                startActivity(new Intent(this, SubjectActivity.class).putExtra("account", account).putExtra("jid", jid));
                return true;
            case R.id.chatd_affiliations:
                startActivity(new Intent(this, Owner.class).putExtra("account", account).putExtra("group", jid));
                return true;
            case R.id.roomadmin_block:
                // the block list: MessagePacketListener drops this chat's messages; the own profile
                // lists the saved "jid_" entries and removes them
                if (AppRegistry.chatController.getByKey(jid) == null) {
                    ChatEntry blocked = new ChatEntry();
                    blocked.key = jid;
                    AppRegistry.chatController.add(blocked);
                    getSharedPreferences("com.MeloDyTalk.block", MODE_PRIVATE).edit().putString("jid_" + jid, jid).apply();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The room's occupants; tapping one opens the moderation menu for that nick. */
    private void showOccupants() {
        final MucOccupantAdapter occupants = new MucOccupantAdapter(this, account, jid);
        occupants.loadOccupants();
        ListView list = new ListView(this);
        list.setAdapter(occupants);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OccupantItem item = occupants.getItem(position);
                if (item.isEntry()) {
                    new MemberActionDialog(ActivityChatDetails.this, getRoom(), StringUtils.parseResource(item.getJid())).showActionMenu();
                }
            }
        });
        // a long press ignores the nick (its room messages are dropped, its row shows the marker) or
        // takes it off the ignore list
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                OccupantItem item = occupants.getItem(position);
                if (item.isEntry()) {
                    String nick = StringUtils.parseResource(item.getJid());
                    ChatRoomEntry ignored = AppRegistry.messageController.getByKey(nick);
                    if (ignored == null) {
                        ignored = new ChatRoomEntry();
                        ignored.key = nick;
                        AppRegistry.messageController.add(ignored);
                    } else {
                        AppRegistry.messageController.remove(ignored);
                    }
                    occupants.notifyDataSetChanged();
                }
                return true;
            }
        });
        new AlertDialog.Builder(this).setTitle(R.string.chatd_occupants).setView(list).show();
    }

    /** One row a message, drawn by its type; own messages show their delivery state. */
    private class MessageAdapter extends ArrayAdapter<ChatContact> {

        MessageAdapter() {
            super(ActivityChatDetails.this, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatItemViews holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.chatd_message_row, parent, false);
                holder = new ChatItemViews();
                holder.titleView = convertView.findViewById(R.id.chatd_text);
                holder.avatarView = convertView.findViewById(R.id.chatd_media);
                holder.subtitleView = convertView.findViewById(R.id.chatd_time);
                convertView.setTag(holder);
            } else {
                holder = (ChatItemViews) convertView.getTag();
            }
            ChatContact message = getItem(position);
            String type = message.getType();
            String text = message.getBody();
            if ("status".equals(type)) {
                // a room event: the nick, then the line MucParticipantListener wrote (id and body)
                text = message.getNickname() + " " + message.developedByAbnSafita();
            } else if (room && !message.isFromMe()) {
                text = message.getNickname() + ": " + text;
            }
            holder.titleView.setText(text);
            convertView.setBackgroundColor(message.isFromMe() ? 0xFFDCF8C6 : "ad".equals(type) ? 0xFFFFE0B2
                    : "status".equals(type) ? 0xFFEEEEEE : Color.WHITE);
            int icon = "youtube".equals(type) || "video".equals(type) ? android.R.drawable.ic_media_play
                    : "img".equals(type) ? android.R.drawable.ic_menu_gallery
                    : "audio".equals(type) ? android.R.drawable.ic_lock_silent_mode_off : 0;
            holder.avatarView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
            if (icon != 0) {
                holder.avatarView.setImageResource(icon);
            }
            String state = "";
            if (message.isFromMe() && message.getMessageState() != ChatContact.MessageStatus.none) {
                int[] labels = {0, R.string.chatd_state_send, R.string.chatd_state_stlam, R.string.chatd_state_red};
                state = "  " + getString(labels[message.getMessageState().ordinal()]);
            }
            holder.subtitleView.setText(ImageUtils.formatRelativeDate(message.getStamp()) + state);
            return convertView;
        }
    }
}
