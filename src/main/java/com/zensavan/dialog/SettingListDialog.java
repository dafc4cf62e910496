/*
 * Turns ListBaseDialog into a two-column grid of selectable entries, with a close button and
 * dismissal on outside touch. Callers set the items, the click listener and related options, then
 * call show. show builds a fresh DialogListAdapter and grid layout from the current items before
 * displaying the dialog. A tap is passed to the listener 250 ms later, but only if the dialog is
 * still attached to its window, and by default the dialog then dismisses itself.
 */
package com.zensavan.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.DisplayUtils;
import com.zensavan.util.RecorderLog;

import java.util.List;

/**
 *  setting item click dialog
 */
public abstract class SettingListDialog<T> extends ListBaseDialog {
    private RecyclerView recyclerView;
    private boolean dismissOnItemClick = true;
    /**
     * Receives each tapped entry cast to T, so T must be DialogItem.DialogItemInfo or one of its
     * supertypes for the listener to use it.
     */
    private SettingItemClickListener<T> itemClickListener;
    private int itemLayoutType;
    private List<DialogItem.DialogItemInfo> items;
    private Context context;
    private int selectionLimit;

    private final ViewGroup.LayoutParams itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(43));
    // 是否已经attached到window
    private boolean attached = false;
    private String logTag = "NewSettingListDialog";

    public void setDismissOnItemClick(boolean dismissOnItemClick) {
        this.dismissOnItemClick = dismissOnItemClick;
    }

    public void setItemClickListener(SettingItemClickListener<T> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLayoutType(int layoutType) { this.itemLayoutType = layoutType; }

    public void setItems(List<DialogItem.DialogItemInfo> items) {
        this.items = items;
    }

    public void setSelectionLimit(int limit) {
        this.selectionLimit = limit;
    }

    public SettingListDialog(Context context) {
        super(context);
        this.context = context;
        // The RecyclerView is created in code and placed into the base dialog's content panel,
        // replacing the message text.
        recyclerView = new RecyclerView(context);

        addContentView(recyclerView);
        setCloseButtonVisible(true);
        setCanceledOnTouchOutside(true);
    }

    private void setUpAdapter() {
        // Without items, show displays the dialog with an empty content area.
        if (items == null) {
            return;
        }
        // Uses a two-column grid. In the span lookup, a title row matching durec_auto_recommend
        // fills both columns and every other entry fills one, so entries sit in pairs below each
        // title.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                DialogItem.DialogItemInfo itemInfo = items.get(position);
                if (itemInfo.title.equals(context.getString(R.string.durec_auto_recommend))) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });

        DialogListAdapter adapter = new DialogListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setData(context, items);
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter.setOnItemClickListener(new DialogListAdapter.AdapterItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The 250 ms delay lets the tap feedback show before anything reacts. The attached
                // check stops a dialog that closed during the delay from calling the listener or
                // dismissing a second time.
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        if (!attached) {
                            RecorderLog.logInfo(logTag, "SettingsListDialog has been detached from window");
                            return;
                        }
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(view, position, (T) items.get(position));
                        }
                        if (dismissOnItemClick) {
                            dismiss();
                        }
                    }
                };
                ThreadHelper.postDelayed(runner, 250);
            }
        });
    }

    @Override
    public void show() {
        // Setting up the adapter on every show means that items changed with setItems before a
        // later show are used, because each call builds a new adapter.
        setUpAdapter();
        super.show();
    }

    @Override
    public void onAttachedToWindow() {
        // Set before the superclass call, so a delayed click that runs from now on finds the
        // dialog attached.
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared on detach, so a click runnable still waiting in the 250 ms delay turns into a
        // logged no-op.
        attached = false;
        super.onDetachedFromWindow();
    }

    public interface SettingItemClickListener<T> {
        void onItemClick(View itemView, int itemPosition, T tag);
    }

}
