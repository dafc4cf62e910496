/*
 * Shows a profile page with follower, following and like counts, the avatar and name, and a paged,
 * pull-to-refresh list of videos. Two shared fields drive the video list, isRefresh and page.
 * Pull-to-refresh and a successful delete reset them to a first-page load that replaces the list.
 * Load-more advances page and appends, and rolls page back if the request fails. User info reloads
 * on every onResume, and a bottom sheet leads to logout, which removes the third-party
 * authorization, calls the server and clears stored login values.
 */
package com.quick.gamebox.up;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.api.UserApi;
import com.quick.gamebox.api.VideoApi;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.mine.model.GameItem;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.up.adapter.MineUpVideoListAdapter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.video.events.VideoModel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MineUpDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView attentionNumText, fansNumText, praiseNumText, titleName, noLoadMoreText;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MineUpVideoListAdapter adapter;
    private LinearLayout fanView, attentionView, approveView, emptyView;
    private ImageView backImg, moreImg, iconImg;
    private RefreshLayout refreshLayout;
    /**
     * The callbacks in loadVideos read this field when the reply is handled, not when the request
     * is sent. Every caller therefore sets it before calling loadVideos.
     */
    private boolean isRefresh = true;//true 刷新状态 false 加载更多状态
    /**
     * Load-more increments this field before requesting, and a failed load-more decrements it
     * again.
     */
    private int page = 1;   //页码
    /**
     * Reused by both list-screen launches in onClick.
     */
    private Intent intent;

    private String userName;//用户名称
    /**
     * Raw extra value from the last user-info load. It is null until a load succeeds, and
     * showLikeCountDialog shows "0" in that case.
     */
    private String praiseNum;  //点赞数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, true, R.color.commmon_white);

        initViews();
        //加载初始化视频
        loadVideos(1);

        EventReporter.getInstance().reportEvent("MINEUP_DETAIL_SHOW");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_up_detail;
    }

    private void initViews() {
        emptyView = (LinearLayout) findViewById(R.id.empty_view);

        fanView = (LinearLayout) findViewById(R.id.fan_view);
        fanView.setOnClickListener(this);
        attentionView = (LinearLayout) findViewById(R.id.attention_view);
        attentionView.setOnClickListener(this);
        approveView = (LinearLayout) findViewById(R.id.approve_view);
        approveView.setOnClickListener(this);
        moreImg = (ImageView) findViewById(R.id.more_img);
        moreImg.setOnClickListener(this);
        attentionNumText = (TextView) findViewById(R.id.attentionNum_text);
        fansNumText = (TextView) findViewById(R.id.fansNum_text);
        praiseNumText = (TextView) findViewById(R.id.praiseNum_text);
        recyclerView = (RecyclerView) this.findViewById(R.id.list_item_recycler);
        // 创建一个线性布局管理器
        layoutManager = new LinearLayoutManager(this);
        // 设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MineUpVideoListAdapter(recyclerView);
        recyclerView.setAdapter(adapter);
        backImg = (ImageView) findViewById(R.id.back_img);
        backImg.setOnClickListener(this);
        iconImg = findViewById(R.id.icon_img);
        titleName = findViewById(R.id.title_name);
        noLoadMoreText = findViewById(R.id.noLoadMore_tx);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Refreshed from the layout manager on every scroll event before they are compared
            // with the play position.
            int firstVisibleItem, lastVisibleItem;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // A negative play position means no video is playing, so the visibility check is
                // skipped.
                if (GSYVideoManager.instance().getPlayPosition() >= 0) {
                    //当前播放的位置
                    int position = GSYVideoManager.instance().getPlayPosition();
                    //对应的播放列表TAG
                    if (GSYVideoManager.instance().getPlayTag().equals("CommonVideoItemHolder")) {
                        // Example: rows 2 to 5 are on screen and the video is playing at row 7, so
                        // 7 > 5 and playback is released.
                        if (position < firstVisibleItem || position > lastVisibleItem) {
                            // When backFromWindowFull reports that it left a full-screen player,
                            // the release and redraw are skipped for this scroll event.
                            if (!GSYVideoManager.backFromWindowFull(MineUpDetailActivity.this)) {
                                GSYVideoManager.releaseAllVideos();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

            }
        });
        //下拉刷新
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                boolean hasNetwork = NetworkUtils.isNetworkAvailable(MineUpDetailActivity.this);

                // The refresh state is reset only when a request is sent, so an offline pull keeps
                // the current page.
                // Offline, no request is sent and only the layout's b() is called.
                if (hasNetwork) {
                    isRefresh = true;
                    // Resetting page here means a later load-more continues from page 2.
                    page = 1;
                    loadVideos(1);
                } else {
                    refreshLayout.finishRefresh();
                }
            }
        });
        //上拉加载更多
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                boolean hasNetwork = NetworkUtils.isNetworkAvailable(MineUpDetailActivity.this);
                // isRefresh is cleared even when offline. The next refresh or delete sets it back
                // to true before loading.
                isRefresh = false;
                if (hasNetwork) {
                    // Example: after pages 1 and 2 have loaded, page becomes 3 and page 3 is
                    // requested.
                    page++;
                    loadVideos(page);
                } else {
                    // Offline, page is not advanced, so the next attempt asks for the same page.
                    refreshLayout.finishLoadMore();
                }
            }
        });
        // The adapter reports a video id, and deleteVideo runs only after the user confirms the
        // dialog.
        adapter.setItemListener(new MineUpVideoListAdapter.OnReportListener() {
            @Override
            public void onReport(int videoId) {
                DialogUtils.getInstance().showQuitConfirmDialog(MineUpDetailActivity.this, "确认删除这段视频吗?", new DialogUtils.DialogListener() {
                    @Override
                    public void onConfirm() {
                        deleteVideo(videoId);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also follows onCreate, so this runs on first display. It runs again after
        // returning from FanActivity, which updates the counts.
        loadUserInfo();
    }

    /**
     * The page parameter shadows the field. Results are applied by the callbacks according to
     * isRefresh at the time they run.
     */
    private void loadVideos(int page) {
        VideoApi videoApi = new VideoApi();
        // Requests the given page number from the fixed videos/user/0 path.
        videoApi.fetchVideos("videos/user/0", page, new VideoApi.VideoListCallback() {
            @Override
            public void onSuccess(List<VideoModel> videos) {
                if (videos != null && videos.size() > 0) {
                    // Any non-empty page hides both the empty view and the no-more footer.
                    noLoadMoreText.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    // A refresh replaces the list with the new page. An empty refresh clears the
                    // old rows and makes the empty view visible.
                    if (isRefresh) {
                        adapter.clearItems();
                    }
                    adapter.addItems(videos);
                } else {
                    if (isRefresh) {
                        //没有获取到视频数据
                        adapter.clearItems();
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        // An empty load-more page shows the no-more footer and keeps the rows
                        // already shown.
                        noLoadMoreText.setVisibility(View.VISIBLE);
                    }
                }

                // Both calls are made because one callback serves the initial load, refresh and
                // load-more alike.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();

            }

            @Override
            public void onFailure(String e) {
                // Only a failed load-more undoes its increment. The field is reached through the
                // outer instance because the parameter shadows it. Example: page 3 fails, page
                // drops back to 2, and the next pull asks for 3 again.
                if (!isRefresh) {
                    MineUpDetailActivity.this.page--;
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_img://关闭
                finish();
                break;
            case R.id.more_img:
                showMoreDialog();
                break;
            case R.id.fan_view://粉丝
                // FanActivity reads the type extra, and "fan" opens its fans list.
                intent = new Intent(this, FanActivity.class);
                intent.putExtra("type", "fan");
                startActivity(intent);
                break;
            case R.id.attention_view:
                intent = new Intent(this, FanActivity.class);
                intent.putExtra("type", "attention");
                startActivity(intent);
                break;
            case R.id.approve_view:
                showLikeCountDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 显示更多对话框
     */
    public void showMoreDialog() {
        // show() comes first. The window is then given a transparent background, no padding, full
        // width and bottom gravity, so the custom layout appears as a bottom sheet.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.getDecorView().setPadding(0, 0, 0, 0);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.report_mine_detail_dialog, null);
        dialog.getWindow().setContentView(dialogView);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.Animation_Bottom);
        dialogView.findViewById(R.id.view_offset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The report_tv entry starts logout: the sheet closes, then a confirmation dialog appears
        // before anything is removed.
        dialogView.findViewById(R.id.report_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DialogUtils.getInstance().showQuitConfirmDialog(MineUpDetailActivity.this, "确认退出登录吗?", new DialogUtils.DialogListener() {
                    @Override
                    public void onConfirm() {
                        EventReporter.getInstance().reportEvent("QUIT_DIALOG_SURE_CLICK");
                        //退出登录
                        String platform = MMKV.defaultMMKV().decodeString("KEY_LOGINPLATFORM_CODE");
                        // Without a stored platform code the confirmation stops here, and neither
                        // the authorization nor the server session is touched.
                        if (TextUtils.isEmpty(platform)) {
                            return;
                        }
                        SHARE_MEDIA platformm = null;
                        // Only "qq" and "wxsession" map to a platform; any other stored code
                        // leaves platformm null for deleteOauth.
                        if (platform.equals("qq")) {//qq
                            platformm = SHARE_MEDIA.QQ;
                        } else if (platform.equals("wxsession")) {//微信
                            platformm = SHARE_MEDIA.WEIXIN;
                        }
                        UMShareAPI.get(MineUpDetailActivity.this).deleteOauth(MineUpDetailActivity.this, platformm, new UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA platform) {
                                Logger.logDebug("Loginout", "onStart");
                            }

                            @Override
                            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                                Logger.logDebug("Loginout", "onComplete");
                                // Server logout and local cleanup run only after the authorization
                                // removal completes. onError and onCancel only log, so the stored
                                // login values remain.
                                logout();
                            }

                            @Override
                            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                                Logger.logDebug("Loginout", "onError" + t.getMessage());
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA platform, int action) {
                                Logger.logDebug("Loginout", "onCancel");
                            }
                        });
                    }
                });
            }
        });

        dialogView.findViewById(R.id.cancle_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //退出登录
    private void logout() {
        //登出
        RequestManager requestManager = new RequestManager(MyApplication.initMainProcess());
        // Sent with argument 1 and no parameters. The reply must carry message code "200" before
        // local login values are cleared.
        requestManager.request("users/logout", 1, new HashMap<String, String>(), new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object result) {
                Logger.logError("Loginout", (String) result);
                try {
                    JSONObject resultJson = new JSONObject((String) result);
                    JSONObject messageJson = resultJson.optJSONObject("message");
                    String messageCode = messageJson.optString("code");
                    if (messageCode.equals("200")) {
                        //更新登录态
                        MMKV.defaultMMKV().putString("KEY_UID_CODE", "");
                        MMKV.defaultMMKV().putString("KEY_NAME_CODE", "");
                        MMKV.defaultMMKV().putString("KEY_GENDER_CODE", "");
                        MMKV.defaultMMKV().putString("KEY_ICONURL_CODE", "");
                        MMKV.defaultMMKV().putString("KEY_LOGINPLATFORM_CODE", "");
                        MMKV.defaultMMKV().putBoolean("KEY_ISLOGINSUCEESS_CODE", false);
                        MMKV.defaultMMKV().putString("accessToken", "");

                        // Posts the plain string "loginout" on the default EventBus for any
                        // subscribers, then closes this screen.
                        EventBus.getDefault().post("loginout");
                        MineUpDetailActivity.this.finish();
                    } else {
                        ToastUtils.showToastWithDuration("请求出错请重试", Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errorString) {
                Logger.logError(className, errorString);
            }
        });
    }

    //获赞数对话框
    public void showLikeCountDialog() {
        // Built like the sheet in showMoreDialog but without bottom gravity, so the window keeps
        // its default placement.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.getDecorView().setPadding(0, 0, 0, 0);
        View view = LayoutInflater.from(this).inflate(R.layout.approve_dialog, null);
        dialog.getWindow().setContentView(view);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.Animation_Bottom);
        TextView praiseNum = (TextView) view.findViewById(R.id.praise_text);
        // Uses the praise value from the last user-info load. Before any load succeeds it shows
        // "0", and the name set below may still be null.
        praiseNum.setText(this.praiseNum == null ? "0" : this.praiseNum);
        view.findViewById(R.id.close_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.name_tx)).setText(userName);
    }

    private void loadUserInfo() {
        //加载用户信息
        UserApi userApi = new UserApi();
        // Reads the same GameItem slots that FanActivity fills: version as fan count, extra as
        // praise count, size as following count, iconUrl as name and gameName as avatar URL.
        userApi.fetchUserInfo("users/info/0", new UserApi.UserInfoCallback() {
            @Override
            public void onSuccess(GameItem gameItem) {
                if (gameItem != null) {
                    // Each count shows "0" when its value is empty or missing.
                    if (TextUtils.isEmpty(gameItem.getVersion())) {
                        fansNumText.setText("0");
                    } else {
                        fansNumText.setText(gameItem.getVersion());
                    }
                    if (TextUtils.isEmpty(gameItem.getExtra())) {
                        praiseNumText.setText("0");
                    } else {
                        praiseNumText.setText(gameItem.getExtra());
                    }
                    if (TextUtils.isEmpty(gameItem.getSize())) {
                        attentionNumText.setText("0");
                    } else {
                        attentionNumText.setText(gameItem.getSize());
                    }
                    userName = gameItem.getIconUrl();
                    titleName.setText(userName);
                    // The avatar is loaded only when a URL is present; otherwise the icon view
                    // keeps its current image.
                    if (!TextUtils.isEmpty(gameItem.getGameName())) {
                        Glide.with(MineUpDetailActivity.this).load(gameItem.getGameName()).dontAnimate().apply(RequestOptions.bitmapTransform(new RoundedCorners(40))).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable).error(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable).transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(40))).into(iconImg);
                    }
                    // Kept raw for the like dialog, so an empty value stays empty there instead of
                    // becoming "0".
                    praiseNum = gameItem.getExtra();
                }
            }

            // Failures are ignored, and the views keep their last values.
            @Override
            public void onFailure(String error) {
            }
        });
    }

    private void deleteVideo(int videoId) {
        RequestManager requestManager = new RequestManager(MyApplication.initMainProcess());
        // The id is appended to the path; for example, id 57 gives videos/57.
        String url = "videos/" + videoId;
        requestManager.request(url, 4, new HashMap<String, String>(), new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object result) {
                try {
                    JSONObject resultJson = new JSONObject((String) result);
                    JSONObject messageJson = resultJson.optJSONObject("message");
                    String messageCode = messageJson.optString("code");
                    if (messageCode.equals("200")) {
                        // 重新从第一页加载，替换当前列表
                        isRefresh = true;
                        page = 1;
                        // isRefresh and page are set before the reload so its callback replaces
                        // the list.
                        loadVideos(1);
                    } else {
                        // On any code other than "200" only a toast is shown, and the list is left
                        // as it was.
                        ToastUtils.showToastWithDuration("请求出错请重试", Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errorString) {
                Logger.logError(className, errorString);
            }
        });
    }

}
