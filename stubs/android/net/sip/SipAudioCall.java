/*
 * Stand-in for android.net.sip.SipAudioCall (absent from the API 35 platform this app is built
 * and tested against; there is no SIP host here, so no audio flows): one incoming call.
 */
package android.net.sip;

public class SipAudioCall {

    /** Callbacks for a call's changes; without a SIP host no change reaches them. */
    public static class Listener {
    }

    SipAudioCall() {
    }
}
