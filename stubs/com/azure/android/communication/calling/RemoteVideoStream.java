// Stand-in for the calling SDK's RemoteVideoStream. The stand-in engine carries no remote video, so
// a stream's status never changes.
package com.azure.android.communication.calling;

/**
 * Video received from a remote participant.
 */
public final class RemoteVideoStream {
    long handle;

    RemoteVideoStream(long handle, boolean addRef) {
        this.handle = handle;
    }

    /** The stream's id. */
    public int getId() {
        return (int) handle;
    }

    /** Whether the stream has video to show; never, in the stand-in. */
    public boolean isAvailable() {
        return false;
    }

    void addOnVideoStatusChangedListenerInternal(PropertyChangedListener listener) {
    }

    void removeOnVideoStatusChangedListenerInternal(PropertyChangedListener listener) {
    }
}
