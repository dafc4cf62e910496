/*
 * Shows the cloud game list in a three-column grid and keeps it up to date. A first lazy load, a
 * pull gesture, a retry click or a REFRESH bus event each ask the shared GameManager for the list.
 * GameManager answers through onStateChanged, which turns the state into a message for uiHandler.
 * For state 1, onMessage reads the list on a worker thread, and buildGameList then sets the
 * adapter and grid on the main thread. EventBus handlers, registered from onCreateView until
 * onDestroy, redraw or trim the adapter, grant reward days, and scroll or reload the list; a build
 * may also open a one-time experience-card dialog.
 */
package com.quick.gamebox.game;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cache.flags.CacheFlags;

import com.quick.gamebox.api.AddDaysApi;
import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.common.WeakHandler;
import com.quick.gamebox.game.ad.GameAdManager;
import com.quick.gamebox.game.adapter.GameListAdapter;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.holder2.CounterBean;
import com.quick.gamebox.game.holder2.EventMarker;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.model.GameData;
import com.quick.gamebox.game.model.Group;
import com.quick.gamebox.game.view.LoadingView;
import com.quick.gamebox.game.view.SpaceItemDecoration;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.tencent.mmkv.MMKV;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 云游戏页
 */
public class GameFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        WeakHandler.MessageCallback, GameManager.StateListener {

    private String tag = "GameFragment";
    private View rootView;//根视图
    private RecyclerView recyclerView;//游戏列表容器
    private GameManager dataLoader;//云游戏列表数据加载器
    private GameListAdapter gameAdapter;//游戏列表适配器
    private LoadingView loadingView;//加载动画控制视图
    private SwipeRefreshLayout refreshLayout;//下拉刷新容器
    /**
     * Routes state messages from onStateChanged to onMessage; it is created in initView with this
     * fragment as its callback.
     */
    private WeakHandler uiHandler;
    /**
     * Last value passed to setUserVisibleHint; a REFRESH bus event is ignored while it is false,
     * so only the page the user sees reloads.
     */
    private boolean userVisible;



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_game;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // As in GameGroupFragment: MainActivity's initFragments (on EmptyMarker) re-creates this
        // view on the same fragment, which stays registered until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Ads are requested on every view creation, and again on each refresh through onRefresh.
        loadAds();
        return rootView;
    }

    @Override
    protected void onLazyLoad() {
        // The first lazy load goes through startRefresh so the spinner shows while the list is
        // fetched.
        startRefresh();
    }


    private void startRefresh() {
        // The spinner is turned on by hand because setRefreshing(true) does not call onRefresh
        // itself; onStateChanged turns it off again once GameManager reports any state.
        refreshLayout.setRefreshing(true);
        onRefresh();
    }


    private void loadAds(){
        Logger.logDebug(tag,"doloadAdData is run ");
        // Each call asks for both placements again, looking GameAdManager up with the current
        // activity.
        GameAdManager.getInstance(getActivity()).loadAdBySid("6051001076-735083064");
        GameAdManager.getInstance(getActivity()).loadAdBySid("6051001075-149520080");
    }

    @Override
    protected void initView(View view) {
        // GameManager is shared through getInstance, so the listener added here must be removed in
        // onDestroyView, or the shared loader would keep calling back into a destroyed view.
        dataLoader = GameManager.getInstance(getActivity());
        dataLoader.addListener(this);
        uiHandler = new WeakHandler(this);
        refreshLayout = view.findViewById(R.id.game_swipe_refresh_layout);
        loadingView = view.findViewById(R.id.loading_view);
        recyclerView = view.findViewById(R.id.game_list);
        gameAdapter = new GameListAdapter(getActivity());
        recyclerView.setAdapter(gameAdapter);
        refreshLayout.setOnRefreshListener(this);
        // Retry skips the pull spinner: it shows the loading state and asks for the list directly,
        // and the answer comes back through onStateChanged like any other request.
        loadingView.setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setState(LoadingView.STATE_LOADING);
                dataLoader.requestGameList();
            }
        });
    }

    @Override
    public void onMessage(Message message) {
        // A message can still arrive after the activity is gone; its views would then be detached,
        // so the message is dropped.
        if (GameFragment.this.getActivity() == null || GameFragment.this.getActivity().isFinishing()) {
            return;
        }
        switch (message.what) {
            // Hides the loader, then hands the list read to showGames on a worker thread, which
            // passes the result back to buildGameList on the main thread.
            case MSG_REQUEST_GAME_START:
                loadingView.setState(LoadingView.STATE_DONE);
                ThreadUtils.getInstance().execute(() -> GameFragment.this.showGames());
                break;
            // END and DISMISS both end in the error state, so when a state 3 without network sends
            // both, the screen ends the same as with one.
            case MSG_REQUEST_GAME_END:
                loadingView.setState(LoadingView.STATE_ERROR);
                break;
            case  MSG_REQUEST_GAME_DISMISS:
                loadingView.setState(LoadingView.STATE_ERROR);
                break;
        }
    }

    private void showGames(){
        //从数据加载器中获取数据 (on the worker thread, as it reads the database; the views are set
        // on the main thread)
        List<GameData> games = dataLoader.getAllGameList();
        ThreadUtils.getInstance().runOnMain(() -> buildGameList(games));
    }

    private void buildGameList(List<GameData> games) {
        // Uses 16 dp spacing for 3 columns. The count check adds the decoration only on the first
        // build; otherwise each rebuild would stack another one and widen the gaps.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(ScreenUtils.dpToPx(16), 3);
        if(recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(spaceItemDecoration);
        }
        // A new three-column manager is set on each build. Span sizes follow the item list. For
        // example, a Group, or an item of type 5, fills the row (3 of 3). Items of type 1 or 1022
        // take one cell each, so three of them share a row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3, RecyclerView.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                GameData item = games.get(position);
                if (item instanceof Group) {
                    return 3;
                } else if (item.getDataType() == 1
                        || item.getDataType() == 1022) {
                    return 1;
                } else {
                    return 3;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        //将数据设置到适配器中
        gameAdapter.setItems(games);
        // Before the first drag is seen, each build adds another listener. The flag is checked
        // again inside so the scroll event is reported once. The first drag then sets the flag and
        // every such listener removes itself.
        if (!CacheFlags.isSet("game_list_scroll_state")) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    Logger.logDebug("gamelistScroll","onScrollStateChanged state is == "+newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING){
                        if (!CacheFlags.isSet("game_list_scroll_state")) {
                            CacheFlags.setFlag("game_list_scroll_state");
                            EventReporter.getInstance().reportEvent("key_game_list_scroll_state");
                        }
                        recyclerView.removeOnScrollListener(this);
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    Logger.logDebug("gamelistScroll","onScrolled dx is == "+dx +" and dy == "+dy);
                }
            });
        }
        // Runs after every build, but showExperienceDialog opens the dialog at most once.
        showExperienceDialog();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
       if(isVisibleToUser){
           EventReporter.getInstance().reportEvent("KEY_GAME_CLOUD_PAGE_SHOW");
       }
    }

    @Override
    public void onStateChanged(int state) {
        // The spinner stops for every state; post runs this on the view's thread, whatever thread
        // GameManager calls from.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        // State 3 sends END first when there is no network, then DISMISS either way. State 2 sends
        // END and state 1 sends START. Any other state only stops the spinner.
        if (state == 3) {
            if (!NetworkUtils.isNetworkConnected(getActivity())) {
                uiHandler.sendEmptyMessage(MSG_REQUEST_GAME_END);
            }
            uiHandler.sendEmptyMessage(MSG_REQUEST_GAME_DISMISS);
        } else if (state == 2) {
            uiHandler.sendEmptyMessage(MSG_REQUEST_GAME_END);
        } else if (state == 1) {
            uiHandler.sendEmptyMessage(MSG_REQUEST_GAME_START);
        }
    }

    @Override
    public void onRefresh() {
        // Runs both for the pull gesture and for startRefresh, so a refresh started in code also
        // reloads ads and is reported as a pull.
        dataLoader.requestGameList();
        loadAds();
        EventReporter.getInstance().reportEvent("KEY_HOME_GAME_DOWN_REFRESH");
    }

    @Override
    public void onDestroyView() {
        // initView registers again when the view is re-created.
        dataLoader.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register-once guard in onCreateView, so one registration lasts across
        // view re-creations until the fragment itself is destroyed.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Message codes passed from onStateChanged to onMessage; START leads to the list being shown,
     * while END and DISMISS both show the error state.
     */
    private static final int MSG_REQUEST_GAME_START = 1;
    private static final int MSG_REQUEST_GAME_END = 2;
    private static final int MSG_REQUEST_GAME_DISMISS = 3;

    /**
     * Any non-null EventMarker redraws all rows from the adapter's current items, without asking
     * GameManager again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateGameAdShow(EventMarker marker){
        if (marker != null) {
            if (gameAdapter != null) {
                gameAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void removeGameAD(CounterBean bean){
        if (bean != null) {
            if (gameAdapter != null) {
                // A value of -1 means there is nothing to remove. Otherwise bean.value is passed
                // to remove on the adapter's own item list, and all rows are redrawn.
                if (bean.value != -1) {
                    gameAdapter.getItems().remove(bean.value);
                    gameAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareGuideShow(NameHolder holder){
        if (holder == null || TextUtils.isEmpty(holder.getPkg())) {
            return;
        }
        // Shows the days toast right away, and again when adding one day succeeds; on failure the
        // returned string is toasted instead.
        if (holder.getPkg().equals("ClOUDGAMEFINISH")) {
            ToastUtils.showDaysToast();
            new AddDaysApi().addDays(1, new AddDaysApi.AddDaysCallback() {
                @Override
                public void onSuccess(String s) {
                    ToastUtils.showDaysToast();
                }

                @Override
                public void onFailure(String s) {
                    ToastUtils.showToastWithDuration(s, Toast.LENGTH_SHORT);
                }
            });
        }else if(holder.getPkg().equals("REFRESH")){
            // Only the visible page acts on REFRESH. If the list is scrolled down it jumps to the
            // top, then reloads with the spinner showing.
            if (!userVisible) {
                return;
            }
            if(recyclerView.canScrollVertically(-1)){
                recyclerView.scrollToPosition(0);
            }
            startRefresh();
        }


    }

    private void showExperienceDialog(){
        // Three conditions must all hold: the user is not an upgrade user, the dialog has not been
        // shown, and key_game_is_open is true. The shown flag is saved before the dialog opens, so
        // it appears once even if the user cancels.
        boolean dialogShow = MMKV.defaultMMKV().decodeBool("KEY_EXPERIENCE_DIALOG_SHOW", false);
        boolean gameOpen = MMKV.defaultMMKV().getBoolean("key_game_is_open",false);
        if(!DeviceUtils.isUpgradeUser() && !dialogShow && gameOpen){
            MMKV.defaultMMKV().encode("KEY_EXPERIENCE_DIALOG_SHOW", true);
            EventReporter.getInstance().reportEvent("KEY_EXPERIENCECARDDIALOG_SHOW");
            DialogUtils.getInstance().showExperienceCardDialog(getActivity(), new DialogUtils.DialogListener() {
                @Override
                public void onConfirm() {
                    // Confirming asks for one extra day. On success it stores KEY_RECEIVE_VIP,
                    // which GameGroupFragment reads before showing its VIP tip dialog.
                    new AddDaysApi().addDays(1, new AddDaysApi.AddDaysCallback() {
                        @Override
                        public void onSuccess(String s) {
                            ToastUtils.makeToast("领取成功",Toast.LENGTH_LONG);
                            MMKV.defaultMMKV().encode("KEY_RECEIVE_VIP", true);
                            EventReporter.getInstance().reportEvent("KEY_EXPERIENCECARDDIALOG_CLICK");
                        }

                        @Override
                        public void onFailure(String s) {
                            ToastUtils.showToastWithDuration(s, Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }


}
