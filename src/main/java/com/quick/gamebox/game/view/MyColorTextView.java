/*
 * Builds a SpannableString, adds a colour span over each keyword match found by a case-folded
 * search, and sets the result as the text.
 */
package com.quick.gamebox.game.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that shows a text with every occurrence of a keyword (ignoring case) in a colour.
 */
public class MyColorTextView extends AppCompatTextView {

    public MyColorTextView(Context context) {
        super(context);
    }

    public MyColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighlightText(String text, String keyword, int color) {
        if (text == null) {
            setText("");
            return;
        }
        SpannableString span = new SpannableString(text);
        // A null or empty keyword leaves the text uncoloured.
        if (!TextUtils.isEmpty(keyword)) {
            // Searching lowercased copies gives case-insensitive matching; the indices map back
            // onto the original text only while lowercasing keeps the string length unchanged.
            String lowerText = text.toLowerCase();
            String lowerKey = keyword.toLowerCase();
            int start = lowerText.indexOf(lowerKey);
            while (start >= 0) {
                span.setSpan(new ForegroundColorSpan(color), start, start + lowerKey.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the end of each match, so matches never overlap:
                // keyword "aa" in "aaa" colours only the first two letters.
                start = lowerText.indexOf(lowerKey, start + lowerKey.length());
            }
        }
        setText(span);
    }
}
