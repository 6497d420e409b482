/*
 * Input filter that accepts an inserted chunk only when every character is a digit or x/X, and
 * otherwise drops the whole chunk. Returning a plain String drops any spans the chunk carried.
 */
package app.im.module;

import android.text.InputFilter;
import android.text.Spanned;

public class DigitsInputFilter implements InputFilter{

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        String regex = "[0-9xX]+";
        String string = source.subSequence(start, end).toString();
        // A deletion arrives as an empty chunk, which fails "+" and returns "", so deletions still
        // go through.
        if (string.matches(regex)) {
            return string;
        }
        return "";
    }
}
