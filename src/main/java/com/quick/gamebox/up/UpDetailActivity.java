/*
 * Shows one uploader's profile header and a paged list of their videos, and lets the viewer follow
 * or unfollow them. onCreate reads the uploader id, then loadVideos and loadUserInfo fill the list
 * and the header through separate requests. The fields page and isRefreshing are shared by the
 * pull-to-refresh, load-more and follow paths; while isRefreshing is true, a successful loadVideos
 * result replaces the list instead of appending to it. A successful follow or unfollow reloads the
 * header and the first page, then posts a FlagBean on the default EventBus carrying the position
 * this screen was opened with.
 */
package com.quick.gamebox.up;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.quick.gamebox.api.AttentionRequester;
import com.quick.gamebox.api.UserApi;
import com.quick.gamebox.api.VideoApi;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder2.FlagBean;
import com.quick.gamebox.mine.LoginThirdActivity;
import com.quick.gamebox.mine.model.GameItem;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.up.adapter.UpVideoListAdapter;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.video.adapter.VideoListAdapter;
import com.quick.gamebox.video.events.VideoModel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class UpDetailActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private UpVideoListAdapter adapter;
    private RefreshLayout refreshLayout;
    private ImageView backImg;
    private TextView titleText,attentionNumText,fansNumText,praiseNumText;
    private ImageView avatarImg;
    private LinearLayout attentionView,alreadyView;
    /**
     * Starts true, so the first load in onCreate replaces the still-empty list.
     */
    private boolean isRefreshing = true;
    /**
     * Highest page requested so far; load-more advances it before the request, and loadVideos
     * rolls it back on failure.
     */
    private int page = 1;
    private String userId;
    /**
     * Set only from getSelected of the last loadUserInfo result; it picks the action sent by the
     * list's attention button.
     */
    private boolean isFollowing;
    /**
     * Kept as the raw intent string and sent back out as the FlagBean name after a follow change.
     */
    private String itemPosition;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_up_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBar(this, true, R.color.commmon_white);
        userId = getIntent().getStringExtra("userId");
        // Callers must pass the position as a String under the exact key "itempostion".
        itemPosition = getIntent().getStringExtra("itempostion");
        initViews();
        loadVideos(1);
        loadUserInfo();

        EventReporter.getInstance().reportEvent("UP_DETAIL_SHOW");
    }

    private void initViews(){
        backImg = findViewById(R.id.back_img);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        attentionView = findViewById(R.id.attention_view);
        alreadyView = findViewById(R.id.already_view);
        attentionView.setOnClickListener((View.OnClickListener) this);
        alreadyView.setOnClickListener((View.OnClickListener) this);

        titleText = findViewById(R.id.title_name);
        avatarImg = findViewById(R.id.icon_Img);
        attentionNumText = findViewById(R.id.attentionNum_text);
        fansNumText = findViewById(R.id.fansNum_text);
        praiseNumText = findViewById(R.id.praiseNum_text);
        recyclerView = findViewById(R.id.list_item_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new UpVideoListAdapter(recyclerView);
        recyclerView.setAdapter(adapter);
        // Releases the playing video once its row scrolls out of view, so playback does not
        // continue for a row the user can no longer see.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            int lastVisible;
            int firstVisible;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                firstVisible = layoutManager.findFirstVisibleItemPosition();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // Only a position of 0 or more means something is playing, and the tag check
                // limits the release to players tagged "CommonVideoItemHolder".
                if ((GSYVideoManager.instance().getPlayPosition() >= 0)) {
                    //当前播放的位置
                    int position = GSYVideoManager.instance().getPlayPosition();
                    //对应的播放列表TAG
                    if (GSYVideoManager.instance().getPlayTag().equals("CommonVideoItemHolder")) {
                        // Example: with rows 3 to 6 visible and row 1 playing, 1 < 3, so the video
                        // is released; if backFromWindowFull returns true, the release and the
                        // redraw are skipped.
                        if (position < firstVisible || position > lastVisible) {
                            //如果拖动导致当前位置移出了当前界面，则释放视频
                            if (!GSYVideoManager.backFromWindowFull(UpDetailActivity.this)) {
                                GSYVideoManager.releaseAllVideos();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                }
            }
        });

        adapter.setItemListener(new VideoListAdapter.AttentionListener() {
            @Override
            public void onAttentionClick(int itempostion) {
                EventReporter.getInstance().reportEvent("UP_DETAIL_ATTENTION_DIALOG_CLICK");
                // The login flag is read from the default MMKV store on every tap; without it, the
                // tap only opens LoginThirdActivity with a source tag and sends no follow request.
                boolean isloginsuccess = MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false);
                if (isloginsuccess == false) {
                    Intent i = new Intent(UpDetailActivity.this,
                            LoginThirdActivity.class);
                    i.putExtra("LOGIN_JUMP_FROM","updetaillike");
                    startActivity(i);
                    return;
                } else {
                    // Action 1 is sent when not following and 4 when following, the same codes the
                    // two header buttons use.
                    if (isFollowing == true){
                        //已经关注
                        followUser(userId,4);
                    } else {
                        //未关注
                        followUser(userId,1);
                    }
                }
            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                final boolean achieved_label = NetworkUtils.isNetworkAvailable(UpDetailActivity.this);

                // The page is reset only when the network check passes, so an offline pull leaves
                // the loaded pages and the page counter as they were.
                if (achieved_label){
                    isRefreshing = true;
                    page = 1;
                    loadVideos(1);
                } else {
                    refreshlayout.finishRefresh();
                }
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                final boolean achieved_label =
                        NetworkUtils.isNetworkAvailable(UpDetailActivity.this);

                // Cleared before the network check, so even an offline attempt leaves later
                // successful loads appending until a refresh or follow sets it back.
                isRefreshing = false;
                if (achieved_label){
                    // Example: with pages 1 and 2 shown, page becomes 3 and loadVideos(3) appends
                    // its videos.
                    page += 1;
                    loadVideos(page);
                } else {
                    refreshLayout.finishLoadMore();
                }
            }
        });
    }

    private void loadVideos(int page) {
        VideoApi api = new VideoApi();

        // The page parameter shadows the field. Both callbacks end both the refresh and the
        // load-more animations, whichever one started the request.
        api.fetchVideos("videos/user/" + userId,page, new VideoApi.VideoListCallback() {
            @Override
            public void onSuccess(List<VideoModel> videos) {
                // followUser sets isRefreshing before loadVideos(1), so its reload clears the list.
                if (isRefreshing) {
                    adapter.clearItems();
                }
                adapter.addItems(videos);
                //刷新加载
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onFailure(String error) {
                // Rolls the field back only when it still equals the failed page. A failed load of
                // page 3 returns it to 2, so the next load-more asks for 3 again; a refresh that
                // reset the field to 1 in the meantime is left alone, and page 1 is never rolled
                // back.
                if (page > 1 && UpDetailActivity.this.page == page) {
                    UpDetailActivity.this.page = page - 1;
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });
    }

    /**
     * Fills the header from a GameItem whose getters are reused for profile data, as the inline
     * labels show; an empty count is shown as "0".
     */
    private void loadUserInfo(){
        new UserApi().fetchUserInfo("users/info/" + userId,
                new UserApi.UserInfoCallback() {
            @Override
            public void onSuccess(GameItem gameItem) {
                if (gameItem != null){
                    //粉丝数
                    if (TextUtils.isEmpty(gameItem.getVersion())){
                        fansNumText.setText("0");
                    } else {
                        fansNumText.setText(gameItem.getVersion());
                    }
                    //点赞数
                    if (TextUtils.isEmpty(gameItem.getExtra())){
                        praiseNumText.setText("0");
                    } else {
                        praiseNumText.setText(gameItem.getExtra());
                    }
                    //关注数
                    if (TextUtils.isEmpty(gameItem.getSize())){
                        attentionNumText.setText("0");
                    } else {
                        attentionNumText.setText(gameItem.getSize());
                    }

                    //头像
                    if (!TextUtils.isEmpty(gameItem.getGameName())) {
                        // Reached only when an avatar URL is present; otherwise avatarImg keeps
                        // what it already showed.
                        Glide.with(UpDetailActivity.this)
                                .load(gameItem.getGameName()).dontAnimate()
                                .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new RoundedCorners(10)))
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                                .placeholder(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable)
                                .error(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable)
                                .transform(new Transformation[]{new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(24))})
                                .into(avatarImg);
                    }

                    //昵称
                    titleText.setText(gameItem.getIconUrl());

                    // Updates isFollowing and shows exactly one of the two follow buttons to match
                    // it.
                    isFollowing = gameItem.getSelected();
                    if (isFollowing == true){
                        attentionView.setVisibility(View.GONE);
                        alreadyView.setVisibility(View.VISIBLE);
                    } else {
                        attentionView.setVisibility(View.VISIBLE);
                        alreadyView.setVisibility(View.GONE);
                    }
                }
            }

            // On failure the header and isFollowing stay as they were.
            @Override
            public void onFailure(String error) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Following from the header needs the MMKV login flag, while unfollowing from already_view
        // sends action 4 without that check.
        switch (v.getId()){
            case R.id.attention_view:
                final boolean isloginsuccess = MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false);
                EventReporter.getInstance().reportEvent("UP_DETAIL_ATTENTION_CLICK");
                if (isloginsuccess == true){
                    followUser(userId,1);
                } else {
                    Intent i = new Intent(UpDetailActivity.this, LoginThirdActivity.class);
                    i.putExtra("LOGIN_JUMP_FROM", "upattention");
                    startActivity(i);
                }
                break;
            case R.id.already_view:
                followUser(userId,4);
                break;
        }
    }

    /**
     * On success the buttons flip right away based on the action; then loadUserInfo refreshes the
     * counts and isFollowing, and the list reloads from page 1. On failure nothing changes.
     */
    private void followUser(String userId, int action) {
        AttentionRequester requester = new AttentionRequester();
        requester.requestAttention(userId, action,
                new AttentionRequester.AttentionCallback() {
                    @Override
                    public void onFollowSuccess(int result) {
                        if (action == 1){
                            attentionView.setVisibility(View.GONE);
                            alreadyView.setVisibility(View.VISIBLE);
                            ToastUtils.showToastWithDuration((CharSequence) "关注成功", Toast.LENGTH_SHORT);
                        } else {
                            attentionView.setVisibility(View.VISIBLE);
                            alreadyView.setVisibility(View.GONE);
                        }
                        loadUserInfo();
                        isRefreshing = true;
                        // Resetting page keeps a later load-more from continuing past the old
                        // count; if page was 4, the next load-more after this reload requests page
                        // 2.
                        page = 1;
                        loadVideos(1);

                        // The event carries the item position this screen was opened with and the
                        // new follow state, enabled for action 1 and disabled otherwise, for any
                        // EventBus subscriber.
                        FlagBean flagBean = new FlagBean();
                        flagBean.setPkg("UpDetailActivity");
                        flagBean.setName(itemPosition);
                        if (action == 1){
                            flagBean.setEnabled(true);
                        } else {
                            flagBean.setEnabled(false);
                        }
                        EventBus.getDefault().post(flagBean);
                    }

                    @Override
                    public void onFollowFailed(String error) {

                    }
                });

    }
}
