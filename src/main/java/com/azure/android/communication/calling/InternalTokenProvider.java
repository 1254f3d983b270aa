/*
 * Wraps a native token-provider object and relays its token-requested event to Java listeners.
 * Native code calls the static handler with the source handle and an event-argument handle, both
 * of which are resolved through ProjectedObjectCache. Each listener registered on that instance is
 * then notified. setToken and setError pass a token with its refresh token, expiry and user name,
 * or an error message, to the native object. Adding a listener also records it in
 * ProjectedObjectEventHandlerCache so that restoreEventHandlers can attach the recorded listeners
 * to a new wrapper for the same handle.
 */
package com.azure.android.communication.calling;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class InternalTokenProvider {
    long handle;


    InternalTokenProvider(long handle, boolean addRefHandle) {
        this.handle = handle;

        if (!addRefHandle) {
            NativeLibrary.sam_internal_token_provider_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * With restoreEventHandlers true, listeners recorded for this handle are attached again once
     * the base constructor has cached the wrapper.
     */
    InternalTokenProvider(long handle, boolean addRefHandle, boolean restoreEventHandlers) {
        this(handle, addRefHandle);

        if (restoreEventHandlers) {
            restoreEventHandlers();
        }
    }

    long getHandle() {
        return this.handle;
    }

    //
    // Initialize a new instance of class InternalTokenProvider
    //
    public InternalTokenProvider() {
        Out<Long> handleRef = new Out<>();
        final status sam_internal_token_provider_create_status = NativeLibrary.sam_internal_token_provider_create(handleRef);

        this.handle = handleRef.value;

        NativeLibraryHelpers.checkStatus(this.handle, sam_internal_token_provider_create_status);

        // ensure cache consistency
        ProjectedObjectCache.add(this, this.handle);
    }
    //
    // Releases the native handle and zeroes it.
    //
    protected void finalize() {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_internal_token_provider_release(this.handle));
        this.handle = 0;
    }
    // Copy on write, so a listener may be added or removed while an event is being dispatched.
    private List<TokenRequestedListener> OnTokenRequestedListeners = new CopyOnWriteArrayList<>();
    /**
     * getInstance resolves the wrapper with addRef false; a zero event-argument handle reaches
     * listeners as null.
     */
    private static void OnTokenRequestedStaticHandler(long sourceObjectHandle, long nativeEventArgsAsLong)
    {
        final InternalTokenProvider target = getInstance(sourceObjectHandle);
        if (target != null) {
            // The event argument is itself an InternalTokenProvider wrapper for the handle the
            // native side passed.
            final InternalTokenProvider args = nativeEventArgsAsLong != 0 ? ProjectedObjectCache.<InternalTokenProvider>getOrCreate(
                    nativeEventArgsAsLong, ModelClass.InternalTokenProvider, InternalTokenProvider.class, false) : null;

            for (TokenRequestedListener listener : target.OnTokenRequestedListeners) {
                        listener.onTokenRequested(args);
                    }
        }
    }

    /**
     * Add listener on internal token provider to detect token requested.
     */
    public void addOnTokenRequestedListener(final TokenRequestedListener listener) {
        // The listener goes into the local list and the handler cache, and the native callback is
        // set on every add, with this object as its target.
        OnTokenRequestedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnTokenRequested", listener);
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_internal_token_provider_set_on_token_requested(this.handle, this.getHandle(), this));
    }

    /**
     * Remove the specified OnTokenRequested event listener.
     */
    public void removeOnTokenRequestedListener(final TokenRequestedListener listener) {
        // Removal touches only the local list and the handler cache; the native callback stays
        // set, and with no listeners left the handler loops over an empty list.
        OnTokenRequestedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this,  this.getHandle(), "OnTokenRequested", listener);
    }

    public void setToken(String token, String refreshToken, String expireDate, String userName) {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_internal_token_provider_set_token(this.handle, token, refreshToken, expireDate, userName));
    }

    public void setError(String errorMessage) {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_internal_token_provider_set_error(this.handle, errorMessage));
    }

    private static InternalTokenProvider getInstance(long nativeHandle) {
        return ProjectedObjectCache.getOrCreate(nativeHandle, ModelClass.InternalTokenProvider, InternalTokenProvider.class, false);
    }

    /* package protected */ void restoreEventHandlers() {
        // Each recorded listener goes through addOnTokenRequestedListener, which adds it to this
        // wrapper's list and sets the native callback again.
        for(TokenRequestedListener listener : ProjectedObjectEventHandlerCache.<TokenRequestedListener>getEventHandlers(this, this.getHandle(), "OnTokenRequested")) {
            addOnTokenRequestedListener(listener);
        }
    }
}
