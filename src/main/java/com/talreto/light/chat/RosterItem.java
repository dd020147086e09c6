/*
 * Holds one row of a roster list: its kind, an optional Smack RosterEntry, the owning account jid,
 * a rank, an avatar path and a fallback name. getDisplayName prefers the entry's name, then the
 * entry's user id, and uses the fallback name only for rows without an entry.
 */
package com.talreto.light.chat;

import org.jivesoftware.smack.RosterEntry;

public class RosterItem {
	public enum ItemKind {
		account,
		group,
		entry,
		self,
		muc
	}
	
	/**
	 * Stored only for callers; it starts at 0 until setRank is called.
	 */
	private int rank;	
	private ItemKind kind;
	
	private RosterEntry entry;
	private String fallbackName;

	private String avatarPath = null;
	public RosterItem (ItemKind itemKind, RosterEntry contactEntry)
	{
		kind = itemKind;
		entry = contactEntry;
	}

	/** An item of one account's roster: the account's jid travels with it. */
	public RosterItem (String accountJid, ItemKind itemKind, RosterEntry contactEntry)
	{
		this(itemKind, contactEntry);
		// The two-argument constructor leaves jid null; only this one sets it.
		jid = accountJid;
	}

	private String jid;

	public String getJid() {
		return jid;
	}

	public RosterEntry getEntry() {
		return entry;
	}
	
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public void setAvatarPath(String path) {
		avatarPath = path;
	}

	public String getAvatarPath() {
		return avatarPath;
	}	
	
	public void setFallbackName(String name) {
		fallbackName = name;
	}
	
	public String getDisplayName() {
		String result;

		// Rows without an entry use the fallback name, which is null unless setFallbackName was
		// called.
		if (entry == null)
			result = fallbackName;
		else {
			// An empty name counts as missing, so the user id is shown instead.
			if (entry.getName() != null && entry.getName().length() > 0)
				result = entry.getName();
			else {
				result = entry.getUser();
			}
		}
		return result;
	}

	public boolean isGroup() {
		return this.kind == ItemKind.group;
	}
}
