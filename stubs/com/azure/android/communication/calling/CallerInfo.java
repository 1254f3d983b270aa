// Stand-in for the calling SDK's CallerInfo.
package com.azure.android.communication.calling;

/**
 * Who placed a call.
 */
public final class CallerInfo {
    CallerInfo(long handle, boolean addRef) {
    }
}
