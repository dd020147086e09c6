/*
 * Stand-in for android.net.sip.SipAudioCall (absent from the API 35 platform this app is built
 * and tested against; there is no SIP host here, so no audio flows): one incoming call, known by
 * its call id, with the listener it was taken with.
 */
package android.net.sip;

public class SipAudioCall {

    /** Callbacks for a call's changes; without a SIP host no change reaches them. */
    public static class Listener {
    }

    private final String callId;
    private final Listener listener;

    SipAudioCall(String callId, Listener listener) {
        this.callId = callId;
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "SipAudioCall " + callId;
    }
}
