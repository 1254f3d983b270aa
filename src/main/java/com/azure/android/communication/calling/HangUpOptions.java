package com.azure.android.communication.calling;

// Specifies whether to hang up the current call only for oneself or for everyone.
public final class HangUpOptions {
    long handle;

    /**
     * addRefHandle false takes an extra native reference; true adopts the caller's reference. The
     * wrapper is then registered in the cache under this handle.
     */
    HangUpOptions(long handle, boolean addRefHandle) {
        this.handle = handle;

        if (!addRefHandle) {
            NativeLibrary.sam_hang_up_options_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    long getHandle() {
        return this.handle;
    }

    //
    // Initialize a new instance of class HangUpOptions
    //
    public HangUpOptions() {
        Out<Long> handleRef = new Out<>();
        final status sam_hang_up_options_create_status = NativeLibrary.sam_hang_up_options_create(handleRef);

        // The handle is stored before the status check so checkStatus can report against it. If
        // checkStatus throws, the cache registration below is skipped.
        this.handle = handleRef.value;

        NativeLibraryHelpers.checkStatus(this.handle, sam_hang_up_options_create_status);

        // ensure cache consistency
        ProjectedObjectCache.add(this, this.handle);
    }
    //
    // Releases the native handle and zeroes it.
    //
    protected void finalize() {
        // Drops the reference this wrapper owns, then zeroes the handle.
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_hang_up_options_release(this.handle));
        this.handle = 0;
    }

    /**
     * Whether to hang up the current call only for oneself or for everyone
     * @return Whether to hang up the current call for oneself or for everyone
     */
    public boolean isForEveryone() {
        Out<Boolean> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_hang_up_options_get_for_everyone(this.handle, resultRef));
        return resultRef.value;
    }

    /**
     * Sets values that indicates to hang up the current call only for oneself or for everyone.
     * @param value: Whether to hang up the current call only for oneself or for everyone
     * @return ```this```
     */
    public HangUpOptions setForEveryone(boolean value) {
        // Writes straight to native and returns this so calls can be chained.
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_hang_up_options_set_for_everyone(this.handle, value));
        return this;
    }
}
