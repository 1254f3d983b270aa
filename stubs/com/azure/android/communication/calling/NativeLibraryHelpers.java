// Stand-in for the calling SDK's NativeLibraryHelpers: turns a failed native status into an exception.
package com.azure.android.communication.calling;

final class NativeLibraryHelpers {
    private NativeLibraryHelpers() {
    }

    /** Throws if a native call returned a non-zero status. */
    static void checkStatus(long handle, long status) {
        if (status != 0) {
            throw new IllegalStateException("Native call failed with status " + status + " for handle " + handle);
        }
    }

    /** Throws if a native call returned a status other than OK. */
    static void checkStatus(long handle, status result) {
        if (result != status.OK) {
            throw new IllegalStateException("Native call failed with status " + result + " for handle " + handle);
        }
    }
}
