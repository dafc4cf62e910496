/*
 * Keeps two process-wide lists of listeners, one for page events and one for member events. Each
 * list is guarded by its own lock, so adding to one list never waits on the other.
 */
package com.cmcm.cmgame.membership;

import java.util.LinkedList;
import java.util.List;

public class CallbackRegistry {
    private static final List<PageListener> pageListeners = new LinkedList<PageListener>();
    private static final List<MemberListener> memberListeners = new LinkedList<MemberListener>();
    private static final Object pageLock = new Object();
    private static final Object memberLock = new Object();

    public interface PageListener {
    }

    public interface MemberListener {
    }

    public static void addPageListener(PageListener l) {
        synchronized (pageLock) {
            pageListeners.add(l);
        }
    }

    public static void addMemberListener(MemberListener l) {
        synchronized (memberLock) {
            memberListeners.add(l);
        }
    }
}
