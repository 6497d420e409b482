package app.chat.utils;

/**
 * Picture folders named after a phone number (as some messengers create them) are masked.
 */
public class PhoneNumberUtils {

    /** A name of 7 to 15 digits, optionally after a '+'. */
    public static boolean isImagePhoneNumber(String name) {
        return name != null && name.matches("\\+?[0-9]{7,15}");
    }
}
