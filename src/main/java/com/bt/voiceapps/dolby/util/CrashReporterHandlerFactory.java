/*
 * ACRA report sender factory that returns a new CrashReportHandler, bound to the context it is
 * given, each time ACRA asks for a sender.
 */
package com.bt.voiceapps.dolby.util;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class CrashReporterHandlerFactory implements ReportSenderFactory {
    
    @Override
    public ReportSender create(Context context, ACRAConfiguration config){
        return new CrashReportHandler(context);
    }
}
