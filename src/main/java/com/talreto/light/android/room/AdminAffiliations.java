package com.talreto.light.android.room;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Owner and admin lists and changes in the muc#admin namespace. Smack 3.2.1's getOwners,
 * getAdmins, grant/revokeOwnership and grant/revokeAdmin send them in muc#owner, which the
 * server no longer reads (XEP-0045 moved them to muc#admin): ejabberd's room process fails on
 * them and drops every occupant. The same requests in muc#admin are Smack's own private methods.
 */
final class AdminAffiliations {

    private AdminAffiliations() {
    }

    /** The room's affiliates of the given affiliation ("owner", "admin", ...). */
    @SuppressWarnings("unchecked")
    static Collection<Affiliate> get(MultiUserChat room, String affiliation) throws XMPPException {
        return (Collection<Affiliate>) call(room, "getAffiliatesByAdmin", new Class<?>[]{String.class}, affiliation);
    }

    /** Gives the user (bare jid) the affiliation ("owner", "admin", "member", ...). */
    static void set(MultiUserChat room, String jid, String affiliation) throws XMPPException {
        call(room, "changeAffiliationByAdmin", new Class<?>[]{String.class, String.class, String.class},
                jid, affiliation, null);
    }

    private static Object call(MultiUserChat room, String name, Class<?>[] types, Object... args) throws XMPPException {
        try {
            Method method = MultiUserChat.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(room, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof XMPPException) {
                throw (XMPPException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
