// Stand-in for the calling SDK's LocalVideoStreamsUpdatedEvent.
package com.azure.android.communication.calling;

/**
 * The call's local video streams changed.
 */
public final class LocalVideoStreamsUpdatedEvent {
    LocalVideoStreamsUpdatedEvent(long handle, boolean addRef) {
    }
}
