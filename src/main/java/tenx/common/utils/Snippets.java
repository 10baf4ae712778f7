/*
 * Null-or-empty string checks; ThrowIfNullOrEmptyString turns a failed check into an
 * IllegalArgumentException carrying the caller's message.
 */
package tenx.common.utils;

public class Snippets {
    public static boolean IsStringNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static void ThrowIfNullOrEmptyString(String value, String message) {
        if (IsStringNullOrEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }
}
