/*
 * Puts every account into away presence when the app's activities leave the foreground, and
 * restores the earlier presence when one resumes. Pause and a UI_HIDDEN trim set the static
 * resumedActivities to 0, and resume sets it to 1. Stop, destroy, resume and that trim all call
 * applyAutoAway, which acts on the flag. The first away pass saves the presence held in
 * preferences into MelodyService and sets its autoAway flag; the next pass with an activity
 * resumed clears that flag and resends the saved presence.
 */
package com.talreto.light.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.talreto.light.android.kmal.MelodyService;

import java.util.Date;

import org.jivesoftware.smack.packet.Presence;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AutoAwayCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
	
	private static final String TAG = AutoAwayCallbacks.class.getSimpleName();
	
	/**
	 * A 0 or 1 flag shared by every instance rather than a count; each resume writes 1 and each
	 * pause writes 0.
	 */
	public static int resumedActivities = 0;
	
	/**
	 * Set on every pass with nothing resumed, even when no account is connected; the next resumed
	 * pass uses it to decide whether to restore.
	 */
	public boolean awayOnPause = false;
	
	// Sets all accounts away when no activity is resumed and restores the saved presence on return.
	public void applyAutoAway(Activity activity){
		MelodyService service =   MelodyService.getInstance();
		if (resumedActivities == 0)	{
			awayOnPause = true;

			if (!service.isAnyConnected()) return;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
			boolean autoAwayOff = prefs.getBoolean("statusawayq", false);
	        // A true preference turns automatic away off entirely.
	        if(autoAwayOff) return;

			// The autoAway flag means only the first stop saves the presence and sends away; later
			// stops are skipped until the user returns.
			if (!service.isAutoAway()){
				String mode = prefs.getString("currentMode", "available");
				String status = prefs.getString("currentStatus", "");
				Presence p = new Presence(Presence.Type.available);
				p.setStatus(status);
				// The stored mode name must match a Presence.Mode constant, or valueOf throws
				// IllegalArgumentException.
				p.setMode(Presence.Mode.valueOf(mode));
				p.setPriority(0);
	
				service.setSavedPresence(p);
				service.setAutoAway(true);
				Date date = new Date();
				date.setTime(Long.parseLong(""+System.currentTimeMillis()));
				// The away status is a fixed prefix followed by the current time in the device's
				// time format, sent with mode away and priority 0.
				service.setPresenceForAll("\u0627\u062e\u0631 \u0638\u0647\u0648\u0631 \u0627\u0644\u0633\u0627\u0639\u0629" + DateFormat.getTimeFormat(service).format(date),
						Presence.Mode.away.name(), 0);
			}
		} else {
			if (awayOnPause) {
				// we were away - but no more!
				if (service.autoAway) {
					// The flag is cleared before the saved presence is resent, so a later stop can
					// save a fresh presence again.
					service.autoAway = false;
					service.setPresenceForAll(service.savedPresence.getStatus(), service.savedPresence.getMode().name(), 0 );
				}
			}			
			awayOnPause = false;
		}
	}	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		applyAutoAway(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.i(TAG, activity.getLocalClassName());
		// Pausing only clears the flag; the stop that follows is what triggers the away check.
		resumedActivities = 0;		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.i(TAG, activity.getLocalClassName());
		resumedActivities = 1;
		applyAutoAway(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Log.i(TAG, activity.getLocalClassName());
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		applyAutoAway(activity);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	}

	@Override
	public void onLowMemory() {
		
	}

	@Override
	public void onTrimMemory(int level) {
		// UI_HIDDEN arrives when all of the app's UI is hidden; the activity argument is null, and
		// applyAutoAway does not read it.
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			resumedActivities = 0;
			applyAutoAway(null);
		}
	}

}
