// Stand-in for the calling SDK's ParticipantsUpdatedListener.
package com.azure.android.communication.calling;

/**
 * Listener for ParticipantsUpdatedEvents.
 */
public interface ParticipantsUpdatedListener {
    /** Called on the main thread with the event. */
    void onParticipantsUpdated(ParticipantsUpdatedEvent event);
}
