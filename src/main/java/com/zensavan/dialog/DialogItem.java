/*
 * Turns a list of item strings into DialogItemInfo rows and hands them to a SettingListDialog
 * along with the click listener and an optional title. Builder only holds the settings; create()
 * builds a fresh row list each time it is called. Subtitles are matched to items by index, and any
 * row whose text equals selectedItem gets the selected state.
 */
package com.zensavan.dialog;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the settings' single-choice list dialogs from item texts, marking the current choice.
 */
public class DialogItem {

    /** One row: its text (title and label) and selection state. */
    public static class DialogItemInfo {
        public static final int STATE_NORMAL = 0;
        public static final int STATE_SELECTED = 1;

        public String title;
        public String label;
        public String[] subtitles;
        public int state;

        /**
         * State is read as a bit set: 0 gives false, while 1 or 3 give true because the
         * STATE_SELECTED bit is set.
         */
        public static boolean isSelected(int state) {
            return (state & STATE_SELECTED) != 0;
        }
    }

    public static class Builder {
        private SettingListDialog.SettingItemClickListener<DialogItemInfo> listener;
        /**
         * Starts as an empty list, so create() without setItems() builds a dialog with no rows.
         */
        private List<String> items = new ArrayList<>();
        private List<String[]> subtitles;
        private String selectedItem;
        private String title;

        public Builder setOnItemClickListener(SettingListDialog.SettingItemClickListener<DialogItemInfo> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setItems(List<String> items) {
            this.items = items;
            return this;
        }

        public Builder setSubtitles(List<String[]> subtitles) {
            this.subtitles = subtitles;
            return this;
        }

        public Builder setSelectedItem(String selectedItem) {
            this.selectedItem = selectedItem;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SettingListDialog<DialogItemInfo> create(Context context) {
            List<DialogItemInfo> infos = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                DialogItemInfo info = new DialogItemInfo();
                info.title = items.get(i);
                info.label = items.get(i);
                // A subtitle list shorter than the items leaves the later rows without subtitles;
                // for example, 3 items with 2 arrays leaves the third row's subtitles null.
                if (subtitles != null && i < subtitles.size()) {
                    info.subtitles = subtitles.get(i);
                }
                // TextUtils.equals also treats two nulls as equal. Duplicate texts matching
                // selectedItem are all marked selected.
                info.state = TextUtils.equals(items.get(i), selectedItem)
                        ? DialogItemInfo.STATE_SELECTED : DialogItemInfo.STATE_NORMAL;
                infos.add(info);
            }
            SettingListDialog<DialogItemInfo> dialog = new SettingListDialog<DialogItemInfo>(context) {
            };
            dialog.setItems(infos);
            dialog.setItemClickListener(listener);
            // Only a non-null title replaces the dialog's own title text.
            if (title != null) {
                dialog.setTitleText(title);
            }
            return dialog;
        }
    }
}
