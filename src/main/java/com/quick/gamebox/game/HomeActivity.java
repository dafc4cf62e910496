/*
 * Shows a paged list of games from GameBoxManager, fetching 20 at a time on worker threads and
 * merging each page into a map keyed by game id on the main thread. The handler turns each load
 * outcome into a numbered message, which dispatchMessage applies to the list, the loading layouts
 * and the error tip. A scroll-to-end listener asks for the next page, a tap on the failure layout
 * retries, and a game returned from another screen is updated in storage and replaced in the map.
 */
package com.quick.gamebox.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.adapter.GameListAdapter2;
import com.quick.gamebox.game.view.loadmore.LoadMoreListView;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.LinkedHashMap;
import java.util.List;

public class HomeActivity extends FragmentActivity implements View.OnClickListener{
	private LoadMoreListView listView;
	private GameListAdapter2 adapter;

	/**
	 * Created on the main thread, so every message and posted runnable, including the map updates,
	 * runs there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			HomeActivity.this.dispatchMessage(msg);
		};
	};

	private LinearLayout loadingLayout;
	private LinearLayout failLayout;

	private TextView errorTips;
	private FrameLayout loadingContainer;
	/**
	 * Keeps games in the order they first arrived; a repeated gid replaces the value without
	 * moving its entry. Its size is also the offset of the next page.
	 */
	private LinkedHashMap<Integer,GameInfo> gameMap;
	/** True while a page load is in flight; touched only on the main thread. */
	private boolean loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		gameMap = new LinkedHashMap<Integer, GameInfo>();

		initViews();

	}

	private void initViews(){
		loadingContainer = (FrameLayout) findViewById(R.id.loading_containar);
		failLayout = (LinearLayout) findViewById(R.id.fail_ll);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_ll);
		errorTips = (TextView) findViewById(R.id.network_error_tips);
		failLayout.setOnClickListener(this);
		listView = (LoadMoreListView) findViewById(R.id.game_list);
		// The map is always empty here because onCreate has just created it, so the loading
		// container shows.
		if(gameMap.size() == 0){
			loadingContainer.setVisibility(View.VISIBLE);
		}else{
			loadingContainer.setVisibility(View.GONE);
		}
		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadMore();
			}
		});
		// The adapter is given the map's values view and receives the same view again on each
		// successful load.
		adapter = new GameListAdapter2(this, gameMap.values());
		listView.setAdapter(adapter);
		loadGames();
	}

	private void loadMore(){
		// Marks more data as available again before loading, so an earlier "no more data" state is
		// cleared.
		listView.setHasMoreData(true);
		loadGames();
	}

	public void dispatchMessage(Message msg){
		switch (msg.what) {
		case 1://加载成功
			adapter.setData(gameMap.values());
			errorTips.setVisibility(View.GONE);
			//隐藏加载动画布局
			loadingContainer.setVisibility(View.GONE);
			listView.onLoadComplete();
			break;
		case 2://加载失败
			errorTips.setVisibility(View.VISIBLE);
			// A failed page shows the error tip for 3 seconds.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					errorTips.setVisibility(View.GONE);
				}
			}, 3000);
			listView.onLoadComplete();
			break;
		case 3://没有更多数据
			// Code 3 marks the end of the list; it does not end the load-more state as the other
			// codes do.
			listView.setHasMoreData(false);
			break;
		case 4://列表为空
			// Code 4 means nothing has loaded at all, so the full-screen container is shown with
			// the retry layout in place of the spinner.
			loadingLayout.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.VISIBLE);
			listView.onLoadComplete();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Swaps the retry layout back to the spinner and loads again from the current offset.
		if(v == failLayout){
			failLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			loadGames();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request 100 updates a game, and the game comes from the
		// "extra.game" extra.
		if(requestCode == 100 && resultCode == RESULT_OK){
			final GameInfo info = data.getParcelableExtra("extra.game");
			new Thread(){
				@Override
				public void run() {
					//更新游戏信息
					GameBoxManager.getInstance(HomeActivity.this).updateGameInfo(info);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The put runs on the main thread with the other map updates; a known
							// gid keeps its position and only its value changes.
							gameMap.put(info.gid, info);
							handler.sendEmptyMessage(1);
						}
					});
				};
			}.start();
		}
	}

	/**
	 * 加载游戏列表
	 */
	private void loadGames(){
		// A load already in progress is not duplicated; the flag is cleared on the main thread
		// when the page arrives.
		if(loading){
			return;
		}
		loading = true;
		// The offset is taken from the number of games already held; with 40 loaded, the next
		// query asks for 20 starting at 40.
		final int offset = gameMap.size();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final List<GameInfo> list = GameBoxManager.getInstance(HomeActivity.this).queryGameList(offset, 20);
				handler.post(new Runnable() {
					@Override
					public void run() {
						loading = false;
						// A non-empty page is merged and shown. An empty page after earlier data
						// means the end of the list. An empty map means nothing has loaded at all.
						// Any other case, a null page after earlier data, counts as a failure. The
						// end-of-list and failure messages are sent after one second.
						if(list != null && list.size() > 0){
							for(GameInfo game : list){
								gameMap.put(game.gid, game);
							}
							handler.sendEmptyMessage(1);
						}else if(list != null && list.size() == 0 && gameMap.size() > 0){
							handler.sendEmptyMessageDelayed(3, 1000);
						}else if(gameMap.size() == 0){
							handler.sendEmptyMessage(4);
						}else{
							handler.sendEmptyMessageDelayed(2, 1000);
						}
					}
				});
			}
		}).start();
	}
}
