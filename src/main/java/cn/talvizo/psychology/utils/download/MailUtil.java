/*
 * Validates email addresses against one precompiled regex; null input returns false instead of
 * throwing.
 */
package cn.talvizo.psychology.utils.download;

import java.util.regex.Pattern;

public class MailUtil {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
