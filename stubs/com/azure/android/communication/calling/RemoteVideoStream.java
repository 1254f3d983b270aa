// Stand-in for the calling SDK's RemoteVideoStream. The stand-in engine carries no remote video.
package com.azure.android.communication.calling;

import java.util.ArrayList;
import java.util.List;

/**
 * Video received from a remote participant.
 */
public final class RemoteVideoStream {
    long handle;
    private final List<PropertyChangedListener> mVideoStatusListeners = new ArrayList<>();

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
        mVideoStatusListeners.add(listener);
    }

    void removeOnVideoStatusChangedListenerInternal(PropertyChangedListener listener) {
        mVideoStatusListeners.remove(listener);
    }
}
