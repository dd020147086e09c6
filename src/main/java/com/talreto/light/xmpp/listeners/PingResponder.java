/*
 * Answers XMPP ping requests on its connection. Each get-type ping is answered with a result ping
 * carrying the same packet id, sent back to the sender. Other types are ignored, and send failures
 * are swallowed.
 */
package com.talreto.light.xmpp.listeners;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.Ping;

public class PingResponder implements PacketListener {

	private XMPPConnection connection;

	public PingResponder(XMPPConnection connection) {
		this.connection = connection;
	}

	@Override
	public void processPacket(Packet packet) {
		// Any packet that is not a Ping throws ClassCastException here, so the listener needs a
		// filter that passes only pings.
		Ping ping = (Ping) packet;
		if (ping.getType() == IQ.Type.GET) {
			ping = new Ping();
			ping.setType(IQ.Type.RESULT);
			ping.setPacketID(packet.getPacketID());
			ping.setTo(packet.getFrom());
			try {
				connection.sendPacket(ping);
			} catch (Exception e) {
			}
		}

	}

}
