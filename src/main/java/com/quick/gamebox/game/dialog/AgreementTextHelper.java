/*
 * Builds the consent sentence for a TextView from string resources: a lead-in, a clickable service
 * agreement link, a full-width comma, a clickable privacy policy link and a closing phrase. Each
 * link opens a page bundled in the app assets in CommonWebActivity, with a fixed title.
 */
package com.quick.gamebox.game.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.common.CommonWebActivity;

/**
 * 用户服务协议与隐私政策链接文字
 */
public class AgreementTextHelper {

    /**
     * The text is appended rather than set, so any text already in the view stays in front of it,
     * and calling this twice shows the sentence twice.
     */
    public static void applyAgreementText(TextView textView, final Activity activity) {
        SpannableString spanStartStr = new SpannableString(activity.getString(R.string.guide_start));
        SpannableString serviceAgreementStr = new SpannableString(activity.getString(R.string.service_string));
        SpannableString spanPrivateStr = new SpannableString(activity.getString(R.string.privacy_string));
        SpannableString spanEndStr = new SpannableString(activity.getString(R.string.guide_end));
        // The span runs from 0 to the string's length, so the whole agreement text is the link.
        serviceAgreementStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = "file:///android_asset/user-agreement-cn.html";
                String title = "用户服务协议";
                CommonWebActivity.start(activity, url, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The super call applies the default link styling, such as the underline, and then
                // the colour is forced to blue.
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
            }
        }, 0, serviceAgreementStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanPrivateStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = "file:///android_asset/privacy-policy-cn.html";
                String title = "隐私政策";
                CommonWebActivity.start(activity, url, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
            }
        }, 0, spanPrivateStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(spanStartStr);
        textView.append(serviceAgreementStr);
        textView.append("，");
        textView.append(spanPrivateStr);
        textView.append(spanEndStr);
        // Without the link movement method, taps on the text never reach the ClickableSpan
        // handlers.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
