package com.talreto.light.chat.listeners;

import android.content.Intent;

import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.chat.ConnectionNotifier;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Reports one account's connection closing (the service reconnects itself, so Smack's
 * reconnection callbacks do nothing): the connection-state notification is updated and
 * the screens are told (UPDATE, or CONNECTION_CLOSED with the reason in "msg").
 */
public class AccountConnectionListener implements ConnectionListener {

	private final String account;

	public AccountConnectionListener(String account) {
		this.account = account;
	}

	@Override
	public void connectionClosed() {
		MelodyService service = MelodyService.getInstance();
		ConnectionNotifier.updateNotification(service, service.getConnectionStatus());
		service.sendBroadcast(new Intent("com.talreto.light.android.UPDATE"));
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		MelodyService service = MelodyService.getInstance();
		service.getMucRooms(account).clear();
		ConnectionNotifier.updateNotification(service, service.getConnectionStatus());
		Intent intent = new Intent("com.talreto.light.android.CONNECTION_CLOSED");
		intent.putExtra("msg", e.getMessage());
		service.sendBroadcast(intent);
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionSuccessful() {
	}

	@Override
	public void reconnectionFailed(Exception e) {
	}
}
