/*
 * Builds the "mine" tab. onCreateView finds the views and sets this fragment as their click
 * listener, then starts two background loads that decide whether the recent-games strip is shown,
 * and may offer a live-wallpaper guide banner. The recent list merges installed games from
 * GameDataDaoManager with games returned by CmGameSdk.queryGames, sorts them by newest start time
 * and shows the first ten through a PlayRecentlyAdapter on the main thread. MMKV flags drive most
 * visibility choices. onResume refreshes the login card and counters, and EventBus EmptyMarker and
 * IntHolder events re-run the recent-list load through onFinish.
 */
package com.quick.gamebox.tabfragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ak.AkWallpaper;
import com.jalmezo.mbox.helper.log.MBoxHelper;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.UserApi;
import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.cms.CmsDataBean;
import com.quick.gamebox.cms.VersionUpdateConfig;
import com.quick.gamebox.common.CommonWebActivity;
import com.quick.gamebox.game.GameManager;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.holder2.EmptyMarker;
import com.quick.gamebox.game.holder2.IntHolder;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.model.GameData;
import com.quick.gamebox.mine.AboutActivity;
import com.quick.gamebox.mine.LoginThirdActivity;
import com.quick.gamebox.mine.MineHelpActivity;
import com.quick.gamebox.mine.MineSocialActivity;
import com.quick.gamebox.mine.adpter.PlayRecentlyAdapter;
import com.quick.gamebox.mine.model.GameItem;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.up.MineUpDetailActivity;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.vip.VipStatueChanageEvent;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private RecyclerView playRecycler;
    private LinearLayout helpView;
    private LinearLayout shareView;
    private LinearLayout feedView;
    private LinearLayout socialView;
    private LinearLayout aboutView;

    private LinearLayout ceshiTab;

    private LinearLayout vipView;
    private TextView mineIdText;
    private List<Object> items = new ArrayList<>();

    private LinearLayout recentView;

    private CardView vipCard;
    private CardView commonCard;

    private LinearLayout getVipText;

    private ImageView iconImg;

    private TextView userNameText;
    private RelativeLayout wallpaperView;
    private LinearLayout closeImageView;

    private TextView attentionNumText;
    private TextView fansNumText;
    private TextView praiseNumText;

    private LinearLayout updateView;

    private String logTag = MineFragment.class.getSimpleName();
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every findViewById below reads from this root view, so the view returned by the base
        // class must be non-null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // EventBus throws if the same subscriber registers twice. onCreateView can run again for
        // one fragment instance while unregistering happens only in onDestroy, so the guard is
        // needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


        playRecycler = rootView.findViewById(R.id.play_recycler);
        recentView = rootView.findViewById(R.id.recent_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        playRecycler.setLayoutManager(layoutManager);

        updateView = rootView.findViewById(R.id.update_view);
        updateView.setOnClickListener(this);
        commonCard = rootView.findViewById(R.id.mine_commne_card);
        vipCard = rootView.findViewById(R.id.mine_vip_card);
        vipCard.setOnClickListener(this);
        getVipText = rootView.findViewById(R.id.get_vip_text);
        getVipText.setOnClickListener(this);

        helpView = rootView.findViewById(R.id.mine_help_view);
        helpView.setOnClickListener(this);
        shareView = rootView.findViewById(R.id.mine_share_view);
        shareView.setOnClickListener(this);
        feedView = rootView.findViewById(R.id.mine_feed_view);
        feedView.setOnClickListener(this);
        socialView = rootView.findViewById(R.id.mine_social_view);
        socialView.setOnClickListener(this);
        aboutView = rootView.findViewById(R.id.mine_about_view);
        aboutView.setOnClickListener(this);
        mineIdText = rootView.findViewById(R.id.mine_id);

        ceshiTab = rootView.findViewById(R.id.ceshi_tab);
        ceshiTab.setOnClickListener(this);

        vipView = rootView.findViewById(R.id.mine_vip_view);
        vipView.setOnClickListener(this);

        attentionNumText = rootView.findViewById(R.id.attentionNum_text);
        fansNumText = rootView.findViewById(R.id.fansNum_text);
        praiseNumText = rootView.findViewById(R.id.praiseNum_text);


        // The flag is read only once, when the view is built. A later change to it does not show
        // or hide these two rows until the view is created again.
        if (MMKV.defaultMMKV().getBoolean("key_game_is_open", false)) {
            vipView.setVisibility(View.VISIBLE);
            shareView.setVisibility(View.VISIBLE);
        } else {
            vipView.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);
        }

        iconImg = rootView.findViewById(R.id.icon_img);
        userNameText = rootView.findViewById(R.id.user_name_tv);

        // Both this task and the one started by onFinish end by setting recentView visibility on
        // the main thread. Whichever posts later decides what is shown.
        ThreadUtils.getInstance().runOnBackground(() -> loadGameList());


        onFinish();

        wallpaperView = rootView.findViewById(R.id.wallPager_view);
        wallpaperView.setOnClickListener(this);

        // This id comes from a different R class, and onClick matches the same constant to handle
        // the close button.
        closeImageView = rootView.findViewById(com.zensavan.R.id.closeImg);
        closeImageView.setOnClickListener(this);

        //动态壁纸引导
        initWallpaperGuide();


        return rootView;
    }

    private void loadGameList() {
        // Only the size of this list is used, to decide whether the recent section is visible.
        List<String> recent = GameManager.getInstance(MyApplication.initMainProcess()).getRecentGamePkgs();
        // The result is posted back to the main thread because views may only be changed there.
        ThreadUtils.getInstance().runOnMainThread(() -> updateRecentVisibility(recent));
    }

    private void updateRecentVisibility(List<String> recent) {
        // For example, an empty list of 0 packages hides the section with GONE rather than
        // INVISIBLE, so it takes no space.
        if (recent.size() > 0) {
            recentView.setVisibility(View.VISIBLE);
        }else{
            recentView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-entry point for reloading the recent list, used both at creation and by the EventBus
     * handlers.
     */
    private void onFinish() {
        ThreadUtils.getInstance().runOnBackground(() -> loadRecentPlayList());
    }

    private void loadRecentPlayList() {
        Long startTime = System.currentTimeMillis();
        // When both flags are off, the strip is hidden by posting an empty list, and the database
        // and SDK queries are skipped.
        if (!MMKV.defaultMMKV().getBoolean("open_tab_game", false) && !MMKV.defaultMMKV().getBoolean("key_game_is_open", false))
        {
            displayRecentGames(new ArrayList<>());
            return;
        }

        // mergeAndSortGames appends to this list and sorts it in place, so it has to be a mutable
        // list.
        List<GameData> finalInfos = GameDataDaoManager.getInstance().getInstalledGameData();
        Logger.logDebug(logTag, "getRecentPlayList finish with time == " + (System.currentTimeMillis() - startTime));
        Long queryTime = System.currentTimeMillis();
        // queryTime is captured here so that the callback can log how long the SDK query took. The
        // callback's thread depends on the SDK, which is why the result goes through
        // displayRecentGames.
        com.cmcm.cmgame.CmGameSdk.queryGames(cmGames -> mergeAndSortGames(queryTime, finalInfos, cmGames));
    }

    private void mergeAndSortGames(Long startTime, List<GameData> finalInfos, List cmGames) {
        Logger.logDebug(logTag, "getBQsmallGame finish with time == " + (System.currentTimeMillis() - startTime));
        Logger.logDebug(logTag, "getBQsmallGame finish with list == " + cmGames.size());
        // The raw SDK list is converted to GameData so that both sources can be sorted together.
        List<GameData> bqGames = GameManager.getInstance(MyApplication.initMainProcess()).convertCmGames(cmGames);
        finalInfos.addAll(bqGames);
        // The list is sorted newest first. For example, start times 100, 300 and 200 end up as
        // 300, 200, 100.
        Collections.sort(finalInfos, (o1, o2) -> compareByStartTime(o1, o2));
        displayRecentGames(finalInfos);
    }

    /**
     * Returns -1 when o1 started later, which puts it first. Equal times return 0, and because
     * Collections.sort is stable, ties keep their merged order with installed games before SDK
     * games.
     */
    private static int compareByStartTime(GameData o1, GameData o2) {
        if (o1.getAppStartTime() > o2.getAppStartTime()) {
            return -1;
        } else if (o1.getAppStartTime() < o2.getAppStartTime()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Can be called from a background thread or from the SDK callback. The view work is always
     * posted to the main thread.
     */
    private void displayRecentGames(List<GameData> infos) {
        ThreadUtils.getInstance().runOnMainThread(() -> showRecentGames(infos));
    }

    private void showRecentGames(List<GameData> gameDatas) {
        if (gameDatas.size() > 0) {
            recentView.setVisibility(View.VISIBLE);
            List<GameData> tempList = new ArrayList<>();
            // Only the ten most recent games are shown. For example, 14 games become items 0 to 9.
            // The sublist is copied into a new list so that the adapter does not hold a view
            // backed by the full list.
            if (gameDatas.size() > 10){
                tempList.addAll(gameDatas.subList(0,10));
                PlayRecentlyAdapter adapter = new PlayRecentlyAdapter(tempList, getActivity());
                playRecycler.setAdapter(adapter);
            }else{
                PlayRecentlyAdapter adapter = new PlayRecentlyAdapter(gameDatas, getActivity());
                playRecycler.setAdapter(adapter);
            }


        }else{
            recentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The show event is reported each time the tab becomes visible. The guide-dialog request
        // is posted only when the game flag is on, the guide was never closed and no live
        // wallpaper is set yet, the same three checks as initWallpaperGuide.
        if (isVisibleToUser){

            EventReporter.getInstance().reportWithJson("KEY_HOME_MINE_SHOW", JsonFields.putField(null, "type", "vip"));
            if (!MMKV.defaultMMKV().getBoolean("key_game_is_open", false)) {
                return;
            }

            if (MMKV.defaultMMKV().getBoolean("KEY_WALLPAPERGUIDE_MINE", false)) {
                return;
            }

            if (AkWallpaper.isWallpaperSet()) {
                return;
            }

            // The request is sent as a NameHolder whose package field is "SHOWAKDIALOG" rather
            // than through a direct call.
            NameHolder wallPaperEvent = new NameHolder();
            wallPaperEvent.setPkg("SHOWAKDIALOG");
            EventBus.getDefault().post(wallPaperEvent);
            EventReporter.getInstance().reportEvent("key_akguidedialog_banner_show");


        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // This check runs on every resume, so coming back from the login screen switches the
        // logged-in card and the plain card without rebuilding the view.
        if (MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE",false)){
            vipCard.setVisibility(View.VISIBLE);
            commonCard.setVisibility(View.GONE);

            String iconUrl = MMKV.defaultMMKV().decodeString("KEY_ICONURL_CODE");
            // With no stored icon URL, no load is started and iconImg keeps whatever it showed
            // before.
            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(getActivity())
                        .load(iconUrl)
                        .dontAnimate()
                        .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new RoundedCorners(10)))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable)
                        .error(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable)
                        .transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(24)))
                        .into(iconImg);
            }

            userNameText.setText(MMKV.defaultMMKV().decodeString("KEY_NAME_CODE"));


            // The follower, praise and attention counters are fetched again on every resume while
            // logged in.
            loadUserInfo();

        }else{
            vipCard.setVisibility(View.GONE);
            commonCard.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // Each case matches a view that was given this listener in onCreateView.
        switch (v.getId()) {
            case R.id.mine_vip_card:
                startActivity(new Intent(getActivity(), MineUpDetailActivity.class));
                break;
            case R.id.get_vip_text:
                EventReporter.getInstance().reportEvent("MINE_LOGIN_CLICK");
                Intent intentLg = new Intent(getActivity(), LoginThirdActivity.class);
                intentLg.putExtra("LOGIN_JUMP_FROM", "mine");
                startActivity(intentLg);
                break;
            case R.id.ceshi_tab:
                startActivity(new Intent(getActivity(), GameTestActivity.class));
                break;
            case R.id.mine_vip_view:
                startActivity(new Intent(getActivity(), MemberActivity.class));
                break;
            case R.id.mine_help_view:
                startActivity(new Intent(getActivity(), MineHelpActivity.class));
                break;
            case R.id.mine_share_view:

                DialogUtils.getInstance().showShareDialog(getActivity());
                break;
            case R.id.mine_feed_view:
                CommonWebActivity.start(getActivity(), "https://www.wjx.cn/jq/70050876.aspx", getString(R.string.user_feedback));
                break;
            case R.id.mine_social_view:
                startActivity(new Intent(getActivity(), MineSocialActivity.class));
                break;
            case R.id.mine_about_view:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.update_view:
                CmsDataBean cmsDataBean = VersionUpdateConfig.getInstance().getVersionConfig();
                String localVersionName = AppUtils.getAppVersion(getActivity());
                // The remote version comes from cmsDataBean.title. A missing config, an empty
                // local or remote version, or equal strings all count as already up to date and
                // show the toast.
                if (cmsDataBean == null || TextUtils.isEmpty(localVersionName) || TextUtils.isEmpty(cmsDataBean.title) ||
                        localVersionName.equals(cmsDataBean.title)){
                    //当前已是最新版本
                    ToastUtils.showToastWithDuration("当前已是最新版本",Toast.LENGTH_SHORT);
                    return;
                }
                // A result of zero or less means the remote version is not newer. For example,
                // remote "1.2.0" against local "1.3.0" shows the toast instead of the update
                // dialog.
                if (AppUtils.compareVersion(cmsDataBean.title, localVersionName) <= 0){
                    //当前已是最新版本
                    ToastUtils.showToastWithDuration("当前已是最新版本",Toast.LENGTH_SHORT);
                    return;
                }

                DialogUtils.getInstance().showUpdateDialog(getActivity());
                break;
            case R.id.wallPager_view:
                EventReporter.getInstance().reportEvent("key_akguidedialogb_banner_click");
                // Write-storage permission is required before the wallpaper flow starts. The
                // request code 333 is the one checked in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            333);
                } else {
                    startWallpaper();
                }
                break;
            case com.zensavan.R.id.closeImg:
                // Closing the banner stores KEY_WALLPAPERGUIDE_MINE, which both initWallpaperGuide
                // and setUserVisibleHint check, so the guide stays hidden afterwards. Removing the
                // listener stops onChanged from showing the banner again.
                closeImageView.setVisibility(View.GONE);
                wallpaperView.setVisibility(View.GONE);
                MMKV.defaultMMKV().putBoolean("KEY_WALLPAPERGUIDE_MINE",true);
                AkWallpaper.removeListener(wallpaperListener);
                EventBus.getDefault().post("updatered");

                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested, so only the first result is checked. An empty result
        // array, as when the request is interrupted, starts nothing.
        if (requestCode == 333
                && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startWallpaper();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the guarded register in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventThread(VipStatueChanageEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(EmptyMarker event) {
        // When the game flag is on, the recent list is reloaded and the login entry is shown. When
        // it is off, only the entry is hidden and the list is left as it was.
        if (event != null) {
            Logger.logDebug(logTag, "onUpdateEvent update main tab");
            if (MMKV.defaultMMKV().getBoolean("key_game_is_open", false)) {
                onFinish();
                getVipText.setVisibility(View.VISIBLE);
            } else {
                getVipText.setVisibility(View.GONE);
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(IntHolder event) {
        // An IntHolder event only triggers a reload of the recent list.
        if (event != null) {
            Logger.logDebug(logTag, "GamePlayRecentEvent update recent list");
            onFinish();
        }
    }

    private void initWallpaperGuide() {
        // The banner is shown only if the game flag is on, the user has not closed the guide, and
        // no live wallpaper is set yet. Each failed check returns before the listener is added.
        boolean isOpen = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
        if (!isOpen){
            MBoxHelper.log("canStartWallpaper","Lc 配置==="+isOpen);
            return;
        }

        if (MMKV.defaultMMKV().getBoolean("KEY_WALLPAPERGUIDE_MINE", false)) {
            return;
        }

        if (AkWallpaper.isWallpaperSet()) {//已经是动态壁纸了
            MBoxHelper.log("canStartWallpaper","isWallPaperEnabled==="+AkWallpaper.isWallpaperSet());
            return;
        }

        // The listener is added only on this path. It is removed in onDestroyView or when the
        // close button is tapped.
        AkWallpaper.addListener(wallpaperListener);

        wallpaperView.setVisibility(View.VISIBLE);
    }

    private AkWallpaper.Listener wallpaperListener = new AkWallpaper.Listener() {
        @Override
        public void onChanged(boolean value) {
            // true hides the banner and posts "updatered". false brings the banner back, so the
            // guide reappears if the wallpaper is unset again.
            if (value){
                wallpaperView.setVisibility(View.GONE);

                EventBus.getDefault().post("updatered");


            }else{
                wallpaperView.setVisibility(View.VISIBLE);
            }


        }
    };


    private void startWallpaper() {
        // The bundled bitmap is decoded on every tap and handed to AkWallpaper. A false return
        // only shows a toast.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.wallpaper4);

        boolean isSuccess = AkWallpaper.startWallpaperActivity(getActivity(), 200, bitmap);

        if (!isSuccess) {
            Toast.makeText(getActivity(), "startWallpaperActivity failed", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the listener here keeps onChanged from touching wallpaperView after the view
        // hierarchy is gone.
        AkWallpaper.removeListener(wallpaperListener);

    }


    private void loadUserInfo() {
        // A null item leaves all three counters unchanged. The follower, praise and attention
        // counts are read from GameItem's version, extra and size fields.
        new UserApi().fetchUserInfo("users/info/0", new UserApi.UserInfoCallback() {

            @Override
            public void onSuccess(GameItem gameItem) {
                if (gameItem != null) { // 确保gameItem非null
                    // 设置粉丝数，如果gameItem.getVersion()为空，则显示0
                    if (TextUtils.isEmpty(gameItem.getVersion())) {
                        fansNumText.setText("0");
                    } else {
                        fansNumText.setText(gameItem.getVersion());
                    }

                    // 设置点赞数，如果gameItem.getExtra()为空，则显示0
                    if (TextUtils.isEmpty(gameItem.getExtra())) {
                        praiseNumText.setText("0");
                    } else {
                        praiseNumText.setText(gameItem.getExtra());
                    }

                    // 设置关注数，如果gameItem.getSize()为空，则显示0
                    if (TextUtils.isEmpty(gameItem.getSize())) {
                        attentionNumText.setText("0");
                    } else {
                        attentionNumText.setText(gameItem.getSize());
                    }
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }


}
