/*
 * Passes each incoming file-transfer request to MelodyService.addFileTransferRequest, then raises
 * the ConnectionNotifier file-transfer alert, so the request is queued before the alert fires.
 */
package com.talreto.light.xmpp.listeners;

import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.chat.ConnectionNotifier;

import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

public class FileTransferRequestListener implements FileTransferListener {

	@Override
	public void fileTransferRequest(FileTransferRequest request) {
		MelodyService.getInstance().addFileTransferRequest(request);
		ConnectionNotifier.notifyFileTransfer();
	}

}
