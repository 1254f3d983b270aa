// Stand-in for the calling SDK's PropertyChangedListener.
package com.azure.android.communication.calling;

/**
 * Listener for PropertyChangedEvents.
 */
public interface PropertyChangedListener {
    /** Called on the main thread with the event. */
    void onPropertyChanged(PropertyChangedEvent event);
}
