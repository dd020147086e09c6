/*
 * Serializable value object for one chat item: body, stamp, sender and room flags, thread id,
 * nickname, attached uri, transfer progress and the related Contact. The only constructor sets
 * every field. Afterwards only progress, messageState, uri and connected can change through
 * setters; all other fields are read-only.
 */
package com.talreto.light.android.Chats;

import java.io.Serializable;

import com.talreto.light.roster.Contact;

public class ChatContact implements Serializable
{
    private String id;
    private boolean muc;
    private String body;
    private String stamp;
    /**
     * Serializing a ChatContact writes this field too, so writeObject throws
     * NotSerializableException when it refers to a Contact that is not serializable.
     */
    private Contact presence;
    private boolean fromMe;
    private String type;
    /**
     * May be null, since no default is given here; it holds whatever the constructor or
     * setMessageState supplied.
     */
    private MessageStatus messageState;
    private boolean connected = false;
    private String nickname = "";
    private String threadId = null;
    private String uri;
    private int progress = 0;

    /**
     * No range check: any int, including a negative one, is stored as given.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }


    public void setMessageState(MessageStatus messageState) {
        this.messageState = messageState;
    }



    public void setUri(String uri) {
        this.uri = uri;
    }


    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public boolean isMuc()
    {
        return muc;
    }

    public String getBody()
    {
        return body;
    }

    public String getStamp()
    {
        return stamp;
    }

    public Contact getPresence()
    {
        return presence;
    }

    public String getId()
    {
        return id;
    }

    public String getThreadId()
    {
        return threadId;
    }

    public String getNickname()
    {
        return nickname;
    }

    public int getProgress()
    {
        return progress;
    }

    public MessageStatus getMessageState()
    {
        return messageState;
    }

    public String getType()
    {
        return type;
    }

    public String getUri()
    {
        return uri;
    }

    /**
     * Returns id followed directly by body, with no separator; a null part appears as "null".
     */
    public String developedByAbnSafita(){

        // With id "7" and body "hi" the result is "7hi"; with a null body it is "7null".
        String probe = id + body;
        return probe;
    }

    public boolean isFromMe()
    {
        return fromMe;
    }

    public boolean isConnected()
    {
        return connected;
    }



    /**
     * The arguments map in order: id, stamp, presence, body, fromMe, type, messageState,
     * connected, muc, threadId, nickname, uri, progress.
     */
    public ChatContact(String id, String stamp, Contact contact, String body, boolean fromMe, String type,
                       MessageStatus messageStatus, boolean connected, boolean muc, String threadId,
                       String nickname, String uri, int progress)
    {
        this.id = id;
        this.stamp = stamp;
        presence = contact;
        this.body = body;
        this.fromMe = fromMe;
        this.type = type;
        messageState = messageStatus;
        this.connected = connected;
        this.muc = muc;
        this.threadId = threadId;
        this.nickname = nickname;
        this.uri = uri;
        this.progress = progress;
    }

    /**
     * Constants keep declaration order, so their ordinals run from 0 for none to 3 for red.
     */
    public static enum MessageStatus {
        none, send, stlam, red;

    }


}
