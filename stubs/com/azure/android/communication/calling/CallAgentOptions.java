// Stand-in for the calling SDK's CallAgentOptions.
package com.azure.android.communication.calling;

/**
 * Options for creating a CallAgent.
 */
public final class CallAgentOptions {
    private String mDisplayName;

    /** Sets the name other parties see for this caller. */
    public CallAgentOptions setDisplayName(String displayName) {
        mDisplayName = displayName;
        return this;
    }

    String getDisplayName() {
        return mDisplayName;
    }
}
