/*
 * Stand-in for android.net.sip.SipException (absent from the API 35 platform this app is built
 * and tested against): the error a SIP operation fails with.
 */
package android.net.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}
