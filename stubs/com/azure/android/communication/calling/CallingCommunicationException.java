// Stand-in for the calling SDK's CallingCommunicationException.
package com.azure.android.communication.calling;

/**
 * Thrown when a calling operation is refused.
 */
public class CallingCommunicationException extends RuntimeException {
    CallingCommunicationException(CallingCommunicationErrors error) {
        super(error.name());
    }
}
