/*
 * Stand-in for android.net.sip.SipManager (absent from the API 35 platform this app is built and
 * tested against; a SIP service is a host that can't be had here). newInstance() gives a manager
 * only where the device declares SIP support, as the platform does; takeAudioCall() turns an
 * incoming-call intent, one carrying EXTRA_CALL_ID, into a SipAudioCall.
 */
package android.net.sip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class SipManager {

    /** Intent extra holding the id of an incoming call. */
    public static final String EXTRA_CALL_ID = "android:sipCallID";

    private SipManager() {
    }

    /** A manager, or null when the device has no SIP support. */
    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager() : null;
    }

    private static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    /** The call an incoming-call intent announces (listener may be null). */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        String callId = incomingCallIntent == null ? null
                : incomingCallIntent.getStringExtra(EXTRA_CALL_ID);
        if (callId == null) {
            throw new SipException("Not an incoming call intent");
        }
        return new SipAudioCall();
    }
}
