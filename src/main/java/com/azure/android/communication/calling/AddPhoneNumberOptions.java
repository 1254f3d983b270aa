package com.azure.android.communication.calling;

import com.azure.android.communication.common.PhoneNumberIdentifier;

/**
 * Options to control Phone Call Add.
 */
public final class AddPhoneNumberOptions {
    AddPhoneNumberOptions(long nativeHandle, boolean own) {
        this.nativeHandle = nativeHandle;

        // An extra reference is added only for a borrowed handle, because finalize always releases
        // one.
        if (!own) {
            NativeLibrary.sam_add_phone_number_options_addref(this.nativeHandle);
        }

        //Cache projected object.
        ProjectedObjectCache.add(this, this.nativeHandle);
    }

    /**
     * Get Access to C ABI
     * @return
     */
    long getHandle() {
        return this.nativeHandle;
    }

    /**
     * C ABI handle.
     */
    long nativeHandle;

    /**
     * Constructor.
     */
    public AddPhoneNumberOptions() {

        Out<Long> nativeOut = new Out<>();
        status status = NativeLibrary.sam_add_phone_number_options_create(nativeOut);
        this.nativeHandle = nativeOut.value;
        NativeLibraryHelpers.checkStatus(this.nativeHandle, status);

        //Cache projected object.
        ProjectedObjectCache.add(this, this.nativeHandle);
    }

    @Override
    protected void finalize() {
        long nativeHandle = this.nativeHandle;
        status status = NativeLibrary.sam_add_phone_number_options_release(nativeHandle);
        NativeLibraryHelpers.checkStatus(nativeHandle, status);
        // The field is cleared after release so the released handle is not reused.
        this.nativeHandle = 0;
    }


    /**
     * Get alternate identifier.
     * @return
     */
    private String getAlternateId() {
        // The alternate id is kept natively as an MRI string. The public caller-id accessors
        // convert it to and from PhoneNumberIdentifier.
        Out<String> nativeOut = new Out<>();
        NativeLibraryHelpers.checkStatus(
                this.nativeHandle, NativeLibrary.sam_add_phone_number_options_get_alternate_id(this.nativeHandle, nativeOut));
        return nativeOut.value;
    }

    /**
     * Set alternate identifier.
     * @param value
     * @return
     */
    private AddPhoneNumberOptions setAlternateId(final String value) {
        NativeLibraryHelpers.checkStatus(
                this.nativeHandle, NativeLibrary.sam_add_phone_number_options_set_alternate_id(this.nativeHandle, value));
        return this;
    }

    /**
     * Optional caller id to use when adding participants.
     * Must be a phone number.
     */
    /**
     * Set alternate caller ID.
     * @param alternateCallerId
     */
    public AddPhoneNumberOptions(PhoneNumberIdentifier alternateCallerId) {
        // The no-argument constructor creates the native handle, which setAlternateId needs before
        // it can store anything.
        this();
        this.setAlternateId(IdentifierHelpers.toMRI(alternateCallerId));
    }

    /**
     * Set alternate caller ID.
     * @param value
     * @return
     */
    public AddPhoneNumberOptions setAlternateCallerId(final PhoneNumberIdentifier value) {
        this.setAlternateId(IdentifierHelpers.toMRI(value));
        return this;
    }


    /**
     * Get alternate caller ID.
     * @return
     */
    public PhoneNumberIdentifier getAlternateCallerId() {
        // The cast relies on the stored id having been set through the public constructor or
        // setter, which only accept a PhoneNumberIdentifier.
        return (PhoneNumberIdentifier) IdentifierHelpers.from(this.getAlternateId());
    }

}
