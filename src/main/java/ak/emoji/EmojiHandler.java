package ak.emoji;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import app.chat.utils.EmojiUtils;

/**
 * Turns the emoji keys (e.g. "[OK]") in a text into emoji images sized to a view's text.
 */
public class EmojiHandler {

    public static void handleEmoji(Context context, SpannableString text, TextView sizeOf) {
        int size = (int) sizeOf.getTextSize();
        SpannableString converted = EmojiUtils.getExpressionString(context, text.toString(), size);
        for (ImageSpan span : converted.getSpans(0, converted.length(), ImageSpan.class)) {
            text.setSpan(span, converted.getSpanStart(span), converted.getSpanEnd(span),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
