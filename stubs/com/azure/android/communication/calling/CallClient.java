// Stand-in for the calling SDK's CallClient.
package com.azure.android.communication.calling;

import android.content.Context;

import com.azure.android.communication.common.CommunicationTokenCredential;

import java9.util.concurrent.CompletableFuture;

/**
 * Entry point of the calling SDK.
 */
public final class CallClient {

    /**
     * Creates a CallAgent that places calls under the given display name. The future is already
     * complete, so get() never waits, not even on the main thread.
     */
    public CompletableFuture<CallAgent> createCallAgent(Context context, CommunicationTokenCredential credential,
                                                        CallAgentOptions options) {
        return CompletableFuture.completedFuture(new CallAgent(options != null ? options.getDisplayName() : null));
    }
}
