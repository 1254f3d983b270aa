// Stand-in for the calling SDK's HandleType: the kind of a polymorphic native handle.
package com.azure.android.communication.calling;

enum HandleType {
    GROUP_CALL_LOCATOR
}
