package app.chat.utils;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Pinyin spelling for sorting and searching: Han characters become their Latin reading
 * (without tones), other text stays; the result is lower case without spaces.
 */
public class PinyinUtils {

    private static Transliterator transliterator;

    private static synchronized Transliterator transliterator() {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator;
    }

    public static String getPingYin(String text) {
        if (text == null) {
            return "";
        }
        return transliterator().transliterate(text).replace(" ", "").toLowerCase(Locale.US);
    }
}
