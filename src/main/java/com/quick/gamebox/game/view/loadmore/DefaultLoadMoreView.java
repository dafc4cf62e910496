/*
 * A footer that inflates the loading_more layout into itself and shows loading, no-more or hidden
 * states by toggling its progress bar and text. getFooterView returns the frame itself, so callers
 * attach this view directly.
 */
package com.quick.gamebox.game.view.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;

public class DefaultLoadMoreView extends FrameLayout implements LoadMoreView {
    private View loadMoreView;
    private ProgressBar progressBar;
    private TextView textView;

    public DefaultLoadMoreView(Context context) {
        super(context);
        initView();
    }

    public DefaultLoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /** 初始化布局 */
    private void initView() {
        // The layout is attached to this frame, so the lookups below find its children; both
        // constructors run this before any state method is used.
        inflate(getContext(), R.layout.loading_more, this);
        loadMoreView = findViewById(R.id.loadmore_view);
        progressBar = (ProgressBar) findViewById(com.milavia.ad.sdk.R.id.progress_bar);
        textView = (TextView) findViewById(com.lorrodex.sdk.R.id.text);
        setClickable(false);
    }

    @Override
    public View getFooterView() {
        return this;
    }

    @Override
    public void showLoading() {
        loadMoreView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        // Loading shows the spinner with the "loading more" text.
        textView.setText("正在加载更多...");
    }

    @Override
    public void showNoMore() {
        loadMoreView.setVisibility(View.VISIBLE);
        // With no more data, the spinner is hidden and only the message stays.
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText("没有更多数据了");
    }

    @Override
    public void hideLoadingState() {
        // Only the spinner and text are hidden; the loadmore_view container keeps whatever
        // visibility it had.
        textView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    @Override
    public void showIdle() {

    }
}
