/*
 * Stand-in for the delivery receipt provider of later Smack versions (XEP-0184, absent from
 * Smack 3.2.1): reads <request/> and <received id="..."/> in namespace "urn:xmpp:receipts" into
 * a ReceiptExtension. Register it for both element names with
 * ProviderManager.getInstance().addExtensionProvider(name, ReceiptExtension.NAMESPACE, provider).
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.ReceiptExtension;
import org.xmlpull.v1.XmlPullParser;

public class ReceiptExtensionProvider implements PacketExtensionProvider {

    public ReceiptExtensionProvider() {
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // The parser stands on the element's start tag; read up to its end tag.
        String elementName = parser.getName();
        String id = parser.getAttributeValue(null, "id");
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            eventType = parser.next();
        }
        return new ReceiptExtension(elementName, id);
    }
}
