/*
 * Adds a footer from DefaultLoadMoreView and requests pages through OnLoadMoreListener. A request
 * starts when scrolling reaches the last row in SCROLL mode, or when the footer is tapped in CLICK
 * mode. The loading flag blocks further requests until the caller reports onLoadComplete.
 * setHasMoreData(false) blocks them until it is set back to true.
 */
package com.quick.gamebox.game.view.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that asks for the next page when scrolled to its end (or, in CLICK mode, when the
 * footer is tapped), with a footer that shows loading / no more data.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final LoadMoreView loadMoreView;
    private LoadMoreMode mode = LoadMoreMode.SCROLL;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loading;
    private boolean hasMoreData = true;

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMoreView = new DefaultLoadMoreView(context);
        loadMoreView.getFooterView().setOnClickListener(v -> {
            if (mode == LoadMoreMode.CLICK) {
                startLoadMore();
            }
        });
        // Added as not selectable and with no data object.
        addFooterView(loadMoreView.getFooterView(), null, false);
        loadMoreView.hideLoadingState();
        setOnScrollListener(this);
    }

    public void setLoadMoreMode(LoadMoreMode mode) {
        this.mode = mode;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
        // Setting it back to true does not restore the footer by itself; the next onLoadComplete
        // or request updates it.
        if (!hasMoreData) {
            loading = false;
            loadMoreView.showNoMore();
        }
    }

    /** The page asked for has arrived (or failed): the footer goes idle. */
    public void onLoadComplete() {
        loading = false;
        if (hasMoreData) {
            loadMoreView.hideLoadingState();
            loadMoreView.showIdle();
        }
    }

    private void startLoadMore() {
        if (loading || !hasMoreData || onLoadMoreListener == null) {
            return;
        }
        loading = true;
        loadMoreView.showLoading();
        onLoadMoreListener.onLoadMore();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer, so a list holding only the footer never triggers a
        // load. With 10 rows plus the footer the total is 11, and a load starts once the footer
        // row comes into view; the loading flag stops the repeated onScroll calls from asking
        // again.
        if (mode == LoadMoreMode.SCROLL && totalItemCount > getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }
}
