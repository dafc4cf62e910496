/*
 * Builds a white vertical list with one button per filter word and reports the tapped word to the
 * listener set through setOnSelectListener.
 */
package com.cmcm.cmgame.ad;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.cmcm.cmgame.R;

import java.util.List;

/** Lets the user say why an ad is unwanted. */
public class DislikeDialog extends Dialog {
    private OnSelectListener listener;

    public interface OnSelectListener {
        void onSelected(FilterWord filter);
    }

    public DislikeDialog(Context context, List<FilterWord> words) {
        super(context, R.style.cmgamesdk_dialog);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        // An empty list gives a dialog with no buttons; each button captures its own word, so a
        // click reports its own entry.
        for (final FilterWord word : words) {
            Button button = new Button(context);
            button.setText(word.getName());
            button.setOnClickListener(v -> {
                // Dismisses first, then reports; the listener is read at click time, so it may be
                // set after construction, and with none the tap only closes the dialog.
                dismiss();
                if (listener != null) {
                    listener.onSelected(word);
                }
            });
            root.addView(button);
        }
        setContentView(root);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }
}
