package com.talreto.light.xmpp.listeners;

import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.chat.ConnectionNotifier;

import other.melody.xmpp.filetransfer.FileTransferListener;
import other.melody.xmpp.filetransfer.FileTransferRequest;

public class FileTransferRequestListener implements FileTransferListener {

	@Override
	public void fileTransferRequest(FileTransferRequest request) {
		MelodyService.getInstance().addFileTransferRequest(request);
		ConnectionNotifier.notifyFileTransfer();
	}

}
