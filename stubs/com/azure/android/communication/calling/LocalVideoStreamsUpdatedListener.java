// Stand-in for the calling SDK's LocalVideoStreamsUpdatedListener.
package com.azure.android.communication.calling;

/**
 * Listener for LocalVideoStreamsUpdatedEvents.
 */
public interface LocalVideoStreamsUpdatedListener {
    /** Called on the main thread with the event. */
    void onLocalVideoStreamsUpdated(LocalVideoStreamsUpdatedEvent event);
}
