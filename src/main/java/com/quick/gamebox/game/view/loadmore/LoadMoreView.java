/*
 * Defines the footer's view and its loading, no-more, hidden and idle states.
 */
package com.quick.gamebox.game.view.loadmore;

import android.view.View;

public interface LoadMoreView {
    View getFooterView();
    void showLoading();
    void showNoMore();
    void hideLoadingState();
    void showIdle();
}
