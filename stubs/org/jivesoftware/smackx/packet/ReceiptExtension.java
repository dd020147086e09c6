/*
 * Stand-in for the message delivery receipt extension of later Smack versions (XEP-0184, absent
 * from Smack 3.2.1): <request xmlns="urn:xmpp:receipts"/> asks for a receipt and
 * <received xmlns="urn:xmpp:receipts" id="..."/> gives one. Parsed by
 * org.jivesoftware.smackx.provider.ReceiptExtensionProvider, registered for both elements.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class ReceiptExtension implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String REQUEST = "request";
    public static final String RECEIVED = "received";

    private final String elementName;
    private final String id;

    /** elementName is REQUEST or RECEIVED; id is the receipted message's id, or null. */
    public ReceiptExtension(String elementName, String id) {
        this.elementName = elementName;
        this.id = id;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(elementName).append(" xmlns=\"").append(NAMESPACE).append('"');
        if (id != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(id)).append('"');
        }
        return buf.append("/>").toString();
    }
}
