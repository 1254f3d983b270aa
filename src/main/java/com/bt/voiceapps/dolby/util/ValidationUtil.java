package com.bt.voiceapps.dolby.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks for user input: e-mail addresses, display names and passcodes.
 */
public class ValidationUtil {

    /**
     * Characters refused in a display name: markup and delimiter characters. The name is shown in
     * the roster and sent to the server as a parameter. Letters, digits, spaces and . ' - ( ) pass.
     */
    private static final String INVALID_NAME_CHARS = "<>&\"\\/%;{}[]|^~`";

    /**
     * @param target text to check; may be null
     * @return true for an address of the form user@host.domain
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * @param name the name as typed
     * @return each unsupported character once, in order of appearance, or "" when the name is
     * fine
     */
    public static String getInvalidNameChars(String name) {
        StringBuilder invalid = new StringBuilder();
        for (char c : name.toCharArray()) {
            if ((INVALID_NAME_CHARS.indexOf(c) >= 0 || Character.isISOControl(c))
                    && invalid.indexOf(String.valueOf(c)) < 0) {
                invalid.append(c);
            }
        }
        return invalid.toString();
    }

    /**
     * @param passcode the passcode as typed
     * @return each non-digit character once, in order of appearance, or "" when the passcode is
     * all digits
     */
    public static String getInvalidPasscodeChars(String passcode) {
        StringBuilder invalid = new StringBuilder();
        for (char c : passcode.toCharArray()) {
            if ((c < '0' || c > '9') && invalid.indexOf(String.valueOf(c)) < 0) {
                invalid.append(c);
            }
        }
        return invalid.toString();
    }
}
