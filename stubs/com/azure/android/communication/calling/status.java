// Stand-in for the calling SDK's native status type. The stand-in engine never fails, so OK is its
// only value.
package com.azure.android.communication.calling;

enum status {
    OK
}
