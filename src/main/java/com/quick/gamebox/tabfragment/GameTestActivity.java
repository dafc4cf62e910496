/*
 * Internal test screen that lists debug actions in a vertical RecyclerView and handles a tap on a
 * row by comparing the row's title string. onCreate builds the fixed item list once and hands it
 * to the inner adapter. If read and write access to external storage is not yet granted, it asks
 * for it. The adapter sends row taps back to onTestItemClick, which may open another screen, show
 * a dialog, flip an MMKV flag, or load an ad and then display it in the layout's ad view through
 * showAdInto. Rows whose item reports isShowSwitch also get a switch that writes its state back
 * into that TestItem.
 */
package com.quick.gamebox.tabfragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.azhon.appupdate.c.b_2;
import com.azhon.appupdate.dialog.NumberProgressBar;
import com.milavia.ad.sdk.FunAdView;
import com.milavia.ad.sdk.FunAdCallback;
import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.g_2;
import com.quick.gamebox.ad.AdConfig;
import com.quick.gamebox.ad.SplashAdController;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.CasUalGameRuningActivity;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.model.TestItem;
import com.quick.gamebox.game.permission.PermissionUtils;
import com.quick.gamebox.mine.LoginThirdActivity;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.zensavan.HomeActivity;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//内部测试页面
public class GameTestActivity extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * Ad container from the layout; the adTest action fills it only after the ad load succeeds.
     */
    private FunAdView adView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_test;
    }

    /**
     * Filled by buildTestItems and passed to the adapter as the same list instance, so it also
     * serves as the adapter's data.
     */
    List<TestItem> testItems = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyStatusBar(this, true, R.color.commmon_white);
        recyclerView = findViewById(R.id.test_recycleview);
        adView = findViewById(R.id.watting_ad_view);
        GameTestAdapter adapter = new GameTestAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        adapter.setItems(buildTestItems());
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            // Request code 100 identifies this request in any permission result callback; the list
            // is already set up whether or not the user grants access.
            PermissionUtils.requestPermissions(this, 100, permissions);
        }

    }

    /**
     * Log tag for the adTest load messages sent through Logger.
     */
    private String tag = "GameTestActivity";



    /**
     * Appends the rows in display order and returns the shared testItems list. Each title is the
     * key that onTestItemClick matches on, so renaming a title here means changing the matching
     * branch too. The second argument is a key string, left empty for rows that are plain actions.
     * A second call would append duplicates, because the list is never cleared.
     */
    private List<TestItem> buildTestItems() {
        testItems.add(new TestItem("线上环境", "onlint_server"));

        testItems.add(new TestItem("展示排队页面开关", "key_queue_page_show"));

        testItems.add(new TestItem("展示升级弹窗", ""));

        testItems.add(new TestItem("展示用户授权引导弹窗", "key_home_guide_test"));


        testItems.add(new TestItem("录屏", ""));

        testItems.add(new TestItem("debug一直展示游戏和会员tab", "open_tab_game"));


        testItems.add(new TestItem("展示分享弹窗", ""));

        testItems.add(new TestItem("云游戏内录", "open_game_inner_record"));

        testItems.add(new TestItem("备份云游戏文件", "open_game_backup_user_data"));

        testItems.add(new TestItem("清理云游戏文件", "game_backup_user_data_clear"));


        testItems.add(new TestItem("微信QQ登录", ""));

        testItems.add(new TestItem("闪屏广告切换", ""));

        testItems.add(new TestItem("rate1", ""));

        testItems.add(new TestItem("rate2", ""));

        testItems.add(new TestItem("推送线下测试", "push_test"));

        testItems.add(new TestItem("adTest", ""));

        testItems.add(new TestItem("adClose", ""));

        testItems.add(new TestItem("shareDialog", ""));


        return testItems;
    }

    /**
     * Set in showUpdateDialog from the dialog layout and read by the download progress callback.
     */
    private NumberProgressBar progressBar;
    /**
     * Replaced with a new updater on every tap of the update button.
     */
    private com.azhon.appupdate.d.a_2 appUpdater;

    /**
     * Runs an if-else chain that compares titles for exact equality; position is not used. Several
     * titles (queue page switch, guide dialog, online environment, tab toggle, push test) have
     * empty branches, so tapping those rows does nothing here. A title that matches no branch is
     * ignored.
     */
    private void onTestItemClick(final int position, final TestItem item) {

        if (item.getTitle().equals("展示排队页面开关")) {


        } else if (item.getTitle().equals("展示升级弹窗")) {
            showUpdateDialog();
        } else if (item.getTitle().equals("展示用户授权引导弹窗")) {

        } else if (item.getTitle().equals("线上环境")) {


        } else if (item.getTitle().equals("录屏")) {
            // The screen-recording row opens HomeActivity.
            startActivity(new Intent(this, HomeActivity.class));
        } else if (item.getTitle().equals("debug一直展示游戏和会员tab")) {

        } else if (item.getTitle().equals("展示分享弹窗")) {
            // The share-dialog row opens the casual game screen with extras that mark it as
            // reached from a push click for a fixed game id.
            Intent intent = new Intent(this, CasUalGameRuningActivity.class);
            intent.putExtra("jump_flag", "jump_from_push_click");
            intent.putExtra("push_gameid", "io.voodoo.holeio");
            startActivity(intent);
        } else if (item.getTitle().equals("云游戏内录")) {
            startActivity(new Intent(this, GameTestInnerRecordActivity.class));
        } else if (item.getTitle().equals("微信QQ登录")) {
            startActivity(new Intent(this, LoginThirdActivity.class));
        } else if (item.getTitle().equals("闪屏广告切换")) {
            // Builds an AdConfig from the static splash ad id and flips its splash channel. If the
            // channel is "static" it becomes "video"; any other value, "video" included, becomes
            // "static". A toast names the new channel.
            AdConfig adConfig = new AdConfig(SplashAdController.staticAdId, 3, 3600);
            if (adConfig.getSplashChannel().equals("static")) {
                adConfig.setSplashChannel("video");
                ToastUtils.showToastWithDuration("切换为video", Toast.LENGTH_LONG);
            } else {
                adConfig.setSplashChannel("static");
                ToastUtils.showToastWithDuration("切换为static", Toast.LENGTH_LONG);
            }


        } else if (item.getTitle().equals("rate2")) {
            // Both rate rows pass a listener that overrides nothing, so only the dialog's own
            // behaviour applies.
            DialogUtils.getInstance().showRateDialog2(GameTestActivity.this, new DialogUtils.DialogListener() {
            });


        } else if (item.getTitle().equals("rate1")) {
            DialogUtils.getInstance().showRateDialog1(GameTestActivity.this, new DialogUtils.DialogListener() {
            });


        } else if (item.getTitle().equals("推送线下测试")) {

        } else if (item.getTitle().equals("adTest")) {
            Log.d("GameTestActivity","adTest");
            // Builds an ad request for one slot id through the SDK's builder and loads it. Only a
            // successful load calls showAdInto with this screen's ad view; a load error is just
            // logged.
            g_2 request = new g_2.a_2().a("AD_SLOT_ID_PLACEHOLDER").a();
            Logger.logDebug(tag,"start AdLoad  ===");
            FunAdManager.getInstance().loadAd(GameTestActivity.this, request, new AdLoadListener() {
                @Override
                public void onAdLoaded(String unitId) {
                    Logger.logDebug(tag,"onAdLoaded===" + unitId);
                    showAdInto(GameTestActivity.this,adView);
                }

                @Override
                public void onError(String msg) {
                    Log.d("GameTestActivity","onloadError===" +msg);
                }
            });



        } else if (item.getTitle().equals("adClose")) {
            // Flips the persisted key_game_is_open flag in the default MMKV store. A missing value
            // reads as false, so the first tap stores true and shows the "open" toast.
            if (MMKV.defaultMMKV().getBoolean("key_game_is_open", false) == true) {
                MMKV.defaultMMKV().putBoolean("key_game_is_open", false);
                ToastUtils.showToastWithDuration("关",Toast.LENGTH_SHORT);
            } else {
                MMKV.defaultMMKV().putBoolean("key_game_is_open", true);
                ToastUtils.showToastWithDuration("开",Toast.LENGTH_SHORT);
            }


        } else if (item.getTitle().equals("shareDialog")) {

            // The dialog is shown before its window is styled, because getWindow is only ready for
            // setContentView once show has run. setContentView replaces the builder's default
            // layout, the transparent background lets the inflated layout's own shape show
            // through, and 20 px of side padding keeps it off the screen edges.
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(20, 0, 20, 0);
            View myView = LayoutInflater.from(this).inflate(R.layout.publishsuccess_share_dialog, null);
            dialog.getWindow().setContentView(myView);

        }

    }

    /**
     * Static so it can be called from the load listener with any activity and ad view. It shows
     * the ad for the same slot id that adTest requests, logs show and error events, and ignores
     * clicks, closes and rewards.
     */
    public static void showAdInto(Activity activity, FunAdView adView) {
        FunAdManager.getInstance().showAd(activity, adView, "AD_SLOT_ID_PLACEHOLDER", new FunAdCallback() {

            @Override
            public void onAdShow(String adPlatform) {
                Logger.logDebug("GameTestActivity","onAdShow=====" + adPlatform);
            }

            @Override
            public void onAdError(String error) {
                Logger.logDebug("GameTestActivity","onAdError=====" + error);
            }

            @Override
            public void onAdClicked(String clickPlatform) {

            }

            @Override
            public void onAdClose(String clickPlatform) {

            }

            @Override
            public void onRewardedVideo(String adPlatform) {

            }
        });
    }

    private void showUpdateDialog() {
        // Same window setup as the share dialog but with 50 px of side padding and the update
        // layout; the close icon only dismisses the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(50, 0, 50, 0);
        View myView = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);
        dialog.getWindow().setContentView(myView);
        ImageView closeImg = myView.findViewById(R.id.close_img);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View tv = myView.findViewById(R.id.update_tv);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the progress bar, creates an updater for this activity and a configuration
                // whose listener feeds download progress into the bar, then sets up the updater
                // through its chained calls, passing that configuration and the app icon.
                progressBar.setVisibility(View.VISIBLE);
                appUpdater = com.azhon.appupdate.d.a_2.a(GameTestActivity.this);
                com.azhon.appupdate.b.a_2 updateConfiguration = new com.azhon.appupdate.b.a_2();
                updateConfiguration.a(new b_2() {

                    @Override
                    public void a() {

                    }

                    @Override
                    public void a(int total, int progress) {
                        // A total of -1 hides the bar. Otherwise the percentage is progress
                        // divided by total times 100, truncated; for example, 512 of 2048 gives
                        // 25. If the bar is no longer visible it is set to GONE instead of being
                        // updated.
                        if (total != -1) {
                            if (progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setProgress((int) (progress / (double) total * 100));
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void a(File file) {

                    }

                    @Override
                    public void a(Exception e) {

                    }

                    @Override
                    public void cancel() {

                    }
                });
                appUpdater.b("kuyoubao.apk").a("www.baidu.com").a(updateConfiguration).a(R.mipmap.icon).m();
            }
        });
        // Looked up after the listeners are attached but inside the same call, so progressBar is
        // already set before the update button can be tapped.
        progressBar = myView.findViewById(R.id.np_bar);
    }


    /**
     * Shows one row per TestItem; setItems swaps in the given list by reference and redraws every
     * row.
     */
    class GameTestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<TestItem> items = new ArrayList<>();
        public void setItems(List<TestItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_test, parent, false);
            return new GameTestViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            GameTestViewHolder viewHolder = (GameTestViewHolder) holder;
            final TestItem item = items.get(position);
            viewHolder.titleView.setText(item.getTitle());
            if (item.isShowSwitch()) {
                viewHolder.switchView.setVisibility(View.VISIBLE);
                // Clears the old listener before setChecked. A recycled holder still carries the
                // listener bound to its previous item, which would otherwise write this row's
                // state into that item and show a toast.
                viewHolder.switchView.setOnCheckedChangeListener(null);
                viewHolder.switchView.setChecked(item.isOpen());
                viewHolder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The switch state is kept only in the TestItem object; the toast just
                        // echoes the change.
                        item.setOpen(isChecked);
                        if (isChecked) {
                            ToastUtils.showToast("打开" + item.getTitle());
                        } else {
                            ToastUtils.showToast("关闭" + item.getTitle());
                        }
                    }
                });
            } else {
                viewHolder.switchView.setVisibility(View.GONE);
            }
            // Passes along the position captured at bind time together with the item; the handler
            // decides what to do from the item's title alone.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTestItemClick(position, item);
                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the title and switch views once per inflated row so binding does no lookups.
         */
        class GameTestViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            Switch switchView;

            public GameTestViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.test_title);
                switchView = itemView.findViewById(R.id.test_switch);
            }
        }

    }

}
