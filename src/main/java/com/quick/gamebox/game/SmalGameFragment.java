/*
 * Lists small games from SmallPresenter in a RecyclerView with pull-to-refresh and a loading and
 * error view. onCreateView creates the presenter, binds the views and starts the first load; the
 * presenter answers through showState and showGames. Pull-to-refresh and the retry button both
 * call loadGames again.
 */
package com.quick.gamebox.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.adapter.SmalGameAdapter;
import com.quick.gamebox.game.presenter.SmallPresenter;
import com.quick.gamebox.game.model.SmalData;
import com.quick.gamebox.game.view.LoadingView;
import com.quick.gamebox.report.EventReporter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

public class SmalGameFragment extends BaseFragment<SmallPresenter> implements SmallPresenter.SmallView  {
    private LoadingView loadingView;
    private TextView networkErrorTips;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private SmalGameAdapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The presenter is set before initViews and startLoading because both rely on
        // getPresenter.
        setPresenter(new SmallPresenter(this));
        if (view != null){
            initViews(view);
            startLoading();
        }
        return view;

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            EventReporter.getInstance().reportEvent("small_game_list_page_show");
        }
    }


    private void initViews(View view){
        networkErrorTips = view.findViewById(R.id.network_error_tips);
        recyclerView = view.findViewById(R.id.casual_game_list);
        refreshLayout = view.findViewById(R.id.smal_game_swipe_refresh_layout);
        loadingView = view.findViewById(R.id.smal_loading_view);
        // Load-more is turned off, so the list is only reloaded by pulling down.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener((OnRefreshListener) layout -> onRefresh(layout));
        loadingView.setRetryClickListener(v -> onRetry(v));
    }

    private void onRefresh(RefreshLayout layout) {
        getPresenter().loadGames();
    }

    private void onRetry(View v) {
        // Retry puts the view back into the loading state before reloading; pull-to-refresh does
        // not.
        showState(LoadingView.STATE_LOADING);
        getPresenter().loadGames();
    }

    private void startLoading() {
        getPresenter().loadGames();
    }

    @Override
    public void showState(int state) {
        // On error, a list that already has items stays visible with the network tip shown over
        // it; with no adapter or an empty one, the loading view shows the error state instead.
        // finishRefresh stops any pull-to-refresh in progress.
        if (state == LoadingView.STATE_ERROR) {
            refreshLayout.finishRefresh(true);
            if (null != adapter && adapter.getItemCount() > 0){
                networkErrorTips.setVisibility(View.VISIBLE);
            }else {
                loadingView.setState(state);
            }
        }else {
            loadingView.setState(state);
        }
    }

    @Override
    public void showGames(List<SmalData> list) {
        refreshLayout.finishRefresh(true);
        networkErrorTips.setVisibility(View.GONE);
        // Each non-empty result creates a new adapter and layout manager, replacing the old ones.
        // An empty result goes to the error state: if a refresh returns nothing while five items
        // are shown, the old list stays and the tip that was just hidden becomes visible again.
        if (list.size() > 0){
            adapter = new SmalGameAdapter(getActivity());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            adapter.setItems(list);
        }else {
            showState(LoadingView.STATE_ERROR);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_small_game;
    }
}
