/*
 * Keeps a list of listeners per event id under the bus's lock. fireEvent copies the list while
 * locked and calls listeners after releasing it. A listener may therefore add listeners without
 * deadlock, and those added during a dispatch first hear the next event.
 */
package com.ixtenix.talkingfriends.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands each event to its listeners on the caller's thread, in the order they were added. */
public class EventBus {
    private final Map<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();

    public synchronized void addListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list == null) {
            list = new ArrayList<EventListener>();
            listeners.put(eventId, list);
        }
        // A listener already on this id, by equals, is not added again, so it hears each event
        // once.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void fireEvent(int eventId) {
        fireEvent(eventId, null);
    }

    public void fireEvent(int eventId, Object eventData) {
        List<EventListener> list;
        synchronized (this) {
            list = listeners.containsKey(eventId)
                    ? new ArrayList<EventListener>(listeners.get(eventId))
                    : new ArrayList<EventListener>();
        }
        for (EventListener listener : list) {
            // An exception from a listener skips the remaining ones and reaches fireEvent's
            // caller.
            listener.onEvent(eventId, eventData);
        }
    }
}
