package com.quick.gamebox.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that colours given parts of its text: setTvs(parts, colors) pairs them by index and
 * notifyTv() applies them to the current text (the first occurrence of each part, searched on
 * from the previous one).
 */
public class ColorTextView extends AppCompatTextView {
    private String[] parts = new String[0];
    private Integer[] colors = new Integer[0];

    public ColorTextView(Context context) {
        super(context);
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTvs(String[] parts, Integer[] colors) {
        this.parts = parts;
        this.colors = colors;
    }

    public void notifyTv() {
        String text = getText().toString();
        SpannableString span = new SpannableString(text);
        int from = 0;
        for (int i = 0; i < parts.length && i < colors.length; i++) {
            if (parts[i] == null || parts[i].isEmpty()) {
                continue;
            }
            int start = text.indexOf(parts[i], from);
            if (start < 0) {
                continue;
            }
            span.setSpan(new ForegroundColorSpan(colors[i]), start, start + parts[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = start + parts[i].length();
        }
        setText(span);
    }
}
