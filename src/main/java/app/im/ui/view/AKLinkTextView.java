/*
 * Emoji-capable text view that resolves a link color at construction and installs one shared touch
 * handler for its clickable spans. The handler maps each touch to a character offset and finds the
 * span there. A press selects that span and records the time. A release within 500 ms then either
 * hands http, https or rtsp links to WebViewActivity or lets the span handle the click itself.
 * Touches that hit no span clear the selection and go to the default LinkMovementMethod handling.
 */
package app.im.ui.view;

import app.R;
import ak.im.ui.activity.WebViewActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

/**
 * 带链接的文本控件.
 */

public class AKLinkTextView extends EmojiconTextView {
    String logTag ="AKLinkTextView";
    int linkColor;
    Context context;

    public AKLinkTextView(Context context) {
        this(context,null);
    }

    public AKLinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public AKLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupLinkStyle();
    }

    public static boolean isFileLink(String url) {
        boolean isFileLink = url.endsWith(".aac")
                | url.endsWith(".apk") | url.endsWith(".avi") | url.endsWith(".bin") | url.endsWith(".bmp")
                | url.endsWith(".class") | url.endsWith(".conf") | url.endsWith(".doc") | url.endsWith(".docx")
                | url.endsWith(".dotx") | url.endsWith(".dotm") | url.endsWith(".dir") | url.endsWith(".dll")
                | url.endsWith(".dmp") | url.endsWith(".gif") | url.endsWith(".jar") | url.endsWith(".java") | url.endsWith(".jpg")
                | url.endsWith(".jpeg") | url.endsWith(".log") | url.endsWith(".mp2") | url.endsWith(".mp3")
                | url.endsWith(".mp4") | url.endsWith(".rpm") | url.endsWith(".sql") | url.endsWith(".pdf")
                | url.endsWith(".txt") | url.endsWith(".xls") | url.endsWith(".csv") | url.endsWith(".css")| url.endsWith(".xlsx")
                | url.endsWith(".ppt") | url.endsWith(".pptx") | url.endsWith(".ipa") | url.endsWith(".exe")
                | url.endsWith(".tar") | url.endsWith(".taz") | url.endsWith(".tar.gz") | url.endsWith(".dmg")
                | url.endsWith(".bz") | url.endsWith(".zip") | url.endsWith(".dat") | url.endsWith(".iso")
                | url.endsWith(".msi") |url.endsWith(".rar") | url.endsWith(".json") | url.endsWith(".7z")
                | url.endsWith(".md") | url.endsWith(".rmvb")
                | url.endsWith(".flv");
        return isFileLink;
    }


    private void setupLinkStyle() {
        // Context.getColor(int) exists only from API 23, so older devices fall back to the
        // deprecated Resources.getColor.
        if(Build.VERSION.SDK_INT>=23){
            linkColor = context.getColor(R.color.user_protocol_hint_txt_color);
        }else {
            linkColor=getResources().getColor(R.color.user_protocol_hint_txt_color);
        }

        // Every instance gets the same handler object, so the press time recorded by one view is
        // the one checked by the next release in any view.
        setMovementMethod(LinkTouchHandler.getInstance());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }



    public static class LinkTouchHandler extends LinkMovementMethod{
        private static LinkTouchHandler instance;
        /**
         * Time of the last ACTION_DOWN on a span, read on ACTION_UP to tell a tap from a long
         * hold.
         */
        private long lastClickTime =0;

        @Override
        public boolean onTouchEvent(TextView widget,
                                    Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll; e.g. touch x=50, total left padding 10, scrollX 0 gives layout x=40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                // Picks the text line under y, then the character offset nearest x on that line.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // A zero-width query returns every clickable span covering that offset; only the
                // first is used.
                ClickableSpan[] ds = buffer.getSpans(off, off, ClickableSpan.class);
                if (ds.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // Only a release within 500 ms of the press counts as a click
                        if (System.currentTimeMillis() - lastClickTime < 500) {
                            if(ds[0] instanceof  URLSpan){
                                URLSpan urlSpan=(URLSpan)ds[0];
                                Uri url=Uri.parse(urlSpan.getURL());
                                String scheme=url.getScheme();
                                // The file-extension check runs before the scheme check, so an
                                // http link ending in ".pdf" takes the span's own click rather
                                // than the WebView.
                                if(isFileLink(url.toString().toLowerCase())){
                                    ds[0].onClick(widget);
                                }else if("https://".equals(scheme)||"http://".equals(scheme)||"rtsp://".equals(scheme)
                                        ||"http".equals(scheme)||"https".equals(scheme)||"rtsp".equals(scheme)){
                                    // Uri.getScheme() returns the scheme without "://", so only
                                    // the bare "http", "https" and "rtsp" comparisons apply here.
                                    openUrlInWebView(widget.getContext(),urlSpan.getURL());
                                }else{
                                    ds[0].onClick(widget);
                                }
                            }else{
                                ds[0].onClick(widget);
                            }
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Highlights the touched span and stamps the press time that the later
                        // release is measured against.
                        Selection.setSelection(buffer,buffer.getSpanStart(ds[0]),buffer.getSpanEnd(ds[0]));
                        lastClickTime = System.currentTimeMillis();
                    }
                    // Consuming the event on a span hit keeps LinkMovementMethod from running its
                    // own click handling as well.
                    return true;
                } else {
                    Selection.removeSelection(buffer);
                }
            }
            // Reached for moves, cancels and any touch that missed every span.
            return super.onTouchEvent(widget, buffer, event);
        }

        private void openUrlInWebView(Context ctx,String url){
            // WebViewActivity reads the target from the "ak-url-k" extra when "purpose" is
            // "ak-url".
            Intent intent =new Intent(ctx, WebViewActivity.class);
            intent.putExtra("purpose","ak-url");
            intent.putExtra("ak-url-k",url);
            ctx.startActivity(intent);
        }

        /**
         * Lazily created on first call and kept for the life of the process.
         */
        public static LinkTouchHandler getInstance() {
            if (instance == null)
                instance = new LinkTouchHandler();
            return instance;
        }
    }

}
