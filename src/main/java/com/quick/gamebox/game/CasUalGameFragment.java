/*
 * Shows the casual game list and keeps it updated. onLazyLoad creates the CasUalPresenter and
 * starts the first load; the presenter answers through showApps or showState. Pull-to-refresh and
 * the loading view's retry button load again. When games are already listed, an error only shows a
 * tip. EventBus events refresh single items by package, add a day through AddDaysApi, or scroll to
 * the top and refresh while the page is visible. Becoming visible reports page events and preloads
 * the casual ad controllers.
 */
package com.quick.gamebox.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.ad.CasualSplashAdController;
import com.quick.gamebox.ad.CasualVideoAdController;
import com.quick.gamebox.api.AddDaysApi;
import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.adapter.CasUalGameAdapter;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.holder2.PackageEvent;
import com.quick.gamebox.game.model.CasUalAppData;
import com.quick.gamebox.game.presenter.CasUalPresenter;
import com.quick.gamebox.game.view.LoadingView;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.UmengEventReporter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ToastUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CasUalGameFragment extends BaseFragment<CasUalPresenter> implements CasUalPresenter.CasUalView {

    private static final String TAG = "CasUalGameFragment";
    private RecyclerView gameList;
    private LoadingView loadingView;
    private SmartRefreshLayout refreshLayout;
    private CasUalGameAdapter adapter;
    private TextView networkErrorTips;
    /**
     * Last value passed to setUserVisibleHint; a REFRESH event acts only while it is true.
     */
    private boolean visible;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_casual_game;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Needed for the @Subscribe methods below to receive PackageEvent and NameHolder events on
        // the main thread. As in GameGroupFragment, a view re-created on the same fragment
        // (MainActivity's initFragments) must not register it twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView, so a destroyed view receives no more events.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    protected void onLazyLoad() {
        // The presenter must be set before startLoading, which calls getPresenter().loadApps().
        setPresenter(new CasUalPresenter(this));
        this.startLoading();
    }

    @Override
    protected void initView(View rootView) {
        gameList = rootView.findViewById(R.id.casual_game_list);
        loadingView = rootView.findViewById(R.id.casual_loading_view);
        refreshLayout = rootView.findViewById(R.id.casual_game_swipe_refresh_layout);
        networkErrorTips = rootView.findViewById(R.id.network_error_tips);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh reloads through the presenter, whose reply arrives at showApps
                // or showState.
                getPresenter().loadApps();
            }
        });
        loadingView.setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the loading view back into state 1, the same state startLoading sets before the
                // first load.
                showState(LoadingView.STATE_LOADING);
                getPresenter().loadApps();
            }
        });
        // Created here, but attached to gameList only in showApps after the first non-empty
        // result.
        adapter = new CasUalGameAdapter();
    }

    /**
     * Called only from onLazyLoad, after the presenter has been set.
     */
    private void startLoading(){
        loadingView.setState(LoadingView.STATE_LOADING);
        getPresenter().loadApps();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;

        if(isVisibleToUser){
            // Each time the page becomes visible, it sends its page-show events and preloads both
            // casual ad controllers.
            UmengEventReporter.reportOnce(UmengEventReporter.casualPageShow1Event);
            UmengEventReporter.reportUmeng(UmengEventReporter.casualPageShowEvent);
            EventReporter.getInstance().reportEvent("casual_game_page_show");
            CasualVideoAdController.preload(getActivity());
            CasualSplashAdController.preload(getActivity());
        }
    }

    @Override
    public void showState(int state) {
        // State 3 is the error state; keep showing loaded games and only show a tip
        if (state == LoadingView.STATE_ERROR) {
            // The refresh header is finished as successful even on error; the error is shown
            // through the tip or the loading view instead.
            refreshLayout.finishRefresh(true);
            // With games already listed, a failed reload keeps them and shows the tip. With none,
            // the loading view takes the error state, and its retry button calls loadApps again.
            if (adapter != null && adapter.getItemCount() > 0) {
                networkErrorTips.setVisibility(View.VISIBLE);
            } else {
                loadingView.setState(state);
            }
        } else {
            loadingView.setState(state);
        }
    }

    @Override
    public void showApps(List<CasUalAppData> apps) {
        // A successful reply clears any earlier error tip and hides the loading view.
        refreshLayout.finishRefresh(true);
        networkErrorTips.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        if (apps.size() > 0) {
            // A one-column vertical grid lays the items out like a list; the layout manager and
            // adapter are set again on every non-empty reply.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),1,GridLayoutManager.VERTICAL,false);
            gameList.setLayoutManager(gridLayoutManager);
            gameList.setAdapter(adapter);
            adapter.setApps(apps);
        } else {
            // An empty list takes the same path as a failed load.
            showState(LoadingView.STATE_ERROR);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateLoadState(PackageEvent event) {
        if(event != null){
            String pkg = event.pkg;
            Logger.logDebug(TAG, "onUpdateLoadState receive event update pkg is == " + pkg);
            if(!TextUtils.isEmpty(pkg)){
                // Only the item for that package is refreshed, not the whole list.
                adapter.refreshItemByPkg(pkg);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareGuideShow(NameHolder event){
        if(event != null && !TextUtils.isEmpty(event.getPkg())){
            // A pkg of CASUALGAMEFINISH asks AddDaysApi for one more day; success shows the days
            // toast, and failure toasts the returned message.
            if(event.getPkg().equals("CASUALGAMEFINISH")){
                new AddDaysApi().addDays(1, new AddDaysApi.AddDaysCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        ToastUtils.showDaysToast();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // The cast selects the CharSequence overload of the toast helper.
                        ToastUtils.showToastWithDuration((CharSequence) msg, Toast.LENGTH_SHORT);
                    }
                });
            }else if(event.getPkg().equals("REFRESH")){
                // REFRESH is ignored while this page is hidden.
                if(visible){

                    // canScrollVertically(-1) is true when the list is not at the top, so the list
                    // is scrolled there first. autoRefresh then runs the same onRefresh listener,
                    // which reloads the apps.
                    if (gameList.canScrollVertically(-1)){
                        gameList.scrollToPosition(0);
                    }

                    refreshLayout.autoRefresh();
                }
            }
        }
    }


}
