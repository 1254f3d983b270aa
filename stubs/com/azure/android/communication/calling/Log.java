// Stand-in for the calling SDK's internal Log helper.
package com.azure.android.communication.calling;

final class Log {
    private Log() {
    }

    /** Logs a formatted debug message. */
    static void debug1(String tag, String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }
}
