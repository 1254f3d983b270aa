// Stand-in for the calling SDK's GroupCallLocator.
package com.azure.android.communication.calling;

/**
 * Locates a group call.
 */
public final class GroupCallLocator extends JoinMeetingLocator {
    GroupCallLocator(long handle, boolean addRef) {
    }
}
