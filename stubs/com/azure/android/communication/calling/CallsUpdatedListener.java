// Stand-in for the calling SDK's CallsUpdatedListener.
package com.azure.android.communication.calling;

/**
 * Listener for CallsUpdatedEvents.
 */
public interface CallsUpdatedListener {
    /** Called on the main thread with the event. */
    void onCallsUpdated(CallsUpdatedEvent event);
}
