/*
 * Input filter that strips every whitespace character from inserted text.
 */
package app.im.module;

import android.text.InputFilter;
import android.text.Spanned;

public class WhitespaceInputFilter implements InputFilter{

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        String string = source.subSequence(start, end).toString();
        String regex = "\\s";
        String result = string.replaceAll(regex, "");
        // Returning null makes Android accept the source unchanged with its spans kept. A new
        // String is returned only when whitespace was removed; for example, "a b" becomes "ab".
        return result.equals(string) ? null : result;
    }
}
