/*
 * Records occupant events of one multi-user chat room (chatKey on one account) as status entries
 * in the chat history. Each callback takes the resource part of the occupant address as the
 * speaker and saves a ChatContact tied to the room's contact from AppRegistry.contactRoster. Joins
 * and privilege changes also read the occupant's current presence from the room held in
 * service.getMucRooms(account), turning its muc#user affiliation and role into a localized label.
 * announceRoleChange also dispatches CONTACT_UPDATED with code 266. joined keeps its label and jid
 * in static fields that every instance shares.
 */
package com.talreto.light.xmpp.listeners;

import android.os.Bundle;
import android.util.Log;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.Chats.ChatContact.MessageStatus;
import com.talreto.light.android.Chats.ImageUtils;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.MeloDyTalkApp;
import com.talreto.light.chat.ChatHistory;
import com.talreto.light.chat.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.MUCUser;

public class MucParticipantListener implements ParticipantStatusListener {

	/**
	 * Label for the latest joiner's affiliation or role, written only by joined;
	 * announceRoleChange uses a local of the same name instead.
	 */
	public static String AbnSafita2 = "";
	/**
	 * Real jid of the latest joiner. It is set to empty when the jid is null, to the jid when it
	 * is longer than three characters, and left unchanged otherwise.
	 */
	public static String AbnSafita = "";
	public static Hashtable<String, String> roomCache = new Hashtable<String, String>();
	private String chatKey;
	private MelodyService service;
	private String account;
	
	public MucParticipantListener(String account,String chatKey)
	{
		this.account=account;
		this.chatKey=chatKey;
		// The service singleton is fetched once here and reused by every callback.
		this.service = MelodyService.getInstance();
	}

	@Override
	public void adminGranted(String participant) {

		announceRoleChange(participant);
	}

	@Override
	public void adminRevoked(String participant) {
		announceRoleChange(participant);

	}

	@Override
	public void banned(String participant, String actor, String reason) {


		String who = StringUtils.parseResource(participant);

	 	// The entry has an empty first argument and a fixed Arabic text with the reason in
	 	// parentheses; a null reason appears as the text "null".
	 	ChatHistory.saveMessage(new ChatContact("",ImageUtils.currentTimestamp(),AppRegistry.contactRoster.getContact(chatKey), "تم فصله("+ reason+")", false, "status", MessageStatus.none, false,true,null,who,null,0));

	}

	@Override
	public void joined(String participant) {

		String who = StringUtils.parseResource(participant);
		String Me = service.getResources().getString(R.string.Me);

		if (service.getMucRooms(account).containsKey(chatKey)) {
			String nickname =((MultiUserChat) service.getMucRooms(account).get(chatKey))
					.getNickname();
		}

		SimpleDateFormat sdft = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String datetime = sdft.format(new Date());

		String role="";
		String aff="";
		
		
		// The room must already be stored under chatKey for this account, and the occupant's
		// presence must be known, because both lookups are used without null checks.
		Presence presence = ((MultiUserChat) service.getMucRooms(account).get(chatKey)).getOccupantPresence(participant);
		// Under XEP-0045 the muc#user item carries affiliation, role and, in non-anonymous rooms,
		// the real jid.
		MUCUser mucUser =(MUCUser) presence.getExtension("x","http://jabber.org/protocol/muc#user");
		Log.e("presencepresence", presence.toXML());

		
		if(mucUser!=null)
		{
			MUCUser.Item item =mucUser.getItem();
			
			aff =item.getAffiliation();
			role =item.getRole();
			
			if(aff!=null&&role!=null)
			{
				// Display label from affiliation, then role
				int map=0;
				
				// Affiliation wins: owner, admin and member each get their own label. Any other
				// affiliation falls back to the role, so "none" with role "moderator" gives the
				// moderator label, and an unknown role gives the participant label.
				if(aff.equals("owner"))
				{	
					map =R.string.owner;
					AbnSafita2 =MeloDyTalkApp.getStringRes(map);
				}else
				
			if(aff.equals("admin"))
				{	map =R.string.admin;
					AbnSafita2 =MeloDyTalkApp.getStringRes(map);
				}else
						
	if(aff.equals("member"))
		{	map =R.string.member;
			AbnSafita2 =MeloDyTalkApp.getStringRes(map);
		}else
				
	if(!aff.equals("member"))
	{
		
	if(role.equals("participant"))
	{
		AbnSafita2 =MeloDyTalkApp.getStringRes(R.string.participant);
	}else	
	
if(role.equals("visitor"))
	{
		
		map =R.string.visitor;
		AbnSafita2 =MeloDyTalkApp.getStringRes(map);
	}else
	
		if(role.equals("moderator"))
	{	map =R.string.moderator;
	AbnSafita2 =MeloDyTalkApp.getStringRes(map);
	}else
	
	{
		AbnSafita2 =MeloDyTalkApp.getStringRes(R.string.participant);
	}
			
	}

				}
				
				String jid = item.getJid();
				
				if(jid ==null)
					AbnSafita ="";
				if(jid!=null)
				if(jid.length()>3)
				{
					AbnSafita =  jid;
				}
			
			
			}
		
		// Label is bracketed on its own line, e.g. "[Moderator]\n". Without muc#user data, or with
		// a null affiliation or role, the values left by the previous join are used.
		String BodyAdd ="["+AbnSafita2+"]\n";
			
		// Unlike the other callbacks, the label goes in the first constructor argument and the jid
		// goes in the text slot the others use for their message.
		ChatHistory.saveMessage(new ChatContact(BodyAdd,ImageUtils.currentTimestamp(),AppRegistry.contactRoster.getContact(chatKey), AbnSafita, false, "status", MessageStatus.none, false,true,null,who,null,0));
	}

	@Override
	public void kicked(String participant, String actor, String reason) {


		String who = StringUtils.parseResource(participant);

	 	// Same shape as banned, with a different fixed Arabic text before the reason.
	 	ChatHistory.saveMessage(new ChatContact("",ImageUtils.currentTimestamp(),AppRegistry.contactRoster.getContact(chatKey), "تم طرده("+ reason+")", false, "status", MessageStatus.none, false,true,null,who,null,0));


	}

	@Override
	public void left(String participant) {


		String who = StringUtils.parseResource(participant);
		String leftText = service.getString(R.string.Leave_a);

	 	ChatHistory.saveMessage(new ChatContact("",ImageUtils.currentTimestamp(),AppRegistry.contactRoster.getContact(chatKey), leftText, false, "status", MessageStatus.none, false,true,null,who,null,0));
	
	}

	@Override
	public void membershipGranted(String participant) {

		announceRoleChange(participant);

	}

	@Override
	public void membershipRevoked(String participant) {
		announceRoleChange(participant);

	}

	@Override
	public void moderatorGranted(String participant) {

		announceRoleChange(participant);

	}

	@Override
	public void moderatorRevoked(String participant) {

		announceRoleChange(participant);

	}

	@Override
	public void nicknameChanged(String oldNick, String newNick) {

		String who = StringUtils.parseResource(oldNick);
	 	// oldNick is the full occupant address, so who is the old nickname. The text is a fixed
	 	// Arabic phrase followed by newNick.
	 	ChatHistory.saveMessage(new ChatContact("",ImageUtils.currentTimestamp(),AppRegistry.contactRoster.getContact(chatKey), "\nقام بتغيراسمه الى:"+ newNick, false, "status", MessageStatus.none, false,true,null,who,null,0));

		
		try {
			File oldAvatar = new File(StoragePaths.imageCacheDir+ "/"+ oldNick.replaceAll("/", "%"));
			if (oldAvatar.exists())
				oldAvatar.renameTo(new File(StoragePaths.imageCacheDir + "/" + chatKey + "%" + newNick.replaceAll("/", "%")));
		} catch (Exception e) {
		}

	}

	@Override
	public void ownershipGranted(String participant) {

		announceRoleChange(participant);

	}

	@Override
	public void ownershipRevoked(String participant) {

		announceRoleChange(participant);

	}

	// Not in Smack 3.2.1's interface: MelodyService.join calls it for each available occupant presence.
	public void statusChanged(String participant) {
		String[] defaultStatusMsgs = service.getResources().getStringArray(R.array.statusArray);

		String who = StringUtils.parseResource(participant);
		
		Bundle infoBundle = new Bundle();
		// Only notifies listeners with code 266 and an empty bundle; no history entry is written
		// for this event.
		AppRegistry.listenerRegistry.dispatch(266,"CONTACT_UPDATED",infoBundle, null);

	}

	@Override
	public void voiceGranted(String participant) {
		announceRoleChange(participant);

	}

	@Override
	public void voiceRevoked(String participant) {
		announceRoleChange(participant);

	}

	/**
	 * Every grant and revoke callback lands here. It reads the presence after the change and
	 * records what the occupant now is, not which privilege changed. Nothing is saved or
	 * dispatched when the presence lacks muc#user data.
	 */
	private void announceRoleChange(String participant) {
	
		String who = StringUtils.parseResource(participant);

		String AbnSafita2 ="";
		
		Presence presence = ((MultiUserChat) service.getMucRooms(account).get(chatKey)).getOccupantPresence(participant);
		MUCUser mucUser =(MUCUser) presence.getExtension("x","http://jabber.org/protocol/muc#user");
		
		if(mucUser!=null)
		{
			String role =mucUser.getItem().getRole();
			String affiliation =mucUser.getItem().getAffiliation();
			
			// Role or affiliation that names a string resource is replaced by its text
			int KeyId =service.getResources().getIdentifier(role, null,null);
			
			if(KeyId>0)
				role = service.getResources().getString(KeyId);
			
			KeyId =service.getResources().getIdentifier(affiliation, null,null);
			
			if(KeyId>0)
				affiliation = service.getResources().getString(KeyId);
				
				// These checks see the possibly replaced values, so a role or affiliation
				// rewritten to resource text no longer matches protocol names. Owner and admin map
				// to their labels. Member with role visitor gets a fixed Arabic text. A non-member
				// or a visitor falls back to the role, e.g. "none"/"visitor" gives the visitor
				// label. The only case left, member with a non-visitor role, gets the member
				// label.
				if(affiliation.equals("owner"))
				{	
					KeyId =R.string.owner;
					AbnSafita2 =MeloDyTalkApp.getStringRes(KeyId);
				}else
				
			if(affiliation.equals("admin"))
				{	KeyId =R.string.admin;
					AbnSafita2 =MeloDyTalkApp.getStringRes(KeyId);
				}else
						
	if(affiliation.equals("member")&&role.equals("visitor"))
		{
			AbnSafita2 ="عضو صامت";
		}else
				
	if(!affiliation.equals("member")||role.equals("visitor"))
	{
		
	if(role.equals("participant"))
	{
		AbnSafita2 =MeloDyTalkApp.getStringRes(R.string.participant);
	}else	
	
if(role.equals("visitor"))
	{
		
		KeyId =R.string.visitor;
		AbnSafita2 =MeloDyTalkApp.getStringRes(KeyId);
	}else
	
		if(role.equals("moderator"))
	{	KeyId =R.string.moderator;
	AbnSafita2 =MeloDyTalkApp.getStringRes(KeyId);
	}else
	
	{
		AbnSafita2 =MeloDyTalkApp.getStringRes(R.string.participant);
	}
			
	}else
	{	KeyId =R.string.member;
		AbnSafita2 =MeloDyTalkApp.getStringRes(KeyId);
	}
	
		// The message is a fixed Arabic prefix, a newline, then the label. Listeners are notified
		// only after the entry is saved.
		ChatHistory.saveMessage(new ChatContact("",ImageUtils.currentTimestamp(),AppRegistry.contactRoster.getContact(chatKey), "اصبح الآن\n" + AbnSafita2, false, "status", MessageStatus.none, false,true,null,who,null,0));
		
		Bundle infoBundle = new Bundle();
		AppRegistry.listenerRegistry.dispatch(266,"CONTACT_UPDATED",infoBundle, null);
		}

	}

}
