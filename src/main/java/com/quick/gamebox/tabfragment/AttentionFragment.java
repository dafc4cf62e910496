/*
 * Shows the home feed tab of videos from followed users, falling back to a recommended list when
 * the user is logged out, follows nobody, or user info can't be fetched. Every load goes through
 * loadData, which picks the endpoint and hands off to loadVideos. Pull-to-refresh, the retry view,
 * follow success, logout and bus events all reset isFirstPage and currentPage to page 1 before
 * calling it, while load-more advances currentPage. loadVideos clears the adapter only when
 * isFirstPage is set, so that flag and currentPage must be set before each call. Playback goes
 * through the shared GSYVideoManager and is paused or released as the list scrolls, the tab hides
 * or the fragment pauses.
 */
package com.quick.gamebox.tabfragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.api.AttentionRequester;
import com.quick.gamebox.api.UserApi;
import com.quick.gamebox.api.VideoApi;
import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.holder2.FlagBean;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.mine.LoginThirdActivity;
import com.quick.gamebox.mine.model.GameItem;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.video.adapter.VideoListAdapter;
import com.quick.gamebox.video.events.VideoModel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.tencent.mmkv.MMKV;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AttentionFragment extends BaseFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private VideoListAdapter adapter;
    private RefreshLayout refreshLayout;
    private LinearLayout noNetView;
    private TextView noNetText;
    /**
     * Last value passed to setUserVisibleHint; the refresh event in onShareGuideShow only acts
     * while this is true.
     */
    private boolean isVisibleToUser;
    private LinearLayout emptyView;
    /**
     * Re-read from MMKV on create, on resume, on logout and at the start of each loadData, so the
     * stored key is what decides the endpoint.
     */
    private boolean isLoggedIn;
    /**
     * Tells loadVideos whether a successful response replaces the list (true) or appends to it
     * (false); each caller sets it just before loading.
     */
    private boolean isFirstPage = true;
    /**
     * Last page requested; load-more increments it and a failed load-more rolls it back.
     */
    private int currentPage = 1;
    private String attentionUrl = "videos/attention";
    private String recommendUrl = "videos/attention/recommend";
    /**
     * Set when a video published here is inserted at the top. While it is set, a recommend
     * response is treated like the attention list and keeps the empty view hidden. Pull-to-refresh
     * clears it.
     */
    private boolean needRefresh = false;
    private NestedScrollView scrollView;
    private TextView noLoadMoreText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Paired with unregister in onDestroy. onCreateView runs again when the pager re-attaches
        // this fragment, so it registers only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        onFinish();
        return rootView;
    }

    private void onFinish() {
        isLoggedIn = MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false);
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        emptyView = rootView.findViewById(R.id.empty_view);
        noNetView = rootView.findViewById(R.id.noNetView);
        noNetText = rootView.findViewById(R.id.noNetText);
        recyclerView = rootView.findViewById(R.id.list_item_recycler);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoListAdapter(recyclerView, "KEY_HOME_ATTENTION_ITEM_CLICK");
        recyclerView.setAdapter(adapter);
        // Releases the playing video once its row leaves the visible range. Example: with rows 3
        // to 7 visible and playback at row 1, 1 < 3, so the player is released and the list is
        // rebound; playback at row 5 is left alone. A negative play position skips the check
        // entirely.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int firstVisible;
            int lastVisible;

            @Override

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisible = layoutManager.findFirstVisibleItemPosition();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                if (GSYVideoManager.instance().getPlayPosition() >= 0) {
                    int playPosition = GSYVideoManager.instance().getPlayPosition();
                    // Only players tagged with this holder type are released; players with other
                    // tags keep playing.
                    if ((GSYVideoManager.instance().getPlayTag().equals("CommonVideoItemHolder"))) {
                        if (playPosition < firstVisible || playPosition > lastVisible) {
                            // When backFromWindowFull reports that it left a full-screen player,
                            // the video is kept instead of released.
                            if (!GSYVideoManager.backFromWindowFull(getActivity())) {
                                GSYVideoManager.releaseAllVideos();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });

        adapter.setListener(new VideoListAdapter.AttentionListener() {
            @Override
            public void onAttentionClick(int position) {
                // The login key is read again at tap time rather than taken from isLoggedIn, so a
                // login finished since the last load counts. Logged-out taps open the login
                // screen, tagged with where they came from.
                if (!MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false)) {
                    Intent intent = new Intent(getActivity(), LoginThirdActivity.class);
                    intent.putExtra("LOGIN_JUMP_FROM", "like");
                    startActivity(intent);
                } else {
                    followVideo(position);
                }
            }
        });
        // This sets only the starting state of the retry view; loadData(1) at the end runs either
        // way and shows the view again if the request fails.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            noNetView.setVisibility(View.GONE);
        } else {
            noNetView.setVisibility(View.VISIBLE);
        }
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the retry view re-checks the network and restarts from page 1 only when
                // it is up.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    noNetView.setVisibility(View.GONE);
                    noNetText.setVisibility(View.GONE);
                    isFirstPage = true;
                    currentPage = 1;
                    loadData(1);
                } else {
                    noNetView.setVisibility(View.VISIBLE);
                }
            }
        });

        //刷新
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout _refreshLayout) {
                // A manual refresh ends the post-publish mode, so the next recommend response
                // shows the empty view again.
                needRefresh = false;
                boolean hasNetwork = NetworkUtils.isNetworkAvailable(getActivity());
                isFirstPage = true;
                currentPage = 1;
                if (hasNetwork) {
                    noNetText.setVisibility(View.GONE);
                    loadData(1);
                } else {
                    noNetText.setVisibility(View.VISIBLE);
                    // Offline, no request runs, so the spinner is stopped here directly.
                    _refreshLayout.finishRefresh();
                }
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout _refreshLayout) {
                boolean b = NetworkUtils.isNetworkAvailable(getActivity());
                // Set before the network check, so even an offline attempt leaves later successes
                // in append mode until a page-1 caller resets it.
                isFirstPage = false;
                if (b) {
                    noNetText.setVisibility(View.GONE);
                    // The counter advances before the request and steps back if it fails, so the
                    // next load-more asks for the same page again.
                    currentPage = currentPage + 1;
                    loadData(currentPage);
                } else {
                    noNetText.setVisibility(View.VISIBLE);
                    _refreshLayout.finishLoadMore();
                }
            }
        });
        noLoadMoreText = rootView.findViewById(R.id.noLoadMore_tx);
        noLoadMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts a plain string event on the bus; this fragment's own String subscriber
                // ignores it, because it only reacts to "loginout".
                EventBus.getDefault().post("FINDGROUPPAGE0");
            }
        });
        // The first load runs as soon as the views are wired, with isFirstPage and currentPage
        // still at their page-1 defaults.
        loadData(1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_attention;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Hiding the tab pauses the shared player; showing it reports a display event.
        this.isVisibleToUser = isVisibleToUser;
        if (!isVisibleToUser) {
            GSYVideoManager.onPause();
        } else {
            EventReporter.getInstance().reportEvent("KEY_HOME_ATTENTION_SHOW");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //手动观察存储在mmkv中的登录状态
        isLoggedIn = MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the shared player so playback stops when the fragment leaves the foreground.
        GSYVideoManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            this.recyclerView = null;
        }
        // Releases every video and unregisters from the bus, pairing the once-only registration in
        // onCreateView.
        GSYVideoManager.releaseAllVideos();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean shouldInterceptBack() {
        // Returns true only when backFromWindowFull reports that it left a full-screen player.
        boolean isBackFromPlayer = GSYVideoManager.backFromWindowFull(getActivity());
        Log.d("FindFragment", "onBackPressed() isBackFromPlayer? %b" + isBackFromPlayer);
        if (isBackFromPlayer) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches one page from the given endpoint and applies it to the list; the caller sets
     * isFirstPage and currentPage beforehand.
     */
    private void loadVideos(int page, String url) {
        VideoApi videoApi = new VideoApi();
        videoApi.fetchVideos(url, page, new VideoApi.VideoListCallback() {
            @Override
            public void onSuccess(List<VideoModel> videoList) {
                // The adapter is cleared only on success, so a failed refresh keeps the old rows
                // on screen.
                if (isFirstPage) {
                    adapter.clear();
                }
                // The empty view shows only for a recommend response outside post-publish mode,
                // that is, when loadData fell back to recommend. On the attention list, an empty
                // page shows the no-more text instead. Example: attention page 3 returns 0 items,
                // so the no-more text appears and nothing is appended.
                if (url.equals(attentionUrl) || needRefresh) {
                    emptyView.setVisibility(View.GONE);
                    if (videoList.size() <= 0) {
                        noLoadMoreText.setVisibility(View.VISIBLE);
                    } else {
                        noLoadMoreText.setVisibility(View.GONE);
                    }
                } else if (url.equals(recommendUrl)) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Both finish calls run whichever gesture started the load, so either spinner
                // stops.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                adapter.addAll(videoList);
            }

            @Override
            public void onFailure(String errorMessage) {
                // Rolls back only a failed load-more that is still the latest page. Example:
                // load-more raised currentPage to 3 and page 3 fails, so currentPage returns to 2.
                // If a refresh has since reset currentPage to 1, page 3 no longer matches and
                // nothing changes.
                if (page > 1 && page == currentPage) {
                    currentPage = page - 1;
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // Any failure shows the retry view, whose click handler restarts from page 1.
                noNetView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void followVideo(int position) {
        // Reads the adapter's current item list, so position must index into it at tap time.
        String userId = adapter.getItems().get(position).getUserId();
        AttentionRequester requester = new AttentionRequester();
        requester.requestAttention(userId, 1, new AttentionRequester.AttentionCallback() {
            @Override
            public void onFollowSuccess(int position) {
                // Following someone changes what the attention endpoint returns, so the whole list
                // is reloaded from page 1 rather than one row being marked.
                isFirstPage = true;
                currentPage = 1;
                loadData(1);
                adapter.notifyDataSetChanged();
                ToastUtils.showToastWithDuration("关注成功", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFollowFailed(String errorMessage) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventThread(VideoModel videoModel) {
        if (videoModel == null || TextUtils.isEmpty(videoModel.getUrl())) {
            return;
        }
        // The video is inserted straight into the adapter's list at the top. needRefresh then
        // keeps later recommend responses from showing the empty view over it.
        adapter.getItems().add(0, videoModel);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        DialogUtils.getInstance().showPublishSuccessDialog(getActivity(), videoModel);
        needRefresh = true;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventThread(String event) {
        if (TextUtils.isEmpty(event)) return;
        if (event.equals("loginout")) {
            isLoggedIn = MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false);
            isFirstPage = true;
            currentPage = 1;
            loadData(1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateAttention(FlagBean flag) {
        if (flag == null || TextUtils.isEmpty(flag.getPkg())) return;
        if (flag.getPkg().equals("UpDetailActivity")) {
            isFirstPage = true;
            currentPage = 1;
            loadData(1);
        }
    }

    /**
     * Chooses the endpoint. When logged in, a fetched user info whose size is non-empty and not
     * "0" selects the attention list; otherwise the recommend list is used. Example: size "12"
     * loads attention, while size "0" or empty loads recommend.
     */
    private void loadData(int page) {
        isLoggedIn = MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false);
        if (isLoggedIn) {
            UserApi api = new UserApi();
            api.fetchUserInfo("users/info/0", new UserApi.UserInfoCallback() {
                @Override
                public void onSuccess(GameItem userInfo) {
                    if (userInfo != null) {
                        if (TextUtils.isEmpty(userInfo.getSize()) || userInfo.getSize().equals("0")) {
                            loadVideos(page, recommendUrl);
                        } else {
                            loadVideos(page, attentionUrl);
                        }
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    // Without user info, or when logged out, the recommend list is requested for
                    // the page asked for.
                    loadVideos(page, recommendUrl);
                }
            });
        } else {
            loadVideos(page, recommendUrl);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareGuideShow(NameHolder event) {
        if (event == null || TextUtils.isEmpty(event.getPkg())) return;
        if (event.getPkg().equals("REFRESH") && isVisibleToUser) {
            scrollView.smoothScrollTo(0, 0);
            refreshLayout.autoRefresh();
        }
    }
}
