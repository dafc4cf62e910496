/*
 * Binds one row of the casual-game list, which is either an ad slot or a game card. For an ad slot
 * it swaps the game group for the ad view and asks that view to load and show an ad. For a game it
 * fills the name, banner, app icon, formatted play count and three badges, then installs a click
 * listener. That listener reports analytics, advances the shared video-ad show counter, launches
 * the running activity with the app bean, and marks the game played so the red dot stays hidden on
 * later binds.
 */
package com.quick.gamebox.game.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.lorrodex.sdk.beans.AppBean;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.ad.CasualAdView;
import com.quick.gamebox.ad.CasualVideoAdController;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.CasUalGameRuningActivity;
import com.quick.gamebox.game.casual.CasualGameManager;
import com.quick.gamebox.game.model.CasUalAppData;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.UmengEventReporter;
import com.quick.gamebox.utils.ScreenUtils;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class CasUalGameHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private TextView nameText;
    private TextView playCountText;
    private ImageView iconView;
    private ImageView hotBadge;
    private TextView redDot;
    private ImageView appIconView;
    private ImageView downloadDoneIcon;
    private CasualAdView adView;
    private FrameLayout groupLayout;
    /**
     * Must be an Activity: loadAd casts it, and the click listener launches the game activity from
     * it.
     */
    private Context context;
    /**
     * Set only on the ad path; game rows use the bind parameter captured by the click listener
     * instead.
     */
    private CasUalAppData appData = null;

    /**
     * Child views are looked up once here so that bind can run many times as RecyclerView recycles
     * this holder.
     */
    public CasUalGameHolder(View itemView, Context context) {
        super(itemView);
        this.rootView = itemView;
        nameText = itemView.findViewById(R.id.casual_game_name);
        playCountText = itemView.findViewById(R.id.casual_game_play_count);
        iconView = itemView.findViewById(R.id.casual_game_icon);
        hotBadge = itemView.findViewById(R.id.casual_game_hot);
        redDot = itemView.findViewById(R.id.play_red_point);
        appIconView = itemView.findViewById(R.id.casual_app_icon);
        downloadDoneIcon = itemView.findViewById(R.id.download_finish);
        adView = itemView.findViewById(R.id.ad_casualAdView);
        groupLayout = itemView.findViewById(R.id.casual_game_group);
        this.context = context;
    }

    public void bind(CasUalAppData appData, int position) {
        // The banner value "ad" marks an ad slot, so getBanner() must not be null. Ad rows return
        // early with no name, images or badges set, and the row click listener cleared.
        if (appData.getBanner().equals("ad")) {
                adView.setVisibility(View.VISIBLE);
                groupLayout.setVisibility(View.GONE);
                this.appData = appData;
                // A recycled holder may still carry a game listener from an earlier bind, so it is
                // cleared to keep taps on an ad row from launching a game.
                rootView.setOnClickListener(null);
                loadAd();
                return;
        }else {
            // Both visibilities are reset because this holder may have shown an ad the last time
            // it was bound.
            adView.setVisibility(View.GONE);
            groupLayout.setVisibility(View.VISIBLE);
        }

        nameText.setText(appData.getAppBean().getName());

        // The banner URL fills the large image, center-cropped with 8dp rounded corners; the same
        // empty drawable serves as both placeholder and error image.
        Glide.with(MyApplication.initMainProcess())
            .load(appData.getBanner())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.empty_drawable)
                .error(R.drawable.empty_drawable)
                .transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8)))
                .into(iconView);

        // The app's own icon goes into the small view with the same crop and corner treatment.
        Glide.with(MyApplication.initMainProcess())
            .load(appData.getAppBean().getIcon_url())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.empty_drawable)
            .error(R.drawable.empty_drawable)
            .transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8)))
            .into(appIconView);

        // The count goes through a string into a Long so that NumberFormat can group digits for
        // the default locale, e.g. 12345 shows as "12,345" in an English locale, followed by the
        // fixed label.
        String formattedCount = NumberFormat.getInstance().format(Long.valueOf("" + appData.getPlayCount()));
        playCountText.setText(formattedCount + "人在玩");

        // Each badge is set in both branches because a recycled holder keeps whatever visibility
        // its previous row left.
        if (appData.ishot()) {
            hotBadge.setVisibility(View.VISIBLE);
        } else {
            hotBadge.setVisibility(View.GONE);
        }

        if (appData.isPlayed()) {
            redDot.setVisibility(View.GONE);
        } else {
            redDot.setVisibility(View.VISIBLE);
        }

        String pkg = appData.getAppBean().getPkg();
        // The empty check skips the manager lookup, so a game with no package name never shows the
        // finished icon.
        if (!TextUtils.isEmpty(pkg) && CasualGameManager.getInstance().isRecentComplete(pkg)) {
            downloadDoneIcon.setVisibility(View.VISIBLE);
        } else {
            downloadDoneIcon.setVisibility(View.GONE);
        }

        rootView.setOnClickListener(view -> {
            // Only put can throw JSONException here; the failure is logged and the launch below
            // still runs.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("gameName", appData.getAppBean().getPkg());
                EventReporter.getInstance().reportWithJson("casual_page_game_click", jsonObject);
                UmengEventReporter.reportUmeng(UmengEventReporter.casualGameClickEvent);
                UmengEventReporter.reportOnce(UmengEventReporter.casualGameClick1Event);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Once the shared count has reached 3 it is reset before this click increments it, so
            // the counter cycles instead of growing without bound.
            if(CasualVideoAdController.getShowTimes() == 3)  CasualVideoAdController.resetShowTimes();
            CasualVideoAdController.incrementShowTimes();

            AppBean appBean = appData.getAppBean();
            Intent startIntent = new Intent(context, CasUalGameRuningActivity.class);
            Bundle startBundle = new Bundle();
            startBundle.putParcelable("appbean", appBean);
            // The extras class loader is set to AppBean's loader so the Parcelable can be
            // unmarshalled from the bundle.
            startIntent.setExtrasClassLoader(AppBean.class.getClassLoader());
            startIntent.putExtras(startBundle);
            context.startActivity(startIntent);

            // Only the first click on an unplayed game records it in the manager's play list. The
            // dot is hidden at once without a rebind, and setPlayed updates the model so later
            // binds keep it hidden.
            if (!appData.isPlayed()) {
                CasualGameManager.getInstance().addPlayListItem(appBean.getPkg());
                redDot.setVisibility(View.GONE);
                appData.setPlayed(true);
            }
        });
    }


    /**
     * The cast throws ClassCastException if the holder was built with a non-Activity context; the
     * null check covers layouts without the ad view.
     */
    private void loadAd() {
        if (adView != null) {
            adView.loadAndShow((Activity)context, "CASUAL_AD_SID");
        }
    }
}
