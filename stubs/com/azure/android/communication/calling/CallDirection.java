// Stand-in for the calling SDK's CallDirection.
package com.azure.android.communication.calling;

/**
 * Whether a call was placed or received.
 */
public enum CallDirection {
    OUTGOING,
    INCOMING
}
