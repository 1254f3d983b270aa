// Stand-in for the calling SDK's CallState.
package com.azure.android.communication.calling;

/**
 * State of a call.
 */
public enum CallState {
    CONNECTING,
    CONNECTED,
    LOCAL_HOLD,
    DISCONNECTING,
    DISCONNECTED
}
