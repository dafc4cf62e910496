/*
 * Plays one video, which is either a local file path or an http(s) URL passed in EXTRA_PATH, or a
 * content URI from an intent whose MIME type contains "video". onCreate resolves the path on a
 * worker thread. Back on the main thread it picks the orientation from the video size, and
 * initView then wires the player view's back, edit, share, delete, pause and buffering callbacks.
 * pausePlayer stores the position and play state in mLockOrHomePosition and mLockOrHomePlaying,
 * and resumePlayer replays them on the next onStart; mPaused makes sure only the first pause is
 * recorded. A local broadcast closes the screen when its video is deleted elsewhere, and the
 * global float windows are dismissed in onStart and shown again in onStop.
 */
package com.zensavan.videoandsetting.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.R;
import com.zensavan.Analytics;
import com.zensavan.andpermission.Permissions;
import com.zensavan.base.BaseActivity;
import com.zensavan.floatingwindow.GlobalFloatWindowManager;
import com.zensavan.RecorderLauncher;
import com.zensavan.permission.PermissionRequester;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecordFlags;
import com.zensavan.util.Size;
import com.zensavan.util.UriUtils;
import com.zensavan.util.VideoActions;
import com.zensavan.videoandsetting.provider.MediaEntityProvider;
import com.zensavan.videoandsetting.provider.VideoInfoProvider;
import com.zensavan.videoandsetting.provider.entity.MediaEntity;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.saving.VideoEditProgressDialog;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play media
 */
public class PlayerActivity extends BaseActivity implements BaseMediaPlayer.OnControllerVisibilityChangeListener {

	private static final String TAG = "PlayerActivity";

	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_FROM = "from";
	/**
	 * Values carried in EXTRA_FROM; in this class only the notification and record-finish-dialog
	 * values change behaviour, by showing the controller when playback completes.
	 */
	public static final String EXTRA_FROM_RECORD_FINISH_DIALOG = "dialog";
	public static final String EXTRA_FROM_NOTIFICATION = "notification";
	public static final String EXTRA_FROM_VIDEO_EDIT_RESULT = "editResult";
	public static final String EXTRA_FROM_RECEIVE_AD = "receivead";
	public static final String EXTRA_FROM_LOCAL_VIDEO = "localVideo";
	/**
	 * The scheme is lowercased before comparison, so "HTTP", "http" and "https" all count as
	 * network URLs.
	 */
	private static final String PREFIX_HTTP = "http";

	/**
	 * File path, URI path or URL; if it is still empty after resolution, the activity shows an
	 * error toast and finishes.
	 */
	private String mPath;
	/**
	 * Written by pausePlayer and read by resumePlayer; a position of 0 means nothing is restored.
	 */
	private boolean mLockOrHomePlaying = false;
	private int mLockOrHomePosition;
	private VideoInfo mVideoInfo;
	private String mFrom;
	private Uri mUri;
	private boolean mIsPortrait = true;
	/**
	 * Stays true only for MIME-typed intents; those play through mUri and never get a delete
	 * button.
	 */
	private boolean mExternal = true;
	DuVideoPlayer mMediaPlayer;
	private View mLoadingView;
	/**
	 * Play state captured just before the delete dialog opens; PlayerDeleteCallback reads it to
	 * decide whether to restart.
	 */
	boolean mIsPlaying;
	private VideoEditProgressDialog mEditProgressDialog;
	/**
	 * Blocks a second share flow while one is open; PlayerShareCallback clears it on a share click
	 * or cancel.
	 */
	boolean mHasShowShare = false;
	private boolean isNetWorkUrl = false;
	/**
	 * Set by pausePlayer and cleared by resumePlayer, so repeated pauses do not overwrite the
	 * saved state.
	 */
	private boolean mPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setNavVisibility(true);
		setContentView(R.layout.durec_player_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		// Path resolution and the media lookup run on a worker thread, and all view work is posted
		// back to the main thread; mMediaPlayer therefore stays null until initView runs.
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				getVideoPath(intent);
				ThreadHelper.runOnMain(new Runnable() {
					@Override
					public void run() {
						if(TextUtils.isEmpty(mPath)) {
							finish();
							ToastUtil.showLongToast(PlayerActivity.this, android.R.string.VideoView_error_text_unknown);
							return;
						}

						// Network URLs skip the size probe, so they always open in portrait.
						if (!isNetWorkUrl) {
							Size videoSize = FileUtils.getVideoSize(mPath);
							toggleVideoFullScreen(videoSize.getWidth(), videoSize.getHeight());
						}

						initView();
					}
				});
			}
		});
		// The receiver is registered before mPath is known; until then a delete broadcast only
		// matches a null path.
		registerReceiver();
		Analytics.getInstance().onEvent("video_play_page_show");
	}

	private void getVideoPath(Intent intent) {
		// This holds the intent's MIME type, so for example "video/mp4" takes the external branch.
		String action = intent.getType();
		if (!TextUtils.isEmpty(action) && action.contains("video")) {
			Uri localUri = intent.getData();
			if (localUri != null) {
				mUri = localUri;
				// A resolved file path is preferred. Otherwise the raw URI path is used, and
				// mExternal stays true, so playback still goes through mUri.
				String localPath = UriUtils.getPathFromUri(this, mUri);
				if(!TextUtils.isEmpty(localPath)) {
					mPath = localPath;
				}else {
					mPath = mUri.getPath();
				}

			}
		} else {
			mPath = intent.getStringExtra(EXTRA_PATH);
			mExternal = false;
			// A plain file path has no scheme and stays local, while a URL with scheme "HTTPS"
			// becomes a network stream.
			String scheme = TextUtils.isEmpty(mPath) ? null : Uri.parse(mPath).getScheme();
			if(!TextUtils.isEmpty(scheme) && scheme.toLowerCase().startsWith(PREFIX_HTTP)) {
				isNetWorkUrl = true;
			}
		}
		// A missing path is handled by the caller, which finishes the activity
		if (!TextUtils.isEmpty(mPath)) {
			// If no media entity is found, mVideoInfo stays null, and the share button then does
			// nothing.
			MediaEntity info = MediaEntityProvider.getVideoEntity(this, new File(mPath));
			if (info != null) {
				mVideoInfo = VideoInfoProvider.getVideoInfo(info);
			}
		}
		mFrom = intent.getStringExtra(EXTRA_FROM);
	}

	private void initView() {
		mMediaPlayer = (DuVideoPlayer) findViewById(R.id.media_player);
		mLoadingView = findViewById(R.id.media_controller_loading);
		if (mExternal) {
			mMediaPlayer.setVideoURI(mUri);
		} else {
			mMediaPlayer.setVideoPath(mPath);
		}
		mMediaPlayer.start();
		mMediaPlayer.setOnControllerVisibilityChangeListener(this);
		mMediaPlayer.setOnErrorListener((mp, what, extra, message) -> {
			showErrorDialog(what);
			return true;
		});
		mMediaPlayer.setOnBackClickListener(view -> finish());
		// Only non-network sources get edit, share and delete; network streams get the buffering
		// listener instead.
		if (!isNetWorkUrl) {
			mMediaPlayer.setOnCutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reportWithClickEvent("edit");
					PermissionRequester.requestPermissions(PlayerActivity.this, granted -> {
						if (granted) {
							VideoActions.mergeVideo(PlayerActivity.this, mPath);
						}
					}, "player_video_edit", Permissions.PermissionGroups.storage);
					// finish() is called without waiting for the permission result.
					finish();
				}
			});
			mMediaPlayer.setOnShareClickListener(view -> {
				reportWithClickEvent("share");
				if(null == mVideoInfo) {
					return;
				}
				// Pausing happens before the mHasShowShare check, so a repeated tap still pauses
				// but opens nothing new; pausePlayer ignores the call if already paused.
				pausePlayer();
				if(mHasShowShare) {
					return;
				}
				mHasShowShare = true;
				PlayerShareCallback shareCallback = new PlayerShareCallback(PlayerActivity.this);
				if(null != mVideoInfo) {
					VideoActions.loadVideo(PlayerActivity.this, mVideoInfo, shareCallback);
				}
			});
			if(!mExternal) {
				mMediaPlayer.setOnDeleteClickListener(view -> {
					reportWithClickEvent("delete");
					// The state is stored on the activity because the delete callback runs later
					// and needs it to resume.
					mIsPlaying = mMediaPlayer.isPlaying();
					if(mIsPlaying) {
						mMediaPlayer.pause();
					}
					VideoActions.deleteVideo(PlayerActivity.this, mPath, new PlayerDeleteCallback(PlayerActivity.this));
				});
			}
		}else {
			// Buffering start hides the play button and shows the spinner, and buffering end
			// reverses this; returning false leaves the event unconsumed.
			mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
				switch (what) {
					case MediaPlayer.MEDIA_INFO_BUFFERING_START:
						if (mMediaPlayer != null) {
							mMediaPlayer.setPlayBtnVisibility(false);
						}
						setLoadingVisibility(true);
						break;
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
						if (mMediaPlayer != null) {
							mMediaPlayer.setPlayBtnVisibility(true);
						}
						setLoadingVisibility(false);
						break;
				}
				return false;
			});
		}
		// Preparation ends the initial loading state that began after start() was called on an
		// unprepared source.
		mMediaPlayer.setOnPreparedListener(mp -> {
			if(mMediaPlayer != null) {
				mMediaPlayer.setPlayBtnVisibility(true);
				setLoadingVisibility(false);
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (TextUtils.equals(mFrom, EXTRA_FROM_NOTIFICATION)
						|| TextUtils.equals(mFrom, EXTRA_FROM_RECORD_FINISH_DIALOG)) {
					mMediaPlayer.show();
				}
			}
		});
		mMediaPlayer.setOnPauseClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				} else {
					mMediaPlayer.start();
				}
				// Refreshes the pause/play icon after the toggle.
				mMediaPlayer.updatePausePlay();
			}
		});
		mMediaPlayer.setMediaPlayerLayoutParams();
	}

	/**
	 * Sends a click analytics event; a JSONException from put is printed and the event is dropped.
	 */
	private void reportWithClickEvent(String action) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("click", action);
			Analytics.getInstance().onEvent("video_play_page_all_click", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * INVISIBLE keeps the spinner's layout space, so the controls do not shift.
	 */
	private void setLoadingVisibility(boolean visibility) {
		if (mLoadingView != null) {
			mLoadingView.setVisibility(visibility? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void showErrorDialog(int what) {
		// Only the progressive-playback error gets its own message; every other error code shows
		// the generic text.
		int messageResId = what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ? android.R.string.VideoView_error_text_invalid_progressive_playback : android.R.string.VideoView_error_text_unknown;
		CustomDialog dlg = new CustomDialog(this);
		dlg.showTitle(false);
		dlg.showCloseButton(false);
		View emojiView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
		ImageView emojiIcon = ((ImageView) emojiView.findViewById(R.id.emoji_icon));
		emojiIcon.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
		View emojiTitle = emojiView.findViewById(R.id.emoji_title);
		emojiTitle.setVisibility(View.GONE);
		TextView message = (TextView) emojiView.findViewById(R.id.emoji_message);
		message.setText(messageResId);
		dlg.setView(emojiView);
		dlg.setPositiveButton(android.R.string.VideoView_error_button,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Every way of dismissing the dialog, including the button and back, closes the player;
		// touches outside the dialog are ignored.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				PlayerActivity.this.finish();
			}
		});
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	private void setNavVisibility(boolean visibility) {
		int systemUiFlags;
		// Hiding adds low-profile, hide-navigation, fullscreen and immersive flags; showing keeps
		// only the layout flags, so the content still lays out behind the bars.
		if (!visibility) {
			systemUiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		} else {
			systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}

		getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This stays true only between onStart and onStop.
		RecordFlags.playerForeground = true;
		resumePlayer();
		hideFloatWindowIfNeed();
	}

	/**
	 * This is package-private so PlayerShareCallback can call it. For example, if the video was
	 * paused at 12000 ms while playing, it seeks to 12000 and starts; if it was paused while
	 * stopped, it only seeks.
	 */
	final void resumePlayer() {
		mPaused = false;
		if(mLockOrHomePosition > 0) {
			mMediaPlayer.seekTo(mLockOrHomePosition);
			if(mLockOrHomePlaying) {
				mMediaPlayer.start();
			}
		}
	}

	private void hideFloatWindowIfNeed() {
		GlobalFloatWindowManager.dismiss(2);
		// Window 8 is left open when RecordFlags.floatWindowShown is set.
		if(!RecordFlags.floatWindowShown){
			GlobalFloatWindowManager.dismiss(8);
		}
		GlobalFloatWindowManager.dismiss(126);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pausePlayer();
	}

	/**
	 * Only the first call after a resume records state. If the share button paused a playing
	 * video, a later onPause would otherwise save isPlaying as false and lose the resume.
	 */
	private void pausePlayer() {
		if(!mPaused && mMediaPlayer != null) {
			mPaused = true;
			mLockOrHomePosition = mMediaPlayer.getCurrentPosition();
			mLockOrHomePlaying = mMediaPlayer.isPlaying();
			mMediaPlayer.pause();
		}
	}

	private void showFloatWindowIfNeed() {
		Bundle bundles = new Bundle();
		bundles.putBoolean("open_menu",false);
		GlobalFloatWindowManager.show(PlayerActivity.this, 126,bundles);
	}

	@Override
	protected void onStop() {
		super.onStop();
		RecordFlags.playerForeground = false;
		// The float window is shown only when RecorderLauncher.isAllNeeded() returns false.
		if(!RecorderLauncher.isAllNeeded()) {
			showFloatWindowIfNeed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			// The null check covers teardown before the posted initView has run.
			mMediaPlayer.stop();
		}
		unregisterReceiver();
	}

	@Override
	public void finish() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		super.finish();
	}

	@Override
	public String getActivityAlias() {
		return "player";
	}

	/**
	 * Set the orientation according to the video size.
	 *
	 * @param width
	 *            video width
	 * @param height
	 *            video height
	 */
	private void toggleVideoFullScreen(int width, int height) {
		// Landscape is chosen only for a strictly wider frame with both sides non-zero: 1920x1080
		// gives landscape, while 1080x1920, a square or 0x0 gives portrait.
		if (width > height && width != 0 && height != 0) {
			mIsPortrait = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			mIsPortrait = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After rotation the player recomputes its layout for the new window size.
		getWindow().getDecorView().invalidate();

		if (mMediaPlayer != null) {
			mMediaPlayer.setMediaPlayerLayoutParams();
		}
	}

	@Override
	public void onControllerVisibilityChange(int visibility) {
		// A visible controller shows the system bars, an invisible one hides them immersively, and
		// GONE changes nothing.
		if (visibility == View.VISIBLE) {
			setNavVisibility(true);
		} else if (visibility == View.INVISIBLE) {
			setNavVisibility(false);
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelvalix.recorder.action.DELETE_VIDEO");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}

	private void unregisterReceiver() {
		try {
			// Any failure during unregistering is swallowed.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		}catch (Exception e) {}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.pelvalix.recorder.action.DELETE_VIDEO".equals(intent.getAction())) {
				String path = intent.getStringExtra("key_video_path");
				// The screen closes only when the deleted path exactly equals the one being
				// played.
				if(TextUtils.equals(path, mPath)) {
					finish();
				}
			}
		}
	};

	/**
	 * FLAG_ACTIVITY_NEW_TASK allows a non-activity context, and FLAG_ACTIVITY_CLEAR_TOP clears
	 * activities above an existing player in the task.
	 */
	public static void startPlayerActivity(Context context, String path, String from) {
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.putExtra(PlayerActivity.EXTRA_PATH, path);
		intent.putExtra(PlayerActivity.EXTRA_FROM, from);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * With no EXTRA_FROM, mFrom is null, so completion never shows the controller.
	 */
	public static void startPlayerActivity(Context context, String path) {
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.putExtra(PlayerActivity.EXTRA_PATH, path);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
