// Stand-in for the calling SDK's JoinMeetingLocator.
package com.azure.android.communication.calling;

/**
 * Base of the locators that name a meeting to join.
 */
public abstract class JoinMeetingLocator {
}
