package com.talreto.light.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.util.Log;

import com.talreto.light.android.kmal.MelodyService;

/**
 * Listens for incoming SIP calls and hands them off to {@link MelodyService}.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

	/**
	 * Takes the incoming call for the given account and hands it over to
	 * {@link MelodyService}.
	 * @param context The context under which the receiver is running.
	 * @param intent The intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		SipAudioCall incomingCall;

		String username = intent.getStringExtra("account");
		if(username == null)
			return;
		try {
		MelodyService ser =  MelodyService.getInstance();
		SipManager mgr=ser.getSipManager(username);
		if(mgr!=null){
		        incomingCall = mgr.takeAudioCall(intent, null);
		
	             if(incomingCall!=null)


		            ser.handleSipCall(incomingCall);
		}}

		catch (SipException e) {
			Log.e("IncomingListener", e.getLocalizedMessage());
		}
	}
}
