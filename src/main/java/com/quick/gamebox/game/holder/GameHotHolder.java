/*
 * Binds one hot-game card, which at position 6 can be replaced by a native ad. Bind sets the name,
 * rating and cover and installs a click listener. At position 6, when HotGameRenderAd allows it
 * and the ad is ready, it hides the game group, shows and loads the ad view and sets adShown; if
 * the ad is not ready, it requests a load. The click either forwards to the shown ad or, when the
 * network is up, builds a GameInfo, starts the running activity for a result and reports the
 * click.
 */
package com.quick.gamebox.game.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.milavia.ad.sdk.FunAdManager;
import com.quick.gamebox.ad.CloudGameHotAdView;
import com.quick.gamebox.ad.HotGameRenderAd;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.GameManager;
import com.quick.gamebox.game.GameRunningActivity;
import com.quick.gamebox.game.ad.GameAdManager;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.report.UmengEventReporter;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.yd.elvetia.gameboxlib.GameInfo;

import org.json.JSONObject;

public class GameHotHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private TextView nameText;
    private TextView scoreText;
    private ImageView coverView;
    private TextView playText;
    private String TAG = "GameHotHolder";
    private CloudGameHotAdView adView;
    private LinearLayout adGroup;
    /**
     * The click listener reads this field when the tap happens, not at bind time, so it reflects
     * this holder's latest bind.
     */
    private boolean adShown = false;
    /**
     * loadAd casts this to Activity, so it must be one.
     */
    private Context context;
    private String adUnitId = "HOT_GAME_AD_SID";

    public GameHotHolder(View itemView, Context context) {
        super(itemView);
        this.rootView = itemView;

        nameText = itemView.findViewById(R.id.game_name);
        scoreText = itemView.findViewById(R.id.game_score);
        coverView = itemView.findViewById(R.id.hot_game_icon);
        playText = itemView.findViewById(R.id.text_app_play);
        adView = itemView.findViewById(R.id.gamehot_render);
        adGroup = itemView.findViewById(R.id.game_hot_group);
        this.context = context;
    }

    public void bind(Apps apps, Activity activity, int position, RecyclerView.ViewHolder viewHolder) {
        nameText.setText(apps.getName());
        // Concatenating with an empty string forces the String overload of setText rather than the
        // resource-id overload.
        scoreText.setText(apps.getRate() + "");

        Glide.with(activity)
            .load(apps.getCover())
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.empty_drawable)
            .error(R.drawable.empty_drawable)
            .transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(4)))
            .into(coverView);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a row currently showing the ad are forwarded to the ad view, and no game
                // launches.
                if(adShown && position == 6) {
                    if(adView != null) {
                        adView.performClick();
                    }
                    return;
                }
                // When offline, only a toast is shown; nothing is launched or reported.
                if(!NetworkUtils.isNetworkAvailable(activity)) {
                    ToastUtils.showToast("网络请求超时，请重试");
                }else {
                    GameInfo gameInfo = new GameInfo();
                    GameManager.getInstance(activity).fillGameInfo(gameInfo, apps);
                    Intent intent = new Intent(activity, GameRunningActivity.class);
                    intent.putExtra("extra.game", gameInfo);
                    // Started for a result with request code 100, so the outcome returns to the
                    // hosting activity's onActivityResult.
                    activity.startActivityForResult(intent, 100);

                    reportClick(apps.getPkg());
                    EventReporter.getInstance().startSession();
                }
            }
        });

        // Both conditions must hold: the fixed position 6 and HotGameRenderAd's permission to
        // show.
        if(position == 6 && HotGameRenderAd.canShow()) {
            final boolean isReady = FunAdManager.getInstance().isAdReady("HOT_GAME_AD_SID");
            if (isReady) {
                adGroup.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                loadAd();
                adShown = true;
            }else {
                // When the ad is not yet ready, a load is requested so that a later bind at this
                // position can find it ready.
                GameAdManager.getInstance(activity).loadAdBySid("HOT_GAME_AD_SID");
            }
        }else {
            // Any other row restores the game group and clears adShown, so a recycled holder's
            // clicks launch the game again.
            adGroup.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
            adShown = false;
        }
    }

    public void loadAd() {
        if(adView != null) {
            adView.loadAndShow((Activity)context,"HOT_GAME_AD_SID");
        }
    }

    /**
     * The first putField gets null, and its returned object receives the pkg field before the
     * event is sent.
     */
    public void reportClick(String pkg) {
        JSONObject jsonObject = JsonFields.putField(null,"type", "hot");
        JsonFields.putField(jsonObject, "pkg", pkg);
        EventReporter.getInstance().reportWithJson("KEY_HOME_GAME_CLICK", jsonObject);
        UmengEventReporter.reportOnce(UmengEventReporter.cloudGameClick1Event);
        UmengEventReporter.reportUmeng(UmengEventReporter.cloudGameClickEvent);
        EventReporter.getInstance().reportAdEvent("HOME_GAME_CLICK");
        UmengEventReporter.reportRegister();
    }
}
