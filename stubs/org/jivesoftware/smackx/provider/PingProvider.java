/*
 * Stand-in for the ping IQ provider of later Smack versions (XEP-0199, absent from Smack 3.2.1):
 * reads <ping xmlns="urn:xmpp:ping"/> into a Ping. Register with
 * ProviderManager.getInstance().addIQProvider(Ping.ELEMENT, Ping.NAMESPACE, new PingProvider()).
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.Ping;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

    public PingProvider() {
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // The parser stands on <ping>; read up to its end tag.
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            eventType = parser.next();
        }
        return new Ping();
    }
}
