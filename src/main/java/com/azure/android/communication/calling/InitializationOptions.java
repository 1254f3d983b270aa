/*
 * Wraps a native initialization-options object and exposes its data path, log file name,
 * encryption flag and stdout-logging flag through getters and chainable setters. Each accessor
 * calls the native library on the stored handle and passes the returned status to
 * NativeLibraryHelpers.checkStatus. Getters read the value through an Out holder. Every
 * constructor registers the wrapper in ProjectedObjectCache under its handle, and finalize
 * releases the native reference.
 */
package com.azure.android.communication.calling;

final class InitializationOptions {
    long handle;

    InitializationOptions(long handle, boolean addRefHandle) {
        this.handle = handle;

        // When addRefHandle is false the constructor takes a native reference itself; either way
        // the wrapper is then cached under the handle.
        if (!addRefHandle) {
            NativeLibrary.sam_initialization_options_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    long getHandle() {
        return this.handle;
    }

    //
    // Initialize a new instance of class InitializationOptions
    //
    public InitializationOptions() {
        Out<Long> handleRef = new Out<>();
        final status sam_initialization_options_create_status = NativeLibrary.sam_initialization_options_create(handleRef);

        // The handle field is assigned before the create status is checked, so it is already set
        // when checkStatus receives it, even if creation failed.
        this.handle = handleRef.value;

        NativeLibraryHelpers.checkStatus(this.handle, sam_initialization_options_create_status);

        // ensure cache consistency
        ProjectedObjectCache.add(this, this.handle);
    }
    //
    // Releases the native handle and zeroes it.
    //
    protected void finalize() {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_initialization_options_release(this.handle));
        // After the native release the handle is zeroed so the wrapper no longer points at the
        // released object.
        this.handle = 0;
    }

    public String getDataPath() {
        Out<String> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_initialization_options_get_data_path(this.handle, resultRef));
        return resultRef.value;
    }

    /**
     * Setters return this for chaining, for example new
     * InitializationOptions().setDataPath(path).setStdoutLogging(true).
     */
    public InitializationOptions setDataPath(String value) {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_initialization_options_set_data_path(this.handle, value));
        return this;
    }

    public String getLogFileName() {
        Out<String> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_initialization_options_get_log_file_name(this.handle, resultRef));
        return resultRef.value;
    }

    public InitializationOptions setLogFileName(String value) {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_initialization_options_set_log_file_name(this.handle, value));
        return this;
    }

    public boolean isEncrypted() {
        Out<Boolean> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_initialization_options_get_is_encrypted(this.handle, resultRef));
        return resultRef.value;
    }

    public InitializationOptions setIsEncrypted(boolean value) {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_initialization_options_set_is_encrypted(this.handle, value));
        return this;
    }

    public boolean isStdoutLogging() {
        Out<Boolean> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_initialization_options_get_stdout_logging(this.handle, resultRef));
        return resultRef.value;
    }

    public InitializationOptions setStdoutLogging(boolean value) {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_initialization_options_set_stdout_logging(this.handle, value));
        return this;
    }
}
