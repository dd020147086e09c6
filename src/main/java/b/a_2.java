package b;

import android.os.Environment;

/**
 * The folder that ChatListFragment.ArchiveChatTask writes chat archives to (a per-day folder is
 * appended). Ends with a slash.
 */
public class a_2 {

	public static final String b = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/TalreTo/Archive/";

}
