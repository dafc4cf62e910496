/*
 * Shows a launch screen that pairs a randomly picked stored game with an optional rendered ad.
 * onCreate records the show and binds the views, then loads every stored app on a background
 * thread and hands the list back to the main thread. There showRandomApp picks one app, keeps it
 * in currentApp and fills the card's images and texts. Tapping the card uses currentApp to build a
 * GameInfo, starts GameRunningActivity, reports the click and closes this screen, while the close
 * icon only finishes it.
 */
package com.quick.gamebox;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quick.gamebox.cms.LaunchAdManager;
import com.quick.gamebox.ad.LaunchRenderAdView;
import com.quick.gamebox.ad.CasualGameRenderAdController;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.GameManager;
import com.quick.gamebox.game.GameRunningActivity;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchAdActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Ad position passed to renderAdView.showOrLoadAd; it is read only in showRenderAd.
	 */
	private String adPosId = "YOUR_AD_POS_ID";
	private LinearLayout gameContent;
	private ImageView gameImg;
	private ImageView appIconImg;
	private TextView appNameText;
	private TextView appDesText;
	private TextView appPlayText;
	private LinearLayout launchAdView;
	private ImageView closeImg;
	private LaunchRenderAdView renderAdView;
	/**
	 * Written only on the main thread by showRandomApp, and null until the background load returns
	 * a non-empty list, so onClick must handle null.
	 */
	private Apps currentApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtils.setStatusBarMode(this, true);
		LaunchAdManager.recordShow();
		renderAdView = findViewById(R.id.launch_render);
		gameImg = findViewById(R.id.game_img);
		appIconImg = findViewById(R.id.image_app_icon);
		appNameText = findViewById(R.id.text_app_name);
		appDesText = findViewById(R.id.text_app_des);
		appPlayText = findViewById(R.id.text_app_play);
		gameContent = findViewById(R.id.game_content);
		launchAdView = findViewById(R.id.launch_ad_view);
		// The close icon's id comes from a different resource class than the other views in this
		// layout.
		closeImg = findViewById(com.zensavan.R.id.closeImg);
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		gameContent.setOnClickListener(this);
		// Load the game list in the background, then show a random one on the main thread
		ThreadUtils.getInstance()
		.runInBackground(new Runnable() {
			@Override
			public void run() {
				List<Apps> appsList = GameDataDaoManager.getInstance().getAllApps();
				ThreadUtils.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						showRandomApp(appsList);
					}
				});
			}
		});
		// Ad availability is checked once, at creation; the ad area stays hidden for this screen's
		// life if nothing is available then.
		if (CasualGameRenderAdController.isAdAvailable()) {
			launchAdView.setVisibility(View.VISIBLE);
			showRenderAd();
		}else{
			launchAdView.setVisibility(View.GONE);
		}
		EventReporter.getInstance().reportEvent("key_scene_dialog_show");
	}
	private void showRandomApp(List<Apps> appsList) {
		// On a null or empty list the card keeps its layout defaults and currentApp stays null.
		if (appsList==null||appsList.size()<=0){
			return;
		}
		Random random=new Random();
		// nextInt(size) returns 0 to size-1, e.g. 0 to 4 for five apps, so get never goes out of
		// range.
		int randomNumber=random.nextInt(appsList.size());
		Apps apps=appsList.get(randomNumber);
		if (apps==null){
			return;
		}
		currentApp = apps;
		String gameImgUrl = apps.getCover();
		Log.d("MMMMMM",gameImgUrl+"sss");
		String appIconUrl = apps.getLogo();
		String appDes = apps.getDesc();
		String appName = apps.getName();
		apps.getPkg();
		// Both images use RESOURCE disk caching, the same empty drawable while loading and on
		// error, and a center crop with 8dp rounded corners.
		Glide.with(MyApplication.initMainProcess())
		.load(gameImgUrl)
		.dontAnimate()
		.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
		.placeholder(R.drawable.empty_drawable)
		.error(R.drawable.empty_drawable)
		.transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8)))
		.into(gameImg);
		
		Glide.with(MyApplication.initMainProcess())
		.load(appIconUrl)
		.dontAnimate()
		.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
		.placeholder(R.drawable.empty_drawable)
		.error(R.drawable.empty_drawable)
		.transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8)))
		.into(appIconImg);
		// An empty description leaves the layout's text in place, while the name is always set.
		if (!TextUtils.isEmpty(appDes)) {
			appDesText.setText(appDes);
		}
		appNameText.setText(appName);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_launch_ad;
	}
	private void showRenderAd() {
		if (renderAdView != null) {
			renderAdView.showOrLoadAd(this, adPosId);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the game card registers this activity as its listener, so this is the one id
		// handled.
		if (v.getId() == R.id.game_content) {
			if (currentApp !=null){
				GameInfo gameBoxGameInfo = new GameInfo();
				GameManager.getInstance(LaunchAdActivity.this).fillGameInfo(gameBoxGameInfo, currentApp);
				Intent intent = new Intent(LaunchAdActivity.this, GameRunningActivity.class);
				intent.putExtra("jump_flag", "jump_from_push_click");
				intent.putExtra("extra.game", gameBoxGameInfo);
				startActivity(intent);
				reportGameClick(gameBoxGameInfo.name);
				// Finishing after startActivity removes this screen from the back stack, so Back
				// from the game does not return here.
				finish();
			}else {
				// Reached when the card is tapped before the background load finishes, or when no
				// app was found.
				ToastUtils.showToast("暂无该游戏信息！请稍后重试");
			}
		}
	}
	/**
	 * Sends the game name under "gamename"; a JSONException is only printed, so a failed report
	 * never stops the game launch.
	 */
	private void reportGameClick(String gameName){
		try {
			JSONObject obj = new JSONObject();
			obj.put("gamename", gameName);
			EventReporter.getInstance().reportWithJson("key_scene_dialog_cloud_game_click",obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
