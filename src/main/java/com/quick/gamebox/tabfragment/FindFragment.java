/*
 * Shows the home recommend video feed, paging through a single endpoint and inserting ad
 * placeholder rows into each loaded page when an ad is available. Refresh, retry and reloadIfEmpty
 * reset isFirstPage and currentPage to page 1 before calling loadVideos, and load-more advances
 * currentPage. loadVideos reads both fields to decide whether to replace or append, and whether to
 * roll back a failed page. Follow actions mark rows locally rather than reloading, and bus events
 * from other screens update rows or trigger a refresh. Playback runs through the shared
 * GSYVideoManager and is paused or released on scroll, tab hide, pause and destroy.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.ad.FindVideoRenderAdController;
import com.quick.gamebox.api.AttentionRequester;
import com.quick.gamebox.api.VideoApi;
import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder2.FlagBean;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.view.LoadingView;
import com.quick.gamebox.mine.LoginThirdActivity;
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

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FindFragment extends BaseFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private VideoListAdapter adapter;
    private RefreshLayout refreshLayout;
    private LinearLayout noNetView;
    private TextView noNetText;
    private LoadingView loadingView;
    /**
     * Holds only the most recent successful page with its ad rows, because it is cleared at the
     * start of each success; the adapter keeps the full list.
     */
    private List<VideoModel> videos = new ArrayList<>();
    /**
     * Whether the next successful response replaces the adapter contents (true) or appends to them
     * (false).
     */
    private boolean isFirstPage = true;
    /**
     * Last page requested; load-more advances it and a failed load-more rolls it back.
     */
    private int currentPage = 1;
    /**
     * Gates the refresh event in onShareGuideShow so only the visible tab reacts.
     */
    private boolean isVisibleToUser;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initViews();
        return rootView;
    }

    private void initViews() {
        noNetView = rootView.findViewById(R.id.noNetView);

        noNetText = rootView.findViewById(R.id.noNetText);
        recyclerView = rootView.findViewById(R.id.list_item_recycler);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoListAdapter(recyclerView, "KEY_HOME_FIND_ITEM_CLICK");
        recyclerView.setAdapter(adapter);
        loadingView = rootView.findViewById(R.id.find_loading_view);
        adapter.setListener(new VideoListAdapter.AttentionListener() {
            @Override
            public void onAttentionClick(int position) {
                // Login is read from MMKV at tap time; logged-out taps open the login screen
                // instead of following.
                if (!MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false)) {
                    Intent intent = new Intent(getActivity(), LoginThirdActivity.class);
                    intent.putExtra("LOGIN_JUMP_FROM", "like");
                    startActivity(intent);
                } else {
                    followVideo(position);
                }
            }
        });
        // Once the playing row of the "CommonVideoItemHolder" tag leaves the visible range, the
        // video is released and the rows rebound. This does not happen when backFromWindowFull
        // reports that it left a full-screen player. Example: rows 2 to 6 visible and playback at
        // row 8, so it is released.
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
                    if ((GSYVideoManager.instance().getPlayTag().equals("CommonVideoItemHolder"))) {
                        if (playPosition < firstVisible || playPosition > lastVisible) {
                            if (!GSYVideoManager.backFromWindowFull(getActivity())) {
                                GSYVideoManager.releaseAllVideos();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });

        // Sets only the starting state of the retry view; loadVideos(1) below runs either way and
        // shows the view again if it fails.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            noNetView.setVisibility(View.GONE);
        } else {
            noNetView.setVisibility(View.VISIBLE);
        }
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry re-checks the network and restarts from page 1 only when it is up.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    noNetView.setVisibility(View.GONE);
                    noNetText.setVisibility(View.GONE);
                    isFirstPage = true;
                    currentPage = 1;
                    loadVideos(1);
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
                boolean b = NetworkUtils.isNetworkAvailable(getActivity());
                isFirstPage = true;
                currentPage = 1;
                if (b) {
                    noNetText.setVisibility(View.GONE);
                    loadVideos(1);
                } else {
                    noNetText.setVisibility(View.VISIBLE);
                    // Offline, no request is made, so the spinner is stopped here directly.
                    _refreshLayout.finishRefresh();
                }
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout _refreshLayout) {
                boolean b = NetworkUtils.isNetworkAvailable(getActivity());
                // Set before the network check, so an offline attempt still leaves the next
                // success in append mode until a page-1 caller resets it.
                isFirstPage = false;
                if (b) {
                    noNetText.setVisibility(View.GONE);
                    currentPage = currentPage + 1;
                    loadVideos(currentPage);
                } else {
                    noNetText.setVisibility(View.VISIBLE);
                    _refreshLayout.finishLoadMore();
                }
            }
        });
        //加载视频
        loadingView.setLoadingType(1);
        // Initial page-1 load; the loading view stays up until the first success or failure hides
        // it.
        loadVideos(1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_find;
    }

    /**
     * Reloads page 1 when the last successful page came back empty or no page has loaded yet.
     * Because videos is cleared on every success, an empty load-more page also counts as empty
     * here and resets the list.
     */
    public void reloadIfEmpty() {
        if (videos == null || videos.size() == 0) {
            isFirstPage = true;
            currentPage = 1;
            loadVideos(1);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Hiding the tab pauses the shared player; showing it reports a display event.
        this.isVisibleToUser = isVisibleToUser;
        if (!isVisibleToUser) {
            GSYVideoManager.onPause();
        } else {
            EventReporter.getInstance().reportEvent("KEY_HOME_FIND_SHOW");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses playback when the fragment leaves the foreground.
        GSYVideoManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            this.recyclerView = null;
        }
        // Unregisters from the bus and releases every video, pairing the once-only registration in
        // onCreateView.
        EventBus.getDefault().unregister(this);
        GSYVideoManager.releaseAllVideos();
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
     * Fetches one page from the recommend endpoint. On success, the page plus its ad rows either
     * replaces or is appended to the adapter list, depending on isFirstPage.
     */
    private void loadVideos(int page) {
        VideoApi videoApi = new VideoApi();
        videoApi.fetchVideos("videos/recommend", page, new VideoApi.VideoListCallback() {
            @Override
            public void onSuccess(List<VideoModel> videoList) {
                // Cleared first so that videos holds this page alone.
                videos.clear();
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (isFirstPage) {
                    adapter.clear();
                }
                videos.addAll(videoList);
                // insert ad placeholders into the list
                if (FindVideoRenderAdController.isAdAvailable()) {
                    // An empty page gets no ad row.
                    if (videos.size() > 0) {
                        VideoModel adModel = new VideoModel();
                        adModel.setType("ad");
                        videos.add(1, adModel);
                    }
                }
                // This check runs on the list after the first insert. Example: 10 videos become 11
                // with an ad at index 1, then 12 with an ad at index 5. 5 videos become 6 and,
                // since 6 is not above 6, get only the first ad; 6 videos become 7 and get both.
                if (FindVideoRenderAdController.isAdAvailable()) {
                    if (videos.size() > 6) {
                        VideoModel adModel = new VideoModel();
                        adModel.setType("ad");
                        videos.add(5, adModel);
                    }
                }
                adapter.addAll(videos);
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onFailure(String errorMessage) {
                // Rolls back only a failed load-more that still matches currentPage. Example:
                // currentPage went to 4 and page 4 fails, so it returns to 3 and the next
                // load-more asks for page 4 again. A page-1 failure leaves it at 1.
                if (page > 1 && page == currentPage) {
                    currentPage = page - 1;
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // Any failure shows the retry view and hides the loading view, whose retry handler
                // restarts from page 1.
                noNetView.setVisibility(View.VISIBLE);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void followVideo(int position) {
        // The user id comes from the row at tap time; position is captured for the callback below.
        String userId = adapter.getItems().get(position).getUserId();
        AttentionRequester requester = new AttentionRequester();
        requester.requestAttention(userId, 1, new AttentionRequester.AttentionCallback() {
            @Override
            public void onFollowSuccess(int prositon) {
                // The callback's own argument is not used; the tapped position captured above is
                // the row marked followed, and the list is rebound without reloading.
                adapter.getItems().get(position).setFollowed(true);
                adapter.notifyDataSetChanged();
                ToastUtils.showToastWithDuration("关注成功", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFollowFailed(String errorMessage) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareGuideShow(NameHolder event) {
        if (event == null || TextUtils.isEmpty(event.getPkg())) return;
        if (event.getPkg().equals("REFRESH") && isVisibleToUser) {
            // canScrollVertically(-1) is true while the list can still move toward the top, so the
            // jump happens only when not already there. autoRefresh then fires the refresh
            // listener.
            if (recyclerView.canScrollVertically(-1)) {
                recyclerView.scrollToPosition(0);
            }
            refreshLayout.autoRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateAttention(FlagBean flag) {
        if (flag == null || TextUtils.isEmpty(flag.getPkg())) return;
        if (flag.getPkg().equals("UpDetailActivity")) {
            // The flag name carries the row index as text, and isEnabled carries the new follow
            // state. Example: name "3" with enabled false marks row 3 as not followed.
            // Integer.parseInt throws NumberFormatException if the name is not a number, and get
            // throws if the index is outside the adapter list.
            String position = flag.getName();
            boolean isAttention = flag.isEnabled();
            adapter.getItems().get(Integer.parseInt(position)).setFollowed(isAttention);
            adapter.notifyDataSetChanged();
        }
    }
}
