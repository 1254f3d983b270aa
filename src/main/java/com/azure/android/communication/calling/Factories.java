/*
 * Turns a native locator handle into its Java wrapper, returning null for a zero handle, then asks
 * the native side which kind of locator the handle holds.
 */
package com.azure.android.communication.calling;

/*package protected*/ class Factories
{
    /* package protected */ static JoinMeetingLocator JoinMeetingLocatorFactory(long handle, boolean addRefHandle) {
        if (handle == 0) {
            return null;
        }

        Out<HandleType> handleType = new Out<>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.sam_get_handle_type(handle, handleType));

        switch (handleType.value) {
            case GROUP_CALL_LOCATOR:
                return ProjectedObjectCache.<GroupCallLocator>getOrCreate(handle, ModelClass.GroupCallLocator, GroupCallLocator.class, addRefHandle);
            default:
                // Only a group call locator is handled; any other handle type throws.
                throw new IllegalArgumentException();
        }
    }
}
