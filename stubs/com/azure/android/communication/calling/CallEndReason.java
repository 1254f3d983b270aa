// Stand-in for the calling SDK's CallEndReason.
package com.azure.android.communication.calling;

/**
 * Why a call ended.
 */
public final class CallEndReason {
    private final long mHandle;

    CallEndReason(long handle, boolean addRef) {
        mHandle = handle;
    }

    /** The end code; 0 for a normal end. */
    public int getCode() {
        Out<Integer> code = new Out<>();
        NativeLibraryHelpers.checkStatus(mHandle, NativeLibrary.sam_call_end_reason_get_code(mHandle, code));
        return code.value;
    }

    /** The end subcode, which refines the code. */
    public int getSubcode() {
        Out<Integer> subcode = new Out<>();
        NativeLibraryHelpers.checkStatus(mHandle, NativeLibrary.sam_call_end_reason_get_subcode(mHandle, subcode));
        return subcode.value;
    }
}
