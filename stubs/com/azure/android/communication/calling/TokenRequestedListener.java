// Stand-in for the calling SDK's TokenRequestedListener.
package com.azure.android.communication.calling;

interface TokenRequestedListener {
    /** Called when the engine needs a token from the provider. */
    void onTokenRequested(InternalTokenProvider provider);
}
