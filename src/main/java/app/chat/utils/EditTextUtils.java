package app.chat.utils;

import android.widget.EditText;

import app.R;
import app.im.sdk.manager.AppConfigManager;

/**
 * Input checks on text fields; a failed check puts its message on the field.
 */
public class EditTextUtils {

    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    /** True (and hint set as the field's error) when the field holds nothing but spaces. */
    public static boolean isEmpty(EditText editText, String hint) {
        if (text(editText).length() == 0) {
            editText.setError(hint);
            editText.requestFocus();
            return true;
        }
        return false;
    }

    private static boolean check(EditText editText, String regex) {
        if (text(editText).matches(regex)) {
            return true;
        }
        editText.setError(editText.getContext().getString(R.string.illegal_phone_number));
        editText.requestFocus();
        return false;
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isMobileNumber(EditText editText) {
        return check(editText, "1\\d{10}");
    }

    /** A number of another country, without its country code: 4 to 14 digits. */
    public static boolean isCountryMobileNumber(EditText editText) {
        return check(editText, "\\d{4,14}");
    }

    /** Whether phone is the number of this account. */
    public static boolean isMyPhoneNumber(EditText editText, String phone) {
        return StringUtils2.getNameByCellphone(phone).equals(AppConfigManager.getInstance().getUsername());
    }
}
