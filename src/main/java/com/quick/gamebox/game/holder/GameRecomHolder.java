/*
 * Binds one recommended-game row of a RecyclerView from either of two game models, Apps or
 * CasUalAppData, and wires up its clicks. bind pulls the cover, icon, description, name, package
 * and rating out of whichever model it gets, loads both images through Glide and fills the text
 * views. A row click branches on the same model type. Apps games launch GameRunningActivity after
 * a network check and report through reportClick, while casual games log events, advance the
 * casual video ad counter and launch CasUalGameRuningActivity. The share icon starts a share
 * through ShareHelper.
 */
package com.quick.gamebox.game.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.lorrodex.sdk.beans.AppBean;
import com.quick.gamebox.ad.CasualVideoAdController;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.CasUalGameRuningActivity;
import com.quick.gamebox.game.GameManager;
import com.quick.gamebox.game.GameRunningActivity;
import com.quick.gamebox.game.dialog.ShareHelper;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.CasUalAppData;
import com.quick.gamebox.game.model.GameData;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.report.UmengEventReporter;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.yd.elvetia.gameboxlib.GameInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRecomHolder extends RecyclerView.ViewHolder{
    private ImageView iconView;
    private TextView nameView;
    private TextView rateView;
    private ImageView coverView;
    private TextView descView;
    private TextView playView;
    private ImageView shareView;
    /**
     * Used only to start the casual game screen; the Apps branch launches through the Activity
     * passed to bind instead.
     */
    private Context context;

    public GameRecomHolder(View itemView, Context context){
        super(itemView);
        iconView = itemView.findViewById(R.id.image_app_icon);
        nameView = itemView.findViewById(R.id.text_app_name);
        rateView = itemView.findViewById(R.id.text_app_rate);
        coverView = itemView.findViewById(R.id.image_app_cover);
        descView = itemView.findViewById(R.id.text_app_des);
        playView = itemView.findViewById(R.id.text_app_play);
        shareView = itemView.findViewById(R.id.image_recom_wx_share);
        this.context = context;
    }

    /**
     * Called for every row the adapter shows, and it replaces both click listeners each time, so a
     * recycled holder acts only on the game it was last bound to. A model of neither type leaves
     * every value as an empty string, so the texts are cleared and a row click does nothing.
     */
    public void bind(final GameData game, final Activity activity){
        String coverUrl = "";
        String iconUrl="";
        String des = "";
        String name = "";
        String pkg = "";
        String rateText = "";
        if (game instanceof Apps) {
            final Apps apps = (Apps) game;
            coverUrl = apps.getCover();
            iconUrl = apps.getLogo();
            des = apps.getDesc();
            name = apps.getName();
            pkg =apps.getPkg();
            // The numeric rating is turned into text by string concatenation, so a rate of 8.5
            // shows as "8.5".
            rateText = apps.getRate() + "";
        }else if (game instanceof CasUalAppData){
            CasUalAppData casUalAppData = (CasUalAppData) game;
            coverUrl = casUalAppData.getBanner();
            iconUrl = casUalAppData.getAppBean().getIcon_url();
            // The description here is joined with a Chinese suffix meaning "people playing", so it
            // reads as a player count.
            des = casUalAppData.getAppBean().getDesc()+"人在玩";
            name = casUalAppData.getAppBean().getName();
            pkg =casUalAppData.getAppBean().getPkg();
            // Casual games carry no rating, so every one shows the fixed text "10.0".
            rateText = "10.0";
        }


        // Cover and icon use the same options: all disk caching, the empty drawable both while
        // loading and on failure, and a center-crop followed by 8 dp rounded corners.
        Glide.with(activity).load(coverUrl)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.empty_drawable)
                .error(R.drawable.empty_drawable)
                .transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8)))
                .into(coverView);

        Glide.with(activity).load(iconUrl)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.empty_drawable)
                .error(R.drawable.empty_drawable)
                .transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8)))
                .into(iconView);

        // An empty description clears the view's text.
        if (!TextUtils.isEmpty(des)) {
            descView.setText(des);
        } else {
            descView.setText("");
        }
        nameView.setText(name);
        rateView.setText(rateText);

        // pkg is reassigned above, so the anonymous listener cannot capture it; this final copy is
        // what reportClick receives.
        final String packageName = pkg;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (game instanceof Apps){
                    // Without a network the click only shows a retry toast and returns before
                    // anything is launched or reported.
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        ToastUtils.showToast(activity.getString(R.string.net_time_out_retry));
                        return;
                    }
                    GameInfo gameInfo = new GameInfo();
                    GameManager.getInstance(activity).fillGameInfo(gameInfo, game);
                    Intent intent = new Intent(activity, GameRunningActivity.class);
                    intent.putExtra("extra.game", gameInfo);
                    // Request code 100 is the value the launching Activity receives back in
                    // onActivityResult.
                    activity.startActivityForResult(intent, 100);
                    EventReporter.getInstance().startSession();
                    reportClick(packageName);
                }else if (game instanceof CasUalAppData){
                    CasUalAppData casUalAppData = (CasUalAppData) game;
                    try {
                        JSONObject params = new JSONObject();
                        String appName = ((CasUalAppData) game).getAppBean().getPkg();
                        params.put("gameName", appName);
                        EventReporter.getInstance().reportWithJson("casual_page_game_click", params);
                        EventReporter.getInstance().reportWithJson("key_casual_click_from_cloudlist", params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // When the counter stands at exactly 3 it is reset before this click's
                    // increment, which keeps the count from climbing past that point.
                    if (CasualVideoAdController.getShowTimes()==3){
                        CasualVideoAdController.resetShowTimes();
                    }
                    CasualVideoAdController.incrementShowTimes();
                    AppBean appBean = casUalAppData.getAppBean();
                    Intent intent = new Intent(context, CasUalGameRuningActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("appbean", appBean);
                    // The Parcelable AppBean must be unparceled with its own class loader when the
                    // game screen reads the bundle.
                    intent.setExtrasClassLoader(AppBean.class.getClassLoader());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ShareHelper shareHelper = ShareHelper.getInstance();
                // The share always goes to the SHARE_MEDIA.WEIXIN target with the helper's default
                // listener, whatever game is shown in the row.
                shareHelper.shareWebWithDefaultListener(activity, SHARE_MEDIA.WEIXIN);
            }
        });

    }

    /**
     * Sends one home-game click of type "recommend" with the package name, then fires the
     * analytics counters, an ad event and a register report.
     */
    public void reportClick(String packageName){
        JSONObject json = JsonFields.putField(null, "type", "recommend");
        JsonFields.putField(json, "pkg", packageName);
        EventReporter.getInstance().reportWithJson("KEY_HOME_GAME_CLICK", json);
        UmengEventReporter.reportOnce( UmengEventReporter.cloudGameClick1Event);
        UmengEventReporter.reportUmeng(UmengEventReporter.cloudGameClickEvent);
        EventReporter.getInstance().reportAdEvent("HOME_GAME_CLICK");
        UmengEventReporter.reportRegister();
    }
}
