/*
 * Accepts inserted text only when every character lies in the CJK range U+4E00 to U+9FA5, and
 * rejects the whole chunk otherwise.
 */
package app.im.module;

import android.text.InputFilter;
import android.text.Spanned;

public class ChineseOnlyInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        String regexStr = "[\\u4E00-\\u9FA5]+";
        String temp = source.subSequence(start, end).toString();
        if (temp.matches(regexStr)) {
            return temp;
        } else {
            // An empty result drops the insert, so typing "中a" adds nothing; a deletion has an
            // empty source, also returns "", and still deletes.
            return "";
        }
    }
}
