// Stand-in for the calling SDK's RemoteParticipant.
package com.azure.android.communication.calling;

/**
 * Another party in a call.
 */
public final class RemoteParticipant {
    private final long mHandle;

    RemoteParticipant(long handle, boolean addRef) {
        mHandle = handle;
    }

    long getHandle() {
        return mHandle;
    }
}
