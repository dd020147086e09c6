package com.talreto.light.config;

import android.os.Environment;

/**
 * The folder that ChatListFragment.ArchiveChatTask writes chat archives to (a per-day folder is
 * appended). Ends with a slash.
 */
public class ChatArchiveFolder {

	public static final String path = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/TalreTo/Archive/";

}
