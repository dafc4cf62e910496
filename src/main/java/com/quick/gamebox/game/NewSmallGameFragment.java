/*
 * Hosts the CmGameSdk game list in a lazily loaded fragment and turns SDK callbacks into app task
 * progress. On lazy load it shows a loading view and checks the network, then inflates the
 * GameView, registers this fragment as the SDK's error, start, progress, finish, event and select
 * listener, and registers a local broadcast receiver that logs game state. When the SDK reports a
 * play time through onSelected, the fragment posts EventBus events, counts long-enough sessions in
 * EveryDayAdController and, once isSmallTooMany is true, asks AddDaysApi for one extra day,
 * recording success in MMKV. onDestroy clears the SDK listeners and unregisters the receiver.
 */
package com.quick.gamebox.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cmcm.cmgame.GameView;
import com.cmcm.cmgame.CmGameSdk;
import com.cmcm.cmgame.GameErrorListener;
import com.cmcm.cmgame.GameEventListener;
import com.cmcm.cmgame.GameFinishListener;
import com.cmcm.cmgame.GameProgressListener;
import com.cmcm.cmgame.GameSelectListener;
import com.cmcm.cmgame.GameStartListener;
import com.cmcm.cmgame.callback.SdkListener;
import com.quick.gamebox.ad.EveryDayAdController;
import com.quick.gamebox.api.AddDaysApi;
import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.holder2.IntHolder;
import com.quick.gamebox.game.view.LoadingView;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;

public class NewSmallGameFragment extends BaseFragment
        implements GameErrorListener, GameFinishListener, GameProgressListener, GameEventListener, GameSelectListener, GameStartListener {
    /**
     * Created by registerGameStateReceiver and passed to unregisterReceiver in onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * Kept from onCreateView so onLazyLoad can run setup against the inflated layout.
     */
    private View rootView;
    private LoadingView loadingView;
    private String logTag = "NewSmallGameFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void onLazyLoad() {
        // Skips setup when onCreateView has not stored a view yet.
        if (rootView != null) {
            setupGameView(rootView);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            EventReporter.getInstance().reportEvent("small_game_list_page_show");
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_small_game;
    }

    /**
     * Runs on lazy load and again on every retry tap, so each step here must be repeatable.
     */
    private void setupGameView(View view) {
        this.loadingView = (LoadingView) view.findViewById(R.id.small_game_loading);
        this.loadingView.setVisibility(View.VISIBLE);
        this.loadingView.setState(LoadingView.STATE_LOADING);
        // The retry handler receives the root view, so a retry reruns the whole setup, network
        // check included.
        this.loadingView.setRetryClickListener(v -> onRetryClick(view, v));
        // Offline, the view shows its error state with the retry button and returns before the
        // GameView is inflated or any SDK listener or receiver is registered.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            this.loadingView.setState(LoadingView.STATE_ERROR);
            return;
        }
        GameView gameView = (GameView) view.findViewById(R.id.gameView);
        gameView.inflate(getActivity());
        // SDK listeners are registered only after the GameView has been inflated.
        CmGameSdk.setGameErrorListener(this);
        CmGameSdk.setGameStartListener(this);
        setupMoveViewSwitch(view);
        CmGameSdk.setGameProgressListener(this);
        CmGameSdk.setGameFinishListener(this);
        CmGameSdk.setGameEventListener(this);
        CmGameSdk.setGameSelectListener(this);
        registerGameStateReceiver();
    }

    private void onRetryClick(View contentView, View view) {
        setupGameView(contentView);
    }

    private void registerGameStateReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver only logs the extras; a missing game_type or play_time is logged as
                // 0.
                Log.i("cmgamesdk_Main2Activity", "GameStateBroadcast::gameId:"
                        + intent.getStringExtra("game_id") + " gameName:" + intent.getStringExtra("game_name")
                        + " gameType:" + intent.getIntExtra("game_type", 0) + " gameState:" + intent.getStringExtra("game_state")
                        + " playTime：" + intent.getLongExtra("play_time", 0L));
            }
        };
        // LocalBroadcastManager delivers only in-process broadcasts, and the filter limits them to
        // the cmgamesdk_game_state action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.receiver, new IntentFilter("cmgamesdk_game_state"));
    }

    private void unregisterGameStateReceiver(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.receiver);
    }

    @Override
    public void onError(String gameExitInfo) {
        Logger.logDebug(logTag, "gameExitInfoCallback gameExitInfo  == " + gameExitInfo);
    }

    @Override
    public void onFinish() {
        // Hides the loading overlay once the SDK reports finish; the null check covers a call
        // before setupGameView has assigned loadingView.
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Empty because the fragment only needs this interface for registration; progress updates are
     * ignored.
     */
    @Override
    public void onProgress(String first, int second, int third, String fourth) {
    }

    @Override
    public void onResult(String first, String second) {
    }

    /**
     * Example, with a play-duration limit of 60: a play time of 90 posts IntHolder, passes the
     * limit, increments the counter and may claim the day reward; 30 posts only IntHolder; 0 posts
     * neither.
     */
    @Override
    public void onSelected(String gameId, int playTimeInSeconds) {
        Logger.logDebug(logTag, "gamePlayTimeCallback is gameid == " + gameId + " and playTimeInSeconds is == " + playTimeInSeconds);
        // The flag is set by ShareGudieDialogFragment.shouldShow once its show quota is used up;
        // until then every selection posts a NameHolder event.
        boolean value = MMKV.defaultMMKV().getBoolean("share_guide_have_show_all", false);
        if (!value){
            EventBus.getDefault().post(new NameHolder());
        }
        if (playTimeInSeconds > 0) {
            EventBus.getDefault().post(new IntHolder());
            if (playTimeInSeconds > EveryDayAdController.getPlayDurationSeconds()) {
                //小游戏体验时间满足限制，小游戏任务累计次数
                Logger.logDebug(logTag, "isSmallTooMany===" +EveryDayAdController.isSmallTooMany());
                // The counter is incremented before isSmallTooMany is checked, so the session that
                // reaches the count triggers the reward itself.
                EveryDayAdController.incrementSmallGameFinishTimes();
                if (EveryDayAdController.isSmallTooMany()) {
                    //完成小游戏满足次数
                    boolean SMALL_GAME_FINISH = MMKV.defaultMMKV().getBoolean("KEY_TASK_SMALL_GAME_FINISH_TODAYDAY", false);
                    Logger.logDebug(logTag, "SMALL_GAME_FINISH===" + SMALL_GAME_FINISH);
                    // The flag is written only in onSuccess, so a failed request leaves it false
                    // and a later qualifying session asks again.
                    if (!SMALL_GAME_FINISH) {
                        new AddDaysApi().addDays(1, new AddDaysApi.AddDaysCallback(){
                            @Override
                            public void onSuccess(String result) {
                                MMKV.defaultMMKV().putBoolean("KEY_TASK_SMALL_GAME_FINISH_TODAYDAY", true);

                                ToastUtils.showDaysToast();
                            }

                            @Override
                            public void onFailure(String message) {
                                // Shows the server's failure message as a toast, with 0 passed as
                                // the duration.
                                ToastUtils.showToastWithDuration((CharSequence) message, 0);
                            }
                        });
                    }

                }

                // Posted sticky, after any reward request has been started and whatever its
                // outcome, so subscribers that register later still receive the UPDATETASK event.
                NameHolder task = new NameHolder();
                task.setPkg("UPDATETASK");
                EventBus.getDefault().postSticky(task);
            }
        }
    }

    @Override
    public void onStart(String gameId) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CmGameSdk.clearGameErrorListener();
        // Also clears the SdkListener that the move-view switch sets to null when unchecked.
        CmGameSdk.setListener((SdkListener) null);
        CmGameSdk.clearGameFinishListener();
        CmGameSdk.clearGameProgressListener();
        CmGameSdk.clearGameEventListener();
        CmGameSdk.clearGameSelectListener();
        CmGameSdk.clearGameStartListener();
        unregisterGameStateReceiver();
    }

    private void onMoveViewEnabled() {
    }

    /**
     * Checking the box calls onMoveViewEnabled, which has an empty body; unchecking clears the SDK
     * listener.
     */
    private void setupMoveViewSwitch(View view) {
        ((CheckBox) view.findViewById(R.id.move_view_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override // android.widget.CompoundButton.OnCheckedChangeListener
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOpen) {
                if (isOpen) {
                    NewSmallGameFragment.this.onMoveViewEnabled();
                } else {
                    CmGameSdk.setListener((SdkListener) null);
                }
            }
        });
    }
}
