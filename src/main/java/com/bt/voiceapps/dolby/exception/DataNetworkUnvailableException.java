/*
 * Checked exception that writes an error through the shared logger the moment it is constructed,
 * whether or not a message is given.
 */
package com.bt.voiceapps.dolby.exception;

import com.bt.voiceapps.dolby.util.LogUtil;

public class DataNetworkUnvailableException extends Exception {
    public DataNetworkUnvailableException() {
        LogUtil.getLogger().error("DolbyAPI - No data network available");
    }

    public DataNetworkUnvailableException(String msg) {
        super(msg);
        LogUtil.getLogger().error(String.format("No data network available - [%s]", msg));
    }
}
