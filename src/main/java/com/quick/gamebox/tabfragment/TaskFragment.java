/*
 * Runs a rewards task tab: it binds the task rows, shows each task's progress from MMKV and
 * EveryDayAdController counters, and turns taps into rewarded-ad flows or EventBus navigation
 * requests. Each rewarded ad follows a load-then-show path through NewWealAdController,
 * EveryDayAdController or SignAdController, and a shown or closed ad can lead to an AddDaysApi
 * call that grants one VIP day. MMKV flags such as KEY_TASK_NEW_WEAL and KEY_TASK_RED_SHOW are the
 * shared state that picks between the first-visit dialog, the sign-in flow and the hint
 * animations. VIP totals arrive through VipModuleRequest.dataBack and are passed through a
 * WeakHandler as message 3 before they are drawn.
 */
package com.quick.gamebox.tabfragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milavia.ad.sdk.FunAdView;
import com.milavia.ad.sdk.FunAdCallback;
import com.milavia.ad.sdk.AdLoadListener;
import com.quick.gamebox.api.AddDaysApi;
import com.quick.gamebox.ad.EveryDayAdController;
import com.quick.gamebox.ad.NewWealAdController;
import com.quick.gamebox.ad.SignAdController;
import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.cms.InviteConfigManager;
import com.quick.gamebox.cms.InviteRewardConfig;
import com.quick.gamebox.common.WeakHandler;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.vip.VipModuleRequest;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the task rows, as the WeakHandler's message sink and as the
 * VipModuleRequest data listener, so all three callback paths end up in methods of this fragment.
 */
public class TaskFragment extends BaseFragment implements View.OnClickListener, WeakHandler.MessageCallback, VipModuleRequest.RequestDataBack {
    private View rootView;
    private RelativeLayout newWealView;
    private TextView videoTimesText,seeVideoBtn;
    private TextView cloudGameTimes,seeCloudGameBtn;
    private TextView casualGameTimes,seeCasualGameBtn;
    private TextView smallGameTimes,seeSmallGameBtn;
    private TextView inviteBtn,allGetDay,leftDay;
    private FunAdView newWealAdView;
    private TextView newWealBtn;
    private LinearLayout inviteView;

    private ImageView handImg,seeHandImg;
    private FunAdView everyDayAdView;
    private FunAdView signAdView;
    private WeakHandler messageHandler;

    private RelativeLayout seeVideoView;
    private LinearLayout seeCloudGameView;
    private LinearLayout seeCasualGameView;
    private LinearLayout seeSmallGameView;

    private TextView cloudTitle,casualTitle,smallTitle;
    private TextView seeVipDay,cloudGameVipDay,casualVipDay,smallVipDay;

    private TextView inviteText;

    /**
     * The one hint animation that is running; startFlashAnimation replaces it, and pause or task
     * completion cancels it, so at most one hand image animates at a time.
     */
    private AnimatorSet animatorSet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every findViewById call in onFinish runs on this view, so it must be set before onFinish
        // is called.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Created before the data listener is registered, so dataBack never sees a null handler.
        messageHandler = new WeakHandler(this);
        // Binds the views before refreshVipDays writes to allGetDay and leftDay.
        onFinish();

        refreshVipDays();

        // Paired with the unregister call in onDestroy.
        VipModuleRequest.getInstance().registerDataChangeListener(this);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            // True once the new-user ad has shown, because showNewWealRewardAd sets this flag in
            // onAdShow.
            boolean unlock = MMKV.defaultMMKV().decodeBool("KEY_TASK_NEW_WEAL",false);
            EventReporter.getInstance().reportEvent("KEY_HOME_TASK_SHOW");
            // Once the first-visit dialog has been shown or the new-user reward is unlocked, this
            // visit tries sign-in; otherwise the first-visit dialog is shown.
            if (MMKV.defaultMMKV().getBoolean("KEY_TASK_RED_SHOW",false) || unlock){
                boolean signed = MMKV.defaultMMKV().decodeBool("KEY_TASK_RED_SHOW",false);
                // signed reads the same key as the check above, so inside this branch the test
                // comes down to whether today has already been signed.
                if ((unlock || signed) && !SignAdController.hasSignedToday()){
                    //签到
                    EventReporter.getInstance().reportEvent("KEY_TASK_SIGN_CLICK");
                    // Grants one day for signing in; on success it stores the sign status, posts
                    // "updatetaskred" so the badge can refresh, and preloads the sign ad for the
                    // dialog.
                    new AddDaysApi().addDays(1,new AddDaysApi.AddDaysCallback(){
                        @Override
                        public void onSuccess(String msg) {
                            ToastUtils.showDaysToast();

                            MMKV.defaultMMKV().encode("KEY_TASK_SIGN_STATUS",true);
                            EventBus.getDefault().post("updatetaskred");

                            // Preloading lets requestSignAd show the ad at once when the dialog is
                            // confirmed.
                            SignAdController.loadAd(getActivity());

                            EventReporter.getInstance().reportEvent("KEY_TASK_SIGN_SUCCESS_DIALOG");

                            DialogUtils.getInstance().showSignDialog(getActivity(), new DialogUtils.DialogListener(){
                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onConfirm() {
                                    EventReporter.getInstance().reportEvent("KEY_TASK_SIGN_SUCCESS_DIALOG_CLICK");
                                    // Shows the preloaded sign ad, or loads it first if it is not
                                    // ready yet.
                                    requestSignAd();
                                }
                            });
                        }

                        @Override
                        public void onFailure(String msg) {
                            // Shows the server's failure message; no day is stored in this case.
                            ToastUtils.showToastWithDuration(msg,Toast.LENGTH_SHORT);
                        }
                    });
                }
            }else {
                EventReporter.getInstance().reportEvent("KEY_NEW_REDDIALOG_SHOW");
                // On the first-visit dialog, cancel starts the hint on the new-user row and
                // confirm goes straight into the new-user ad, tagged with the dialog's event key.
                DialogUtils.getInstance().showRedDialog(getActivity(), new DialogUtils.DialogListener(){

                    @Override
                    public void onCancel() {
                        startFlashAnimation(handImg);
                    }

                    @Override
                    public void onConfirm() {
                        EventReporter.getInstance().reportEvent("KEY_NEW_REDDIALOG_CLICK");
                        showNewWealAd("KEY_NEW_REDDIALOG_AD_SHOW");
                    }
                });

                // Set after the dialog is shown, so later visits take the sign-in branch instead.
                MMKV.defaultMMKV().putBoolean("KEY_TASK_RED_SHOW",true);
            }

            //首次查看任务页时更新红点
            if (!MMKV.defaultMMKV().getBoolean("KEY_TASK_CLICK",false)) {
                MMKV.defaultMMKV().putBoolean("KEY_TASK_CLICK", true);
                EventBus.getDefault().post("updatetaskred");
            }

            // Preloads the new-user ad while it is still locked, so showNewWealAd can often skip
            // loading.
            if (!MMKV.defaultMMKV().decodeBool("KEY_TASK_NEW_WEAL",false)){
                NewWealAdController.loadAd(getActivity());
            }

            // Reports the capped completion counts on every visit to the tab.
            reportTaskCounts();
        }
    }
    /**
     * Looks up each view and wires the row click listeners; the four reward labels use
     * InviteConfigManager.getAdSuc, so a value of 1 gives "+1天 VIP".
     */
    private void onFinish(){
        newWealView = rootView.findViewById(R.id.new_weal_view);
        newWealView.setOnClickListener(this);

        videoTimesText = rootView.findViewById(R.id.video_times_text);
        seeVideoBtn = rootView.findViewById(R.id.see_video_btn);
        cloudGameTimes = rootView.findViewById(R.id.cloud_game_times);
        seeCloudGameBtn = rootView.findViewById(R.id.see_cloud_game_btn);
        casualGameTimes = rootView.findViewById(R.id.casual_game_times);
        seeCasualGameBtn = rootView.findViewById(R.id.see_casual_game_btn);
        smallGameTimes = rootView.findViewById(R.id.small_game_times);
        seeSmallGameBtn = rootView.findViewById(R.id.see_small_game_btn);
        inviteBtn = rootView.findViewById(R.id.invite_btn);

        inviteView = rootView.findViewById(R.id.invite_view);
        inviteView.setOnClickListener(this);

        allGetDay = rootView.findViewById(R.id.all_get_day);
        leftDay = rootView.findViewById(R.id.left_day);

        handImg = rootView.findViewById(R.id.hand_img);
        seeHandImg = rootView.findViewById(R.id.see_hand_img);

        newWealAdView = rootView.findViewById(R.id.new_weal_adview);
        newWealBtn = rootView.findViewById(R.id.new_weal_btn);

        seeVideoView = rootView.findViewById(R.id.see_video_view);
        seeVideoView.setOnClickListener(this);

        everyDayAdView = rootView.findViewById(R.id.every_day_adview);

        seeCloudGameView = rootView.findViewById(R.id.see_cloud_game_view);
        seeCloudGameView.setOnClickListener(this);
        seeCasualGameView = rootView.findViewById(R.id.see_casual_game_view);
        seeCasualGameView.setOnClickListener(this);
        seeSmallGameView = rootView.findViewById(R.id.see_small_game_view);
        seeSmallGameView.setOnClickListener(this);

        cloudTitle = rootView.findViewById(R.id.cloud_title);
        casualTitle = rootView.findViewById(R.id.casual_title);
        smallTitle = rootView.findViewById(R.id.small_title);
        inviteText = rootView.findViewById(R.id.invite_text);

        signAdView = rootView.findViewById(R.id.sign_adview);

        seeVipDay = rootView.findViewById(R.id.see_vip_day);
        cloudGameVipDay = rootView.findViewById(R.id.cloudgame_vip_day);
        casualVipDay = rootView.findViewById(R.id.casual_vip_day);
        smallVipDay = rootView.findViewById(R.id.small_vip_day);
        seeVipDay.setText("+"+ InviteConfigManager.getInstance().getAdSuc()+"天 VIP");
        cloudGameVipDay.setText("+"+InviteConfigManager.getInstance().getAdSuc()+"天 VIP");
        casualVipDay.setText("+"+InviteConfigManager.getInstance().getAdSuc()+"天 VIP");
        smallVipDay.setText("+"+InviteConfigManager.getInstance().getAdSuc()+"天 VIP");

    }

    /**
     * Starts a user-state fetch, then writes the invite reward text; the day count stays "2" when
     * the config is null or disabled, and an enabled config with inviteSuc 5 gives "+5天VIP".
     */
    private void refreshInviteText(){
        VipModuleRequest.getInstance().getUserStates(getActivity());
        InviteRewardConfig inviteRewardConfig = InviteConfigManager.getInstance().getGameConfig();
        String day = "2";
        if (inviteRewardConfig != null) {
            if (inviteRewardConfig.enabled) {
                day = "" + inviteRewardConfig.inviteSuc;
            }
        }
        inviteText.setText("每邀请一位好友+"+day+"天VIP");

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs many times, and registering twice would throw, so it registers only when
        // not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Reads the same unlock flag that onAdShow sets in showNewWealRewardAd.
        boolean unlock = MMKV.defaultMMKV().getBoolean("KEY_TASK_NEW_WEAL",false);
        // While locked, the new-user row shows with an animated hand; once unlocked, the row hides
        // and the daily-video hand animates only until that task is finished.
        if (!unlock){
            //去解锁新手专享
            startFlashAnimation(handImg);
            newWealView.setVisibility(View.VISIBLE);

        }else {
            newWealView.setVisibility(View.GONE);

            boolean finishDayAd = EveryDayAdController.isSeeVideoFinished();
            if (finishDayAd){
                seeHandImg.setVisibility(View.GONE);
            }else {
               startFlashAnimation(seeHandImg);
            }
        }
        refreshTaskTexts();
        refreshInviteText();


    }

    @Override
    public void onClick(View view) {
        // Each row's id maps to its event key and action.
        switch (view.getId()){
            case R.id.new_weal_view:
                EventReporter.getInstance().reportEvent("KEY_NEW_WEALVIEW_CLICK");
                showNewWealAd("KEY_NEW_NEWWEALVIEW_AD_SHOW");
                break;
            case R.id.see_video_view:
                EventReporter.getInstance().reportEvent("KEY_EVERYDAY_SEEAD_CLICK");
                // The button is disabled when finished, but the row stays clickable, so the
                // finished state is checked again here.
                boolean finish = EveryDayAdController.isSeeVideoFinished();
                if (finish){
                    ToastUtils.showToastWithDuration("今天任务已完成，去看看其他任务吧",Toast.LENGTH_SHORT);
                }else {
                    requestSeeVideoAd();
                }
                break;
            case R.id.see_cloud_game_view:
                EventReporter.getInstance().reportEvent("KEY_EVERYDAY_PLAYCLOUIDGAME_CLICK");
                // The string must match one of the names openGameTask checks.
                openGameTask("cloud");
                break;
            case R.id.see_casual_game_view:
                EventReporter.getInstance().reportEvent("KEY_EVERYDAY_PLAYCAUSUALGAME_CLICK");
                openGameTask("casual");
                break;
            case R.id.see_small_game_view:
                EventReporter.getInstance().reportEvent("KEY_EVERYDAY_PLAYSMALLGAME_CLICK");
                openGameTask("small");
                break;
            case R.id.invite_view:
                EventReporter.getInstance().reportEvent("KEY_WEAL_INVITE_CLICK");
                startActivity(new Intent(getActivity(), MemberActivity.class));
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_task;
    }


    @Override
    public void onMessage(Message msg) {
        // Drops updates once the host activity is finishing.
        if (getActivity().isFinishing()){
            return;
        }
        // 3 is the only code dataBack forwards.
        if (msg.what == 3){
            refreshVipDays();
        }
    }

    @Override
    public void dataBack(int requestCode) {
        // Only request code 3 triggers a redraw; other codes are ignored.
        if (requestCode == 3){
            messageHandler.sendEmptyMessage(3);
        }
    }


    /**
     * Reads the VIP counters stored in MMKV; a missing key shows 0.
     */
    private void refreshVipDays(){
        int total = MMKV.defaultMMKV().getInt("vip_total_count",0);
        String n = ""+total;
        allGetDay.setText(n);
        int left = MMKV.defaultMMKV().getInt("vip_left_day",0);
        leftDay.setText(""+left);
    }

    /**
     * Maps the row name to its finished check; an unknown name leaves finish false. If the task is
     * unfinished, it posts a NameHolder with pkg "page0", which this fragment's own subscriber
     * ignores.
     */
    private void openGameTask(final String name){
        boolean finish = false;
        if (name.equals("cloud")){
            finish = EveryDayAdController.isCloudGameFinished();
        }else if (name.equals("casual")){
            finish = EveryDayAdController.isCasualGameFinished();
        }else if (name.equals("small")){
            finish = EveryDayAdController.isSmallGameFinished();
        }
        if (finish){
            ToastUtils.showToastWithDuration("今天任务已完成，去看看其他任务吧",Toast.LENGTH_SHORT);
        }else {
            NameHolder nameHolder = new NameHolder();
            nameHolder.setPkg("page0");
            nameHolder.setName(name);
            EventBus.getDefault().post(nameHolder);
        }
    }


    /**
     * Plays a bob-and-tilt loop of three property animators; a repeat count of -1 repeats them
     * forever, so only cancel stops them, and the previous set is cancelled first so two loops
     * never overlap.
     */
    private void startFlashAnimation(final View view){
        view.setVisibility(View.VISIBLE);

        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", 0f, 30f);
        translationY.setRepeatCount(-1);
        // rotationX动画
        ObjectAnimator rotationX = ObjectAnimator.ofFloat(view, "rotationX", 0f, 10f);
        rotationX.setRepeatCount(-1);
        // rotationY动画
        ObjectAnimator rotationY = ObjectAnimator.ofFloat(view, "rotationY", 0f, -10f);
        rotationY.setRepeatCount(-1);
        // AnimatorSet合并
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(translationY, rotationX, rotationY);
        // On an AnimatorSet this sets each child's duration, so every repeat of the loop lasts 500
        // ms.
        animatorSet.setDuration(500);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.clearAnimation();
            }
        });
        animatorSet.start();
    }



    //新手激励广告请求和展示
    private void showNewWealAd(final String name){
        //检查广告是否加载成功
        boolean needloadNewAd = true;
        // needloadNewAd ends up as the inverse of isAdReady: a ready ad is shown at once,
        // otherwise it loads with a listener and shows from onAdLoaded; a load error does nothing.
        if (NewWealAdController.isAdReady()){
            needloadNewAd = !NewWealAdController.isAdReady();
        }
        if (needloadNewAd){
           //然后加载激励广告
            NewWealAdController.loadAd(getActivity(), new AdLoadListener() {
                @Override
                public void onAdLoaded(String s) {
                    //弹激励广告
                    showNewWealRewardAd(name);
                }

                @Override
                public void onError(String s) {

                }
            });
        }else {
            showNewWealRewardAd(name);
        }
    }

    //新手激励广告展示
    private void showNewWealRewardAd(final String name){
        // name is the event key reported on show, which tells the dialog path from the row path
        // apart. onAdShow stores the unlock, greys the button, hides the hand and disables the row
        // so a second tap can't replay it.
        NewWealAdController.showAd(getActivity(), newWealAdView, new FunAdCallback() {
            @Override
            public void onAdShow(String s) {
                EventReporter.getInstance().reportEvent(name);
                // Stored at show time, so the unlock holds even if the reward grant on close
                // fails.
                MMKV.defaultMMKV().putBoolean("KEY_TASK_NEW_WEAL",true);

                markTaskDone(newWealBtn);
                handImg.setVisibility(View.GONE);
                newWealView.setEnabled(false);
                if (animatorSet != null) {
                    animatorSet.cancel();
                }
            }

            @Override
            public void onRewardedVideo(String s) {

            }

            @Override
            public void onAdClicked(String s) {

            }

            // The day is granted on close, whether or not onRewardedVideo fired.
            @Override
            public void onAdClose(String s) {
                //发放天数
                new AddDaysApi().addDays(1,new AddDaysApi.AddDaysCallback(){

                    @Override
                    public void onSuccess(String msg) {
                        ToastUtils.showDaysToast();
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.showToastWithDuration(msg,Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onAdError(String s) {

            }
        });
    }

    //完成态
    private void markTaskDone(TextView btn){
        // Gives the button the shared finished look; only the button is disabled, so the callers'
        // row handlers still check the finished state themselves.
        btn.setBackground(getActivity().getResources().getDrawable(R.drawable.video_game_gray_bkg));
        btn.setText("已完成");
        btn.setTextColor(getActivity().getResources().getColor(R.color.color_B3B3B3));
        btn.setEnabled(false);
    }

    /**
     * Always loads a fresh ad, unlike the sign and new-user flows, which check isAdReady first;
     * load errors are ignored.
     */
    private void requestSeeVideoAd(){
        EveryDayAdController.loadAd(getActivity(), new AdLoadListener() {
            @Override
            public void onAdLoaded(String s) {
                showSeeVideoAd();
            }

            @Override
            public void onError(String s) {

            }
        });

    }

    /**
     * Each show adds one view and redraws the remaining count; with a total of 3 and 1 view done,
     * it reads "剩余观看：2次". The show that finishes the task greys the button and stops the hint.
     */
    private void showSeeVideoAd(){
        //弹激励广告
        EveryDayAdController.showAd(getActivity(), everyDayAdView, new FunAdCallback() {
            @Override
            public void onAdShow(String s) {
                // The view is counted on show, not on reward, so closing early still counts.
                EveryDayAdController.addSeeVideoTimes();
                boolean finish = EveryDayAdController.isSeeVideoFinished();
                if (finish){
                    markTaskDone(seeVideoBtn);
                    videoTimesText.setText("剩余观看： 0次");
                    if (animatorSet != null) {
                        animatorSet.cancel();
                    }
                }else {
                    int total = EveryDayAdController.getSeeVideoTotal();
                    int times = EveryDayAdController.getSeeVideoTimes();
                    videoTimesText.setText("剩余观看："+ (total-times)+"次");
                }
            }

            @Override
            public void onRewardedVideo(String s) {

            }

            @Override
            public void onAdClicked(String s) {

            }

            @Override
            public void onAdClose(String s) {
                // A day is granted only after the view that finishes the task; with a total of 3,
                // views 1 and 2 only show the toast, and view 3 also grants a day.
                boolean finish = EveryDayAdController.isSeeVideoFinished();
                if (finish){
                    new AddDaysApi().addDays(1,new AddDaysApi.AddDaysCallback(){

                        @Override
                        public void onSuccess(String msg) {
                            ToastUtils.showDaysToast();
                        }

                        @Override
                        public void onFailure(String msg) {
                            ToastUtils.showToastWithDuration(msg,Toast.LENGTH_SHORT);
                        }
                    });
                }
                ToastUtils.showToastWithDuration("成功观看 1 次",Toast.LENGTH_SHORT);


            }

            @Override
            public void onAdError(String s) {

            }
        });
    }


    private void requestSignAd(){
        // Uses the ad preloaded after signing if it is ready; otherwise it loads first, and load
        // errors are ignored.
        if (SignAdController.isAdReady()){
            showSignAd();
        }else {
            SignAdController.loadAd(getActivity(), new AdLoadListener() {
                @Override
                public void onAdLoaded(String s) {
                    showSignAd();
                }

                @Override
                public void onError(String s) {

                }
            });
        }
    }

    private void showSignAd(){
        SignAdController.showAd(getActivity(), signAdView, new FunAdCallback() {
            @Override
            public void onAdShow(String s) {

            }

            @Override
            public void onRewardedVideo(String s) {

            }

            @Override
            public void onAdClicked(String s) {

            }

            // The sign reward day is granted on close, separate from the day granted for signing
            // in.
            @Override
            public void onAdClose(String s) {
                //发放天数
                new AddDaysApi().addDays(1,new AddDaysApi.AddDaysCallback(){

                    @Override
                    public void onSuccess(String msg) {
                        ToastUtils.showDaysToast();
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.showToastWithDuration(msg,Toast.LENGTH_SHORT);
                    }
                });

            }

            @Override
            public void onAdError(String s) {

            }
        });
    }



    /**
     * Sticky delivery means the latest sticky NameHolder arrives as soon as onResume registers;
     * "UPDATETASK" redraws the task rows, "UPDATETASKDAYS" redoes the invite text, and any other
     * pkg is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onShareGuideShow(NameHolder holder) {
        if (holder == null || TextUtils.isEmpty(holder.getPkg())) {
            return;
        }
        if (holder.getPkg().equals("UPDATETASK")){
            refreshTaskTexts();
        }else if (holder.getPkg().equals("UPDATETASKDAYS")){
            refreshInviteText();
        }
    }

    private void refreshTaskTexts(){
       // The minutes-per-game hint falls back to "1" when the config key is absent.
       String time = MMKV.defaultMMKV().decodeString("KEY_CMS_TASK_PLAYGAME_DURATION_STR","1");
       // The titles use the daily totals, so a cloud total of 3 reads "试玩3个云游戏".
       cloudTitle.setText("试玩"+ EveryDayAdController.getCloudGameTotal()+"个云游戏");
       casualTitle.setText("试玩"+ EveryDayAdController.getCasualGameTotal()+"个休闲游戏");
       smallTitle.setText("试玩"+ EveryDayAdController.getSmallGameTotal()+"个小游戏");

        // Each row either takes the finished look with 0 left, or shows total minus done.
        boolean finish = EveryDayAdController.isSeeVideoFinished();
        if (finish){
            markTaskDone(seeVideoBtn);
            videoTimesText.setText("剩余观看： 0次");
        }else {
            int total = EveryDayAdController.getSeeVideoTotal();
            int times = EveryDayAdController.getSeeVideoTimes();
            videoTimesText.setText("剩余观看："+ (total-times)+"次");
        }


        boolean cloudFinish = EveryDayAdController.isCloudGameFinished();
        if (cloudFinish){
            markTaskDone(seeCloudGameBtn);
            cloudGameTimes.setText("剩余： 0个（每个游戏至少玩"+time+"分钟）");
        }else {
            int cloudTotal = EveryDayAdController.getCloudGameTotal();
            int cloudTimes = EveryDayAdController.getCloudGameTimes();
            // With cloudTotal 3 and cloudTimes 1, this reads "剩余：2个…".
            cloudGameTimes.setText("剩余："+ (cloudTotal-cloudTimes)+"个（每个游戏至少玩"+time+"分钟）");
        }

        boolean casualFinish = EveryDayAdController.isCasualGameFinished();
        if (casualFinish){
            markTaskDone(seeCasualGameBtn);
            casualGameTimes.setText("剩余： 0个（每个游戏至少玩"+time+"分钟）");
        }else {
            int casualTotal = EveryDayAdController.getCasualGameTotal();
            int casualTimes = EveryDayAdController.getCasualGameTimes();
            casualGameTimes.setText("剩余："+ (casualTotal-casualTimes)+"个（每个游戏至少玩"+time+"分钟）");
        }

        boolean smallFinish = EveryDayAdController.isSmallGameFinished();
        if (smallFinish){
            markTaskDone(seeSmallGameBtn);
            smallGameTimes.setText("剩余： 0个（每个游戏至少玩"+time+"分钟）");
        }else {
            int smallTotal = EveryDayAdController.getSmallGameTotal();
            int smallTimes = EveryDayAdController.getSmallGameTimes();
            smallGameTimes.setText("剩余："+ (smallTotal-smallTimes)+"个（每个游戏至少玩"+time+"分钟）");
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Undoes the onResume registration and stops the hint loop while the tab is hidden.
        EventBus.getDefault().unregister(this);
        if (animatorSet != null) {
            animatorSet.cancel();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreateView.
        VipModuleRequest.getInstance().unregisterDataChangeListener(this);
    }

    /**
     * Each counter is capped at 3 before reporting, so a stored 5 is sent as "3"; a missing key is
     * sent as "0".
     */
    private void reportTaskCounts(){
        int watchAds = MMKV.defaultMMKV().getInt("KEY_TASK_SEE_FINISH_TIMES_",0);
        EveryDayAdController.reportEvent("KEY_EVERYDAY_SEEAD_FINISH_NUM",""+(watchAds >= 3?3:watchAds));

        int cloudGame = MMKV.defaultMMKV().getInt("KEY_TASK_COULE_GAME_FINISH_TIMES",0);
        EveryDayAdController.reportEvent("KEY_EVERYDAY_PLAYCLOUIDGAME_FINISH_NUM",""+(cloudGame>=3?3:cloudGame));

        int causualGame = MMKV.defaultMMKV().getInt("KEY_TASK_CASUAL_GAME_FINISH_TIMES",0);
        EveryDayAdController.reportEvent("KEY_EVERYDAY_PLAYCAUSUALGAME_FINISH_NUM",""+(causualGame >= 3?3:causualGame));

        int smallGame = MMKV.defaultMMKV().getInt("KEY_TASK_SMALL_GAME_FINISH_TIMES",0);
        EveryDayAdController.reportEvent("KEY_EVERYDAY_PLAYSMALLGAME_FINISH_NUM",""+(smallGame >= 3?3:smallGame));

    }
}
