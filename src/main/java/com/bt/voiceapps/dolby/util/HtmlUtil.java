/*
 * Parses an HTML string into Spanned text. On Android N and later it passes FROM_HTML_MODE_LEGACY,
 * which matches the parsing of the older one-argument call used below N.
 */
package com.bt.voiceapps.dolby.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Html util class.
 */
public class HtmlUtil {

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }
}
