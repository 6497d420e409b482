/*
 * Shows the organization behind a channel. The channel name comes from the launching intent,
 * ChannelManager.getChannelAnyway supplies the ChannelInfo, and two styled labels show the
 * organization name and its description. Each value is drawn gray after a plain label. The
 * description also gets slightly smaller text, wider line spacing and an indented first line.
 */
package ak.im.ui.activity;

import app.R;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.ChannelManager;
import app.chat.utils.AppLogger;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 频道机构简介
 */
public class ChannelOrgIntroActivity extends SwipeBackActivity{
    TextView backText;
   TextView orgNameText;
   TextView introText;
   ImageView avatarImage;
    private String logTag = "ChannelOrgIntroActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_org_intro);
        initViews();
    }

    private void initViews() {
        backText = findViewById(R.id.tv_back);
        orgNameText = findViewById(R.id.tv_channel_org_name);
        introText = findViewById(R.id.tv_channel_org_intro);
        avatarImage = findViewById(R.id.ic_other);
        backText.setOnClickListener(v -> finish());
        backText.setText(getString(R.string.org_intro));
        // Uses the same intent extra key that ChannelInfoActivity fills when it opens this page.
        String channelName = getIntent().getStringExtra("12CFF710F2357181");

        ChannelInfo channelInfo = ChannelManager.getSingleton().getChannelAnyway(channelName);
        String orgStr = getString(R.string.org_name);
        orgStr += ":  ";
        String org = channelInfo.org;
        // Label and value share one builder, and the span starts at the label's length so only the
        // value turns gray. For example, a 6-character label with its suffix colors indices 6 to
        // the end.
        SpannableStringBuilder ssb = new SpannableStringBuilder(orgStr+org);
        //字体颜色
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
        ssb.setSpan(colorSpan,orgStr.length(),ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        orgNameText.setText(ssb);
        orgStr = getString(R.string.org_simple_intro);
        orgStr += ":\n";
        org = channelInfo.orgDes;
        // A null description becomes empty, so only the label shows and none of the spans below
        // are applied.
        ssb = new SpannableStringBuilder(orgStr+(org == null ? "" : org));
        if(!TextUtils.isEmpty(org)){
            ssb.setSpan(colorSpan,orgStr.length(),ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // Draws the description at 95 percent of the label's text size.
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.95f);
            ssb.setSpan(sizeSpan,orgStr.length(),ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            Paint paint = introText.getPaint();
            Rect bounds = new Rect();
            // Line spacing is multiplied by 1.37 with no extra fixed spacing.
            introText.setLineSpacing(0,1.37f);
            paint.getTextBounds(orgStr, 0, 2, bounds);
            AppLogger.i(logTag,"get bounds info:"+bounds.toString()+",w:"+bounds.width()
            +",height:"+bounds.height());
            LeadingMarginSpan.Standard standard = new LeadingMarginSpan.Standard(bounds.right-bounds.left,0);
            ssb.setSpan(standard, orgStr.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        introText.setText(ssb);
        // This page has no avatar, so the header icon is hidden.
        avatarImage.setVisibility(View.GONE);
    }
}
