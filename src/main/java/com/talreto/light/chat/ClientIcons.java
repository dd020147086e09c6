/*
 * Picks a client logo for an image view from a capabilities string. The lowercased caps are tested
 * for known substrings in order; the first match wins, and anything else gets a default logo. Null
 * caps hide the view, and a null view is left alone.
 */
package com.talreto.light.chat;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.talreto.light.R;

public class ClientIcons {
	public static void setClientIcon(Activity activity, ImageView view,
			String caps) {
		if (caps != null && view != null) {
			view.setVisibility(View.VISIBLE);
			// Each check lowercases the caps, so the patterns must stay lowercase to ever match.
			if (caps.toLowerCase().contains("melodytalk.org/caps/bot") || caps.toLowerCase().contains("http://syriatalk.cc/"))
				view.setImageResource(R.drawable.client_aceim);
			else if (caps.toLowerCase().contains("http://chat.example/caps_new")) 
				view.setImageResource(R.mipmap.ic_launcher);
			else if (caps.toLowerCase().contains("qip"))
				view.setImageResource(R.drawable.client_qip);
			else if (caps.toLowerCase().contains("www.google.com/xmpp/client/caps"))
				view.setImageResource(R.drawable.client_talkonaut);
			else
				view.setImageResource(R.drawable.client_jabbroid);
		} else {
			if (view != null)
				view.setVisibility(View.GONE);
		}
	}
}
