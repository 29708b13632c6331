/*
 * Called by EventBus with the fired event id and its data, which is null when fired through
 * fireEvent(int).
 */
package com.ixtenix.talkingfriends.event;

public interface EventListener {
    void onEvent(int eventId, Object eventData);
}
