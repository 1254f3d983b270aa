// Stand-in for the calling SDK's VideoDevicesUpdatedListener.
package com.azure.android.communication.calling;

/**
 * Listener for VideoDevicesUpdatedEvents.
 */
public interface VideoDevicesUpdatedListener {
    /** Called on the main thread with the event. */
    void onVideoDevicesUpdated(VideoDevicesUpdatedEvent event);
}
