package com.talreto.light.chat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The <code>ChatMessage</code> class implements a data object that stores
 * information about chat conversation messages.
 */
public class ChatMessage {

    /**
     * In toString only the message kind puts a colon and a line break after the author. Every
     * other kind uses a single space.
     */
    public static enum MessageKind {

        message,
        status,
        connectionstatus,
        separator;
    }

    public static enum DeliveryState {
        none,
        send,
        stlam,
        red
    }

    private String timestamp = null;
    private String sender;
    private String body = "";
    private String recipient;
    /**
     * Stays null until setAuthor is called. toString then prints the text null in its place.
     */
    private String author = null;
    /**
     * No member of this class changes type, so it is always message here.
     */
    private MessageKind type = MessageKind.message;


    /**
     * Constructs a new message.
     *
     * @param sender  the sender of the message.
     * @param address the address of the message.
     */
    public ChatMessage(String sender, String address) {
        this.sender = sender;
        this.recipient = address;
        // Timestamp is taken at construction in the device's default time zone, as day.month.year
        // hour:minute:second on a 24-hour clock. setTimestamp replaces it for history entries.
        Date date = new Date();
        DateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        this.timestamp = dateFormat2.format(date);
    }

    /**
     * Returns the sender of the message.
     *
     * @return returns the sender of the message.
     */
    public String getSender() {
        return sender;
    }

    /**
     * Sets the 'body' of the message.
     *
     * @param bodyString the body of the message.
     */
    public void setBody(String bodyString) {
        // Turns &lt; into < and &amp; into &. A null bodyString throws NullPointerException.
        body = bodyString.replaceAll("&lt;", "<");
        body = body.replaceAll("&amp;", "&");
    }

    /**
     * Returns the body of the message. The body is the main message contents.
     *
     * @return the body of the message.
     */
    public String getBody() {
        return body;
    }

    /**
     * Sets the author nickname of the message.
     *
     * @param author the author nickname of the message.
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Returns the recipient address of the message.
     *
     * @return the address of the recipient of the message.
     */
    public String getRecipient() {
        return recipient;
    }

    /**
     * Sets the timestamp that should be displayed in the historical chat
     * message.
     *
     * @param timestamp the timestamp String.
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the author nickname of the sender of the message.
     *
     * @return the author nickname of the sender of the message.
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Returns the timestamp that should be displayed in the historical chat
     * message.
     *
     * @return the timestamp that should be displayed in the historical chat
     * message.
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the type of message.
     *
     * @return the message type.
     */
    public MessageKind getType() {
        return type;
    }

    /**
     * Layout is timestamp, space, author, ":\n" (or a space), body and a blank line. For example,
     * "T A:\nhi\n\n".
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(getTimestamp() + " ");
        buf.append(getAuthor());
        if (getType() == MessageKind.message) {
            buf.append(":\n");
        } else {
            buf.append(" ");
        }
        buf.append(getBody() + "\n\n");
        return buf.toString();
    }
}
