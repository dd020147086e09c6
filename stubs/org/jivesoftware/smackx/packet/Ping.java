/*
 * Stand-in for the XMPP ping packet of later Smack versions (XEP-0199, absent from Smack 3.2.1):
 * an IQ whose request carries <ping xmlns="urn:xmpp:ping"/> and whose answer is an empty result.
 * Parsed by org.jivesoftware.smackx.provider.PingProvider, registered for ("ping", NAMESPACE).
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {

    public static final String ELEMENT = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    public Ping() {
    }

    @Override
    public String getChildElementXML() {
        // A pong is an empty result IQ.
        if (getType() == IQ.Type.RESULT) {
            return null;
        }
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>";
    }
}
