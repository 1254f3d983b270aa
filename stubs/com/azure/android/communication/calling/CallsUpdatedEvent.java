// Stand-in for the calling SDK's CallsUpdatedEvent.
package com.azure.android.communication.calling;

import java.util.List;

/**
 * Calls were added to or removed from a CallAgent.
 */
public final class CallsUpdatedEvent {
    private final List<Call> mAddedCalls;
    private final List<Call> mRemovedCalls;

    CallsUpdatedEvent(List<Call> addedCalls, List<Call> removedCalls) {
        mAddedCalls = addedCalls;
        mRemovedCalls = removedCalls;
    }

    /** The calls that were added. */
    public List<Call> getAddedCalls() {
        return mAddedCalls;
    }

    /** The calls that were removed. */
    public List<Call> getRemovedCalls() {
        return mRemovedCalls;
    }
}
