package com.talreto.light.android.Chats;

import java.io.Serializable;

import com.talreto.light.roster.Contact;

/**
 * Serializing needs every non-null field to be serializable too, including presence.
 */
public class ChatContact implements Serializable
{
    private String jid;
    private boolean blocked;
    private String domain;
    private String status;
    private Contact presence;
    private boolean available;
    private String displayName;
    private MessageStatus messageState;
    /**
     * These defaults are always overwritten by the only constructor.
     */
    private boolean connected = false;
    private String nickname = "";
    private String avatarUrl = null;
    private String statusText;
    private int unreadCount = 0;

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    public void setMessageState(MessageStatus messageState) {
        this.messageState = messageState;
    }



    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }


    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public boolean isBlocked()
    {
        return blocked;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getStatus()
    {
        return status;
    }

    public Contact getPresence()
    {
        return presence;
    }

    public String getJid()
    {
        return jid;
    }

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public String getNickname()
    {
        return nickname;
    }

    public int getUnreadCount()
    {
        return unreadCount;
    }

    public MessageStatus getMessageState()
    {
        return messageState;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getStatusText()
    {
        return statusText;
    }

    /**
     * Returns jid followed directly by domain, with no separator; a null part appears as "null".
     */
    public String developedByAbnSafita(){

        String probe = jid + domain;
        return probe;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public boolean isConnected()
    {
        return connected;
    }



    /**
     * The arguments map in order: jid, status, presence, domain, available, displayName,
     * messageState, connected, blocked, avatarUrl, nickname, statusText, unreadCount.
     */
    public ChatContact(String s, String s1, Contact contact, String s2, boolean flag, String s3,
                       MessageStatus messageStatus, boolean flag1, boolean flag2, String s4,
                       String s5, String s6, int i)
    {
        jid = s;
        status = s1;
        presence = contact;
        domain = s2;
        available = flag;
        displayName = s3;
        messageState = messageStatus;
        connected = flag1;
        blocked = flag2;
        avatarUrl = s4;
        nickname = s5;
        statusText = s6;
        unreadCount = i;
    }

    public static enum MessageStatus {
        none, send, stlam, red;

    }


}
