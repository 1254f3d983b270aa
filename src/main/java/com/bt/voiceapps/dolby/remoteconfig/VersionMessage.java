package com.bt.voiceapps.dolby.remoteconfig;

/**
 * POJO for one dialog of the version config. Read by plain Gson, so the keys are the field names.
 */
public class VersionMessage {

    private String title;
    private String message;
    private String positiveBtn;
    private String negativeBtn;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPositiveBtn() {
        return positiveBtn;
    }

    public String getNegativeBtn() {
        return negativeBtn;
    }
}
