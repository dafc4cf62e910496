/*
 * Shows a remote device's audio and video stream in a fragment and sends local touches and key
 * presses back to it through a Player. Connect takes or creates the Player, registers an event
 * listener and runs PlayTask. The start result and the Player's later int events are posted to
 * playMessageHandler, where showPlayResultCode and showPlayEventHandlerOnEventII handle them.
 * Video buffers go to a VideoDecoder that feeds a YuvRenderer on a GLSurfaceView, and audio
 * buffers go to an AudioPlayer2. reconnectionCount is a shared budget of three retries: reConnect
 * spends it, the first data buffer and frame-rate events refill it, and a failure with nothing
 * left is reported through PlayCallback.
 */
package com.brivitor.playsdk.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gc.brivitor.Player;
import com.brivitor.playsdk.widget.PlayerEventHandler;

import java.nio.ByteBuffer;

import elvetia.gamebox.AudioPlayer2;
import elvetia.gamebox.AvEncoder;
import elvetia.gamebox.ByteBufferUtil;
import elvetia.gamebox.DecoderListener;
import elvetia.gamebox.DecoderLog;
import elvetia.gamebox.MediaCodecUtils;
import elvetia.gamebox.NetworkUtil;
import elvetia.gamebox.OrientationHelper;
import elvetia.gamebox.PlayCallback;
import elvetia.gamebox.PlayError;
import elvetia.gamebox.PlaySdkManager;
import elvetia.gamebox.PlayerSurfaceView;
import elvetia.gamebox.SwitchQualityListener;
import elvetia.gamebox.ToastUtils;
import elvetia.gamebox.ValueChangeListener;
import elvetia.gamebox.VideoDecoder;
import elvetia.gamebox.YuvRenderer;

/**
 * Also listens for system UI visibility changes, so that displayMetrics, which the touch mapping
 * reads, stays current.
 */
public final class PlayFragment extends Fragment implements
		View.OnSystemUiVisibilityChangeListener {
	boolean startFlag = false;
	/**
	 * True from the start of Connect until stopPlay. It makes Connect run once per session and
	 * stopPlay act once, and onEventPI drops buffers while it is false.
	 */
	boolean connectFlag = false;
	/** 是否使用 YUV 方式渲染 */
	private static final boolean USE_YUV = true;
	private PlayerSurfaceView playerSurfaceView = null;
	private GLSurfaceView mGLSurfaceView;
	private Player fingerPlayer = null;
	/**
	 * Size of the remote video in pixels, set by 0x5410 events. Both stay 0 until the first such
	 * event, and the layout handler and startScreenRecord check for that.
	 */
	private int origWidth = 0;
	private int origHeight = 0;
	private PlayTask playTask = null;
	private AudioPlayer2 audioPlayerHandler;
	private SurfaceTexture surfaceTexture;
	private VideoDecoder videoPlayerHandler;
	private YuvRenderer mGLYUVFrameRender;
	private Player.EventListener eventHandler;
	protected Context mContext;
	private PlayCallback playCallback;
	private ValueChangeListener countdownListener;
	private SwitchQualityListener onSwitchQualityListener;
	private PlaySdkManager playSDKManager;
	/**
	 * Set once the decoder reports its first frame; audio is only queued after that.
	 */
	private boolean isCallbacked = false;
	/**
	 * Makes decoderAbnormal report only the first decoder failure.
	 */
	private boolean isReport = false;
	private DecoderListener decodingAbnormalListener;
	/**
	 * Set by onConfigurationChanged, so the next successful connect result is reported with code 2
	 * instead of 0 or 1.
	 */
	private boolean isChangeScreenDir = false;
	/**
	 * Remaining reconnect budget. 3 means no retry has been spent (isFirstConnect), and each retry
	 * takes one. It is refilled to 3 by the first data buffer, by the 0x5419 event and by
	 * resetValue.
	 */
	private int reconnectionCount = 3;
	/**
	 * True between onResume and onPause. It gates audio output, orientation changes and which
	 * timer runs.
	 */
	private boolean isResumedStatus;
	private FrameLayout countDownLayout;
	private TextView countDownTextView;

	private DownstageTimer downstageTimer;
	private BackstageTimer backstageTimer;
	/**
	 * 断开后重新连接次数
	 */
	private int reConnectNum;
	/**
	 * 连接断开次数
	 */
	private int disConnectNum;

	private FrameLayout rootLayout;
	private int mFragmentWidth;
	private int mFragmentHeight;
	/**
	 * True while no session runs. Result and event messages are ignored while it is set, so
	 * messages that arrive late, after stopPlay, do nothing.
	 */
	private boolean isStoped = true;
	private AvEncoder mScreenRecord;
	/**
	 * Refreshed on configuration, layout and system UI changes; isLandscape reads it to decide how
	 * touches are rotated.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * The first audio buffer only creates and starts the AudioPlayer2; its own data is not queued.
	 */
	private boolean isAudioFirstFrame = true;
	/**
	 * Lets onEventPI refill the retry budget once per session, on the first buffer that arrives.
	 */
	private boolean isFirstBuffer = true;
	/**
	 * Last orientation and surface size applied by the layout handler, so that it only rewrites
	 * the layout params when one of them changes.
	 */
	private int mLastVideoOrientation = -1;
	private int mLastSurfaceWidth;
	private int mLastSurfaceHeight;
	/**
	 * Message 1 resizes the player surface for the current video size. It is sent when the
	 * resolution changes and on orientation events.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					if (playerSurfaceView != null) {
						if (OrientationHelper.getScreenMode() == Configuration.ORIENTATION_PORTRAIT) {
							if (playerSurfaceView != null && origWidth > 0 && origHeight > 0) {
								int minSize = 0;
								FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerSurfaceView.getLayoutParams();
								int lastWidth = layoutParams.width;
								int lastHeight = layoutParams.height;

								DecoderLog.debug("mHandler lastWidth = " + lastWidth + " , lastHeight = " + lastHeight);

								// Before any size has been set, the params hold MATCH_PARENT or
								// WRAP_CONTENT, which are negative, so the fragment's measured
								// size is used instead.
								if (lastWidth <= 0 || lastHeight <= 0) {
									lastWidth = mFragmentWidth;
									lastHeight = mFragmentHeight;
								}

								// minSize is the shorter side of the available area.
								if (lastWidth < lastHeight) {
									minSize = lastWidth;
								} else {
									minSize = lastHeight;
								}
								// Skips the relayout when the size and the orientation are the
								// same as last time.
								if (mLastSurfaceWidth != lastWidth || mLastSurfaceHeight != lastHeight || mLastVideoOrientation != OrientationHelper.getOrientation()) {
									if (OrientationHelper.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
										// Fits the video's height to the shorter side and scales
										// the width by the aspect ratio. With 1080x1920 available
										// and a 720x1280 video, the height is 1080 and the width
										// is 1080*720/1280 = 607.
										layoutParams.height = minSize;
										layoutParams.width = minSize * origWidth / origHeight;
										layoutParams.gravity = Gravity.CENTER;
										rootLayout.setBackgroundColor(Color.BLACK);

										DecoderLog.debug("mHandler layoutParams.width = " + layoutParams.width + " , layoutParams.height = " + layoutParams.height);
										playerSurfaceView.setLayoutParams(layoutParams);
									} else {
										// In landscape the surface fills the parent. The params
										// are read back so that the cache below stores
										// MATCH_PARENT.
										playerSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
										layoutParams = (FrameLayout.LayoutParams) playerSurfaceView.getLayoutParams();
									}
									mLastSurfaceWidth = layoutParams.width;
									mLastSurfaceHeight = layoutParams.height;
								}
							}
						}
						// Gives the surface view this handler and records the orientation even
						// when the size did not change.
						playerSurfaceView.setHandler(mHandler);
						mLastVideoOrientation = OrientationHelper.getOrientation();
					}
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Turns local key and touch input into Player events in video pixel coordinates; the arrays
	 * are rebuilt for every touch event.
	 */
	private PlayerEventHandler playerEventHandler = new PlayerEventHandler() {

		private int mCountPoint;
		private int mX[];
		private int mY[];
		private float force[];

		@Override
		public void setOnKeyDown(int keyCode, final KeyEvent event) {
			if (fingerPlayer != null) {
				try {
					// Key events carry the hardware scan code, not the keyCode. 1 marks a press
					// and 2, below, a release.
					fingerPlayer.sendKeyEvent(1, event.getScanCode());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void setOnKeyUp(int keyCode, final KeyEvent event) {
			if (fingerPlayer != null) {
				try {
					fingerPlayer.sendKeyEvent(2, event.getScanCode());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void setOnTouchEvent(final MotionEvent event) {
			// Each touch restarts the idle timer while resumed and hides the countdown overlay.
			resetTimer(isResumedStatus);
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			// Ratio of view pixels to video pixels on each axis; touch coordinates are divided by
			// these factors.
			float x_width = 0;
			float y_height = 0;
			// 视频的实际大小
			int videoWidth = origWidth;
			int videoHeight = origHeight;

			// 视频显示的view的大小
			int width = mGLSurfaceView.getWidth();
			int height = mGLSurfaceView.getHeight();
			// Portrait video on a portrait screen maps straight across. A 1080x1920 view over a
			// 720x1280 video gives 1.5 on both axes, so a touch at (540, 960) becomes (360, 640).
			if (OrientationHelper.getOrientation() == Configuration.ORIENTATION_PORTRAIT && OrientationHelper.getScreenMode() == Configuration.ORIENTATION_PORTRAIT) {
				x_width = width / (1.0F * videoWidth);
				y_height = height / (1.0F * videoHeight);
			} else {
				// In other cases the axes are swapped when the video's long side runs along the
				// display's short side, so each factor divides by the video edge that is shown
				// along that view axis.
				if (origWidth < origHeight) {
					if (!isLandscape(displayMetrics)) {
						x_width = width / (1.0F * origWidth);
						y_height = height / (1.0F * origHeight);
					} else {
						x_width = width / (1.0F * origHeight);
						y_height = height / (1.0F * origWidth);
					}
				} else {
					if (isLandscape(displayMetrics)) {
						x_width = width / (1.0F * origWidth);
						y_height = height / (1.0F * origHeight);
					} else {
						x_width = width / (1.0F * origHeight);
						y_height = height / (1.0F * origWidth);
					}
				}
			}

			// One slot per pointer currently down, with its pressure sent alongside.
			mCountPoint = event.getPointerCount();
			mX = new int[mCountPoint];
			mY = new int[mCountPoint];
			force = new float[mCountPoint];
			if (OrientationHelper.getOrientation() == Configuration.ORIENTATION_PORTRAIT
					&& OrientationHelper.getScreenMode() == Configuration.ORIENTATION_PORTRAIT) {
				for (int i = 0; i < mCountPoint; i++) {
					if (i < mCountPoint) {
						force[i] = event.getPressure(i);
						mX[i] = (int) (event.getX(i) / x_width);
						mY[i] = (int) (event.getY(i) / y_height);
					} else {
						mX[i] = -1;
						mY[i] = -1;
						force[i] = 0.0f;
					}
				}

			} else {
				for (int i = 0; i < mCountPoint; i++) {
					if (i < mCountPoint) {
						force[i] = event.getPressure(i);
						if (origWidth < origHeight) {
							// On a landscape display a portrait video is rotated. With a 1920x1080
							// view and a 720x1280 video both factors are 1.5, so a touch at (300,
							// 150) becomes x = 720 - 150/1.5 = 620 and y = 300/1.5 = 200.
							if (!isLandscape(displayMetrics)) {
								mX[i] = (int) (event.getX(i) / x_width);
								mY[i] = (int) (event.getY(i) / y_height);
							} else {
								// 竖向视频在横屏上显示时旋转坐标
								mX[i] = (int) (origWidth - (event.getY(i) / y_height));
								mY[i] = (int) ((event.getX(i) / x_width));
							}
						} else {
							mX[i] = (int) (event.getX(i) / x_width);
							mY[i] = (int) (event.getY(i) / y_height);
						}
					} else {
						mX[i] = -1;
						mY[i] = -1;
						force[i] = 0.0f;
					}
				}
			}
			// When a finger lifts, that pointer's slot is marked -1 with force -1. Its id is
			// clamped to the last slot because ids can exceed the current count.
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
					|| event.getActionMasked() == MotionEvent.ACTION_UP) {
				int index = event.getActionIndex();
				int pointerId = event.getPointerId(index);
				if (pointerId >= mCountPoint) {
					pointerId = mCountPoint - 1;
				}
				if (pointerId >= 0 && pointerId < mCountPoint) {
					mX[pointerId] = -1;
					mY[pointerId] = -1;
					force[pointerId] = -1.0f;
				}
			}
			// Codes sent: 4 when a first or extra finger goes down, 8 for a move, and 16 for the
			// final lift, with count 0 and every coordinate -1. Other actions send nothing.
			switch (action) {
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_DOWN:
					if (fingerPlayer != null)
						fingerPlayer.sendPadTouchEvent(4, mCountPoint, mX, mY, force);
					break;
				case MotionEvent.ACTION_MOVE:
					if (fingerPlayer != null)
						fingerPlayer.sendPadTouchEvent(8, mCountPoint, mX, mY, force);
					break;
				case MotionEvent.ACTION_UP:
					for (int i = 0; i < mCountPoint; i++) {
						mX[i] = -1;
						mY[i] = -1;
					}
					if (fingerPlayer != null)
						fingerPlayer.sendPadTouchEvent(16, 0, mX, mY, force);
					break;
			}
		}
	};
	/**
	 * Runs results and events on the thread that created the fragment. releaseData empties it and
	 * sets it to null, and every poster checks for null, so posts that come later are dropped.
	 */
	Handler playMessageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MESSAGE_WHAT.PLAY_FINISH:
					showPlayResultCode(msg.obj);
					break;
				case MESSAGE_WHAT.FIRST_FRAME_CALLBACK:
					if (playCallback != null) {
						DecoderLog.debug("FIRST_FRAME_CALLBACK");
						playCallback.onConnected();
					}
					break;
				case MESSAGE_WHAT.TIPS_NETWORK_EVENT:
					ToastUtils.showToast(mContext,
							"您现在用的是非WIFI，会产生很多流量");
					break;
				case MESSAGE_WHAT.PLAY_EVENT_HANDLER_ON_EVENT_II:
					showPlayEventHandlerOnEventII(msg.obj);
					break;
				default:
					break;
			}
		}

		;
	};

	/**
	 * Attaches the YUV renderer to mGLSurfaceView and routes the view's touch and key input to
	 * playerEventHandler. mGLSurfaceView must already exist, which onCreateView ensures.
	 */
	private void initYuvRender() {
		mGLYUVFrameRender = new YuvRenderer(mGLSurfaceView);
		mGLSurfaceView.setRenderer(mGLYUVFrameRender);
		// Frames are drawn only when a render is requested, not continuously.
		mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGLSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (playerEventHandler != null) {
					playerEventHandler.setOnTouchEvent(event);
				}
				// Touches are always consumed, so the view keeps receiving the rest of each
				// gesture.
				return true;
			}
		});
		// Keys (a game pad's buttons) go to the device like touches; back stays with the activity.
		mGLSurfaceView.setFocusableInTouchMode(true);
		// Focus is needed for the key listener to get events after the user has touched the
		// screen.
		mGLSurfaceView.requestFocus();
		mGLSurfaceView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (playerEventHandler == null || keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					playerEventHandler.setOnKeyDown(keyCode, event);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					playerEventHandler.setOnKeyUp(keyCode, event);
				}
				return true;
			}
		});
	}

	/**
	 * True only before any retry has been spent in this session.
	 */
	private boolean isFirstConnect() {
		return reconnectionCount == 3;
	}

	private boolean isHasReconnectCount() {
		return reconnectionCount > 0;
	}

	/**
	 * Compares the last stored display size, not the current configuration.
	 */
	private boolean isLandscape(DisplayMetrics metrics) {
		return (metrics.widthPixels > metrics.heightPixels);
	}

	/**
	 * Returns true for statuses 0x00020001 through 0x00020007 and for the six other listed codes.
	 * showPlayEventHandlerOnEventII reports any other failure at once.
	 */
	private boolean isNeedReconnect(int status) {
		if (status >= 0x00020001 && status <= 0x00020007 || status == 0x00030014 || status == 0x00010005
				|| status == 0x00002005 || status == 0x00004004 || status == 0x00003004 || status == 0x00003005) {
			return true;
		}
		return false;
	}

	/**
	 * Retries after delay ms on playMessageHandler. The budget is taken when the retry runs, and
	 * nothing is scheduled once releaseData has set the handler to null.
	 */
	private void onDelayOperation(long delay) {
		DecoderLog.debug("onDelayOperation:" + delay + "ms");
		DecoderLog.info("delay " + delay + "ms reconnection!");
		if (playMessageHandler == null) {
			return;
		}
		playMessageHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				reconnectionCount--;
				stopPlay();
				Connect();
			}
		}, delay);
	}

	/**
	 * Retries at once when the network type is anything other than 177. While the network is still
	 * connecting, or when the type is 177, it waits 1500 ms instead. Every path counts one more
	 * reconnect.
	 */
	private void reConnect() {
		DecoderLog.debug("reConnect");
		if (NetworkUtil.isNetworkConnecting(mContext)) {
			DecoderLog.info("reConnect networkState :Connecting");
		} else if (NetworkUtil.getNetworkType(mContext) != 177) {
			DecoderLog.info("reConnect networkState :Connected");
			reconnectionCount--;
			reConnectNum++;
			stopPlay();
			Connect();
			return;
		} else {
			DecoderLog.info("reConnect networkState :No network");
			// The no-network toast is shown only while no retry has been spent yet.
			if (reconnectionCount == 3) {
				ToastUtils.showToast(mContext, "无网络可用，请连接!");
			}
		}
		reConnectNum++;
		onDelayOperation(1500);
	}

	/**
	 * Frees everything the fragment holds. onDestroy calls it after stopPlay, so the Player is
	 * stopped before it is destroyed.
	 */
	private void releaseData() {
		if (fingerPlayer != null) {
			fingerPlayer.destory();
		}
		if (playerSurfaceView != null) {
			playerSurfaceView.setHandler(null);
			playerSurfaceView.release();
		}
		if (playMessageHandler != null) {
			// Removing pending messages drops queued reconnects and delayed stopPlay calls. The
			// field set to null then turns later posts from PlayTask and the Player listener into
			// no-ops.
			playMessageHandler.removeCallbacksAndMessages(null);
			playMessageHandler = null;
		}
		if (playCallback != null) {
			playCallback = null;
		}
		if (countdownListener != null) {
			countdownListener = null;
		}
		if (onSwitchQualityListener != null) {
			onSwitchQualityListener = null;
		}
		if (audioPlayerHandler != null) {
			audioPlayerHandler.release();
			audioPlayerHandler = null;
		}
		if (playerEventHandler != null) {
			playerEventHandler = null;
		}
		if (videoPlayerHandler != null) {
			videoPlayerHandler.release();
		}
		if (decodingAbnormalListener != null) {
			decodingAbnormalListener = null;
		}
		if (downstageTimer != null) {
			downstageTimer.cancel();
		}
		if (backstageTimer != null) {
			backstageTimer.cancel();
		}
		if (eventHandler != null) {
			eventHandler = null;
		}
	}

	/**
	 * When resumed, it restarts the idle timer from full, hides the countdown and cancels the
	 * background timer. When paused, it cancels the idle timer and starts the background one.
	 */
	private void resetTimer(boolean isResumed) {
		if (isResumed) {
			if (downstageTimer != null) {
				downstageTimer.cancel();
				downstageTimer.start();
			}
			if (countDownLayout != null) {
				if (countDownLayout.getVisibility() == View.VISIBLE) {
					countDownLayout.setVisibility(View.GONE);
				}
			}
			if (backstageTimer != null) {
				backstageTimer.cancel();
			}
		} else {
			if (downstageTimer != null) {
				downstageTimer.cancel();
			}
			if (backstageTimer != null) {
				backstageTimer.start();
			}

		}
	}

	/**
	 * Only a real size change triggers a relayout through message 1.
	 */
	private void resolutionChanged(int width, int height) {
		if (origWidth != width || origHeight != height) {
			origWidth = width;
			origHeight = height;
			mHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Handles Player events that onEventII posts as {event, param1, param2}; it does nothing once
	 * the session has stopped.
	 */
	private void showPlayEventHandlerOnEventII(Object obj) {
		if (isStoped) {
			return;
		}
		int[] objs = (int[]) obj;
		// Arrays of any length other than 3 are ignored.
		if (objs != null && objs.length != 3) {
			return;
		}
		DecoderLog.info("showPlayEventHandlerOnEventII:" + objs[0] + " , " + objs[1] + " , " + objs[2]);
		switch (objs[0]) {
			case 0x3400:// 连接控制失败
				stopPlay();
				dealConnectOrPlayingFailed(0x3400, "连接控制失败");
				break;
			// An event whose code equals PLAY_EVENT_HANDLER_ON_EVENT_II carries a status in
			// objs[1] and a flag in objs[2]. With flag 1 it retries while budget remains. With any
			// other flag it counts a disconnect and retries only when isNeedReconnect accepts the
			// status and budget is left.
			case MESSAGE_WHAT.PLAY_EVENT_HANDLER_ON_EVENT_II:
				if (objs[2] != 1) {
					PlayError error = getErrMessage(objs[1]);
					if (!isNeedReconnect(objs[1])) {
						stopPlay();
						dealConnectOrPlayingFailed(objs[1], error.getDescription());
						return;
					} else {
						disConnectNum++;
						if (!isHasReconnectCount()) {
							if (error == null) {
								return;
							}
							stopPlay();
							dealConnectOrPlayingFailed(objs[1], error.getDescription());
							return;
						}
					}
				} else {
					// Flag 1 with the budget spent reports the status as a failure.
					if (reconnectionCount == 0) {
						if (playCallback != null) {
							stopPlay();
							PlayError error = getErrMessage(objs[1]);
							dealConnectOrPlayingFailed(objs[1], error.getDescription());
						}
						return;
					}
				}
				// Reached only when a retry is allowed.
				reConnect();
				break;
			case 0x3404:// 控制剩余时间
				// Passes the remaining control time to the countdown listener and reports an error
				// when it is 0. It then schedules stopPlay using that value as the delay, clamped
				// to 0.
				final int time = objs[1];
				if (countdownListener != null) {
					countdownListener.onValueChanged(time);
				}
				DecoderLog.debug("Residual control time:" + time + " s");
				if (time == 0) {
					if (playCallback != null) {
						playCallback
								.onPlayError(new PlayError(0x3404, "控制时间不足", isFirstConnect(), NetworkUtil.getNetworkType(mContext),
										disConnectNum, reConnectNum));
					}
				}
				if (playMessageHandler == null) {
					return;
				}
				playMessageHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopPlay();
					}
				}, time > 0 ? time : 0);

				break;
			case 0x5410:// 视频宽高更新
				DecoderLog.warn("EVENT_VIDEO_UPDATE_INFO_W_H origWidth ==  " + objs[1] + "origHeight=" + objs[2]);
				if (origWidth == objs[1] && origHeight == objs[2]) {
					DecoderLog.warn("Already set wide information");
					return;
				}
				resolutionChanged(objs[1], objs[2]);
				if (videoPlayerHandler != null) {
					videoPlayerHandler.setVideoSize(origWidth, origHeight);
				}
				break;
			case 0x4417:// 延迟
				final int delay = objs[1];
				DecoderLog.debug("延迟:" + delay);
				if (playCallback != null) {
					playCallback.onStatusChanged(delay);
				}
				break;
			case 0x5416:// 质量变化
				DecoderLog.debug("QualityChange:" + objs[1]);
				// Records the new mode and maps it onto gradeLevel by ordinal. The listener sees
				// GRADE_LEVEL_AUTO while autoGrade is set, and unknown values leave gradeLevel as
				// it was.
				PlaySdkManager.currentBitrateMode = objs[1];
				if (onSwitchQualityListener != null) {
					onSwitchQualityListener
							.onQualityChanged(PlaySdkManager.autoGrade ?
									PlaySdkManager.PlayGrade.GRADE_LEVEL_AUTO
											.ordinal()
											: objs[1]);
				}
				if (objs[1] == PlaySdkManager.PlayGrade.GRADE_LEVEL_HD.ordinal()) {
					PlaySdkManager.gradeLevel = PlaySdkManager.PlayGrade.GRADE_LEVEL_HD;
				} else if (objs[1] == PlaySdkManager.PlayGrade.GRADE_LEVEL_HS.ordinal()) {
					PlaySdkManager.gradeLevel = PlaySdkManager.PlayGrade.GRADE_LEVEL_HS;
				} else if (objs[1] == PlaySdkManager.PlayGrade.GRADE_LEVEL_LS.ordinal()) {
					PlaySdkManager.gradeLevel = PlaySdkManager.PlayGrade.GRADE_LEVEL_LS;
				} else if (objs[1] == PlaySdkManager.PlayGrade.GRADE_LEVEL_ORDINARY.ordinal()) {
					PlaySdkManager.gradeLevel = PlaySdkManager.PlayGrade.GRADE_LEVEL_ORDINARY;
				} else {
					return;
				}
				break;
			case 0x5425://分辨率修改回调
				PlayCallback listener = this.playCallback;
				if (listener != null && objs != null) {
					listener.onResolutionChanged(objs[1], objs[2]);
				}
				break;
			case 0x5419:// 帧率修改回调
				// A frame-rate report refills the retry budget.
				if (reconnectionCount < 3) {
					reconnectionCount = 3;
				}
				int fps = objs[1];
				int bps = objs[2];

				DecoderLog.debug("帧数:" + fps + " 大小:" + bps);
				PlayCallback callback = playCallback;
				if (callback != null) {
					callback.onFrameRateChanged(fps, bps);
				}
				break;
			case 0x5424:
				DecoderLog.verbose("EVENT_CONTROL_MAXIDR_CHANGE:idr="
						+ objs[1]);
				PlaySdkManager.reserved = objs[1];
				if (onSwitchQualityListener != null) {
					onSwitchQualityListener
							.onMaxIdrChanged(objs[1]);
				}
				break;
			case 0x6415:// 屏幕方向变化
				int ratio = objs[1];
				// Odd values mean landscape, so 1 and 3 turn the activity landscape and 0 and 2
				// portrait. The activity is only rotated while resumed, but the relayout and the
				// callback always run.
				boolean isLandScape = ratio % 2 != 0;
				if(isResumedStatus) {
					if (isLandScape) {
						OrientationHelper.toggleOrientation(getActivity(), true);
					} else {
						OrientationHelper.toggleOrientation(getActivity(), false);
					}
				}
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1);
				}
				if (playCallback != null) {
					playCallback.onScreenChange(objs[1]);
				}
				break;
			case 0x5423:
				DecoderLog.verbose("EVENT_CONTROL_RESOLUTION_CHANGE:w=" + objs[1] + " h=" + objs[2]);
				// Stores objs[1] and objs[2] in PlaySdkManager's static fields, then passes those
				// fields to the listener.
				PlaySdkManager.errorCount = objs[1];
				PlaySdkManager.retryCount = objs[2];
				if (onSwitchQualityListener != null) {
					onSwitchQualityListener.onResolutionChanged(PlaySdkManager.errorCount,
							PlaySdkManager.retryCount);
				}
				break;

			case 0x5421:
				DecoderLog.verbose("EVENT_CONTROL_BITRATE_CHANGE:" + objs[1]);
				PlaySdkManager.frameCount = objs[1];
				if (onSwitchQualityListener != null) {
					onSwitchQualityListener.onBitrateChanged(PlaySdkManager.frameCount);
				}
				break;

			case 0x5420:
				DecoderLog.verbose("EVENT_CONTROL_FPS_CHANGE:" + objs[1]);
				PlaySdkManager.lastHeight = objs[1];
				if (onSwitchQualityListener != null) {
					onSwitchQualityListener.onFpsChanged(PlaySdkManager.lastHeight);
				}
				break;

			case 0x5422:
				DecoderLog.verbose("EVENT_CONTROL_ENCODE_CHANGE:"
						+ objs[0] + ",params[1]:" + objs[1]
						+ ",params[2]:" + objs[2]);
				PlaySdkManager.lastWidth = objs[1];
				if (onSwitchQualityListener != null) {
					onSwitchQualityListener.onEncodeChanged(PlaySdkManager.lastWidth);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Handles the code PlayTask got back from startPlay.
	 */
	private void showPlayResultCode(Object obj) {
		if (isStoped) {
			return;
		}
		int code = (int) obj;
		DecoderLog.debug("onEvent:" + code + "\tHex:0x"
				+ Integer.toHexString(code));
		// Success reports code 2 after a configuration change, 0 on the first connect and 1 on a
		// reconnect. With the budget at 0, nothing is reported.
		if (0x2000 == code) {
			DecoderLog.info("connect controll service success!");
			if (playCallback != null) {
				if (isChangeScreenDir) {
					isChangeScreenDir = false;
					playCallback.onDataChanged("连接和握手成功", 2);
				} else if (reconnectionCount == 3) {
					playCallback.onDataChanged("连接成功", 0);
				} else if (reconnectionCount < 3 && reconnectionCount > 0) {
					playCallback.onDataChanged("重连成功", 1);
				}
			}
			return;
		} else {
			// Any other code ends the session first, so a retry below starts from a stopped
			// Player.
			stopPlay();
			String errorMsg;
			switch (code) {
				case 0x2001:
					errorMsg = "设备信息找不到";
					dealConnectOrPlayingFailed(0x2001, errorMsg);
					break;
				case 0x2002:
					errorMsg = "连接控制服务器失败";
					dealConnectOrPlayingFailed(0x2005, errorMsg);
					break;
				case 0x2005:
					// Codes 0x2005, 0x3004, 0x3005 and 0x4004 are retried while budget remains;
					// the other listed codes fail at once.
					if (isHasReconnectCount()) {
						reConnect();
					} else {
						errorMsg = "连接控制服务器失败";
						dealConnectOrPlayingFailed(0x2005, errorMsg);
					}
					break;
				case 0x3002:
					errorMsg = "创建socket句柄失败";
					dealConnectOrPlayingFailed(0x3002, errorMsg);
					break;
				case 0x4001:
					errorMsg = "错误的设备信息";
					dealConnectOrPlayingFailed(0x4001, errorMsg);
					break;
				case 0x3004:
					if (isHasReconnectCount()) {
						reConnect();
					} else {
						errorMsg = "检测控制服务连接失败";
						dealConnectOrPlayingFailed(0x3004, errorMsg);
					}
					break;
				case 0x3005:
					if (isHasReconnectCount()) {
						reConnect();
					} else {
						errorMsg = "检测连接不匹配";
						dealConnectOrPlayingFailed(0x3005, errorMsg);
					}
					break;
				case 0x4003:
					errorMsg = "错误的服务信息";
					dealConnectOrPlayingFailed(0x4003, errorMsg);
					break;
				case 0x4004:
					errorMsg = "所有控制连接失败";
					if (isHasReconnectCount()) {
						reConnect();
					} else {
						dealConnectOrPlayingFailed(0x4004, errorMsg);
					}
					break;
				default:
					errorMsg = "连接控制服务失败!";
					// Unknown codes are passed through with a generic message.
					dealConnectOrPlayingFailed(code, errorMsg);
					break;
			}
		}
	}

	/**
	 * Starts a session. It takes the shared Player from PlaySdkManager or creates one for padCode,
	 * registers eventHandler and launches PlayTask. The connectFlag check makes a second call a
	 * no-op until stopPlay.
	 */
	public void Connect() {

		if (connectFlag) {
			return;
		}
		connectFlag = true;

		if (playSDKManager.getPlayer() != null) {
			fingerPlayer = playSDKManager.getPlayer();
		} else {
			// padCode falls back to the value stored in shared preferences.
			if (TextUtils.isEmpty(PlaySdkManager.padCode)) {
				PlaySdkManager.padCode = mContext.getSharedPreferences("PADCODE",
						0).getString("mPadCode", "defaultCode");
			}
			if (TextUtils.isEmpty(PlaySdkManager.padCode)) {

				playCallback.onPlayError(new PlayError(10006, "App Exception",
						true, NetworkUtil.getNetworkType(mContext), disConnectNum,
						reConnectNum));
				connectFlag = false;
				return;
			} else {
				fingerPlayer = new Player(PlaySdkManager.padCode);
				playSDKManager.setPlayer(fingerPlayer);
			}
		}

		if (eventHandler == null) {
			// The listener is created once and reused on every retry.
			createEventHandler();
		}
		fingerPlayer.setEventHandler(eventHandler);
		// Cleared before the task starts, so its result message is not ignored.
		isStoped = false;
		videoPlayerHandler.setFrameListener(mGLYUVFrameRender);
		playTask = new PlayTask();
		// THREAD_POOL_EXECUTOR runs the blocking start call in parallel instead of queuing it
		// behind other AsyncTasks.
		playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds the Player listener. Size events (0x5410) are applied on the thread where they
	 * arrive, all other int events go to playMessageHandler, and data buffers are consumed in
	 * onEventPI.
	 */
	public void createEventHandler() {
		eventHandler = new Player.EventListener() {

			@Override
			public void onEventII(int event, int param1, int param2) {
				if (event == 0x5410) {
					origWidth = param1;
					origHeight = param2;

					resolutionChanged(param1, param2);

					// With debug enabled, recording starts by itself at the first known size.
					if (MediaCodecUtils.isDebugEnabled() && mScreenRecord == null) {
						mScreenRecord = new AvEncoder(param1, param2);
						mScreenRecord.setVideoParams(videoPlayerHandler);
						mScreenRecord.startVideoEncoding();
						mScreenRecord.startAudioEncoding();
					}

					if (videoPlayerHandler != null) {
						videoPlayerHandler.setVideoSize(origWidth, origHeight);
					}
					if (playSDKManager != null) {
						playSDKManager.logSize(param1, param2);
					}
					DecoderLog.debug("EVENT_VIDEO_UPDATE_INFO_W_H");
				} else {
					Message msg = new Message();
					msg.what = MESSAGE_WHAT.PLAY_EVENT_HANDLER_ON_EVENT_II;
					msg.obj = new int[]{event, param1, param2};
					if (playMessageHandler != null) {
						playMessageHandler.sendMessage(msg);
					}
				}
			}

			@Override
			public void onEventPI(int event, ByteBuffer data, int len) {
				// Buffers that arrive after stopPlay are dropped.
				if (!connectFlag) {
					return;
				}

				// The first buffer of a session refills the retry budget.
				if (isFirstBuffer) {
					reconnectionCount = 3;
					isFirstBuffer = false;
				}
				// 0x5411 buffers go to the video decoder and 0xB410 buffers to audio.
				if (event == 0x00005411) {
					if (videoPlayerHandler != null) {
						videoPlayerHandler.putVideoData(data, len);
					}
				} else if (event == 0x0000B410) {
					if (USE_YUV) {
						if (isAudioFirstFrame) {
							isAudioFirstFrame = false;
							audioPlayerHandler = new AudioPlayer2();
							audioPlayerHandler.play();
						} else if (audioPlayerHandler != null) {
							// Audio is queued only while resumed and after the first video frame,
							// and it is also fed to the recorder when one is running.
							synchronized (audioPlayerHandler) {
								// 音频播放
								if (isResumedStatus) {
									if (isCallbacked) {
										byte[] bytes = ByteBufferUtil
												.toBytes(data);
										audioPlayerHandler.enqueue(bytes);
										if (mScreenRecord != null) {
											mScreenRecord.feedAudio(bytes);
										}
									}
								}
							}
						}
					}
				}
				// Resets the buffer's position and limit once its data has been used.
				data.clear();
			}

			@Override
			public void onTransparentMsg(int type, String data, String serviceName) {
				Log.d("RendfingerTest", "onTransparentMsg type = " + type + ", data = " + data + " ,serviceName = " + serviceName);
				if (playCallback != null) {
					playCallback.onTransparentMsg(type, data, serviceName);
				}
			}

			@Override
			public void onTransparentMsgFail(int code, int type, String serviceName) {
				Log.d("onTransparentMsgFail", "onTransparentMsg type = " + type + ", errcode = " + code + " ,serviceName = " + serviceName);
				if (playCallback != null) {
					playCallback.onErrorDetail(code, type, serviceName);
				}
			}
		};
	}

	/**
	 * Reports with firstConnect always true, unlike getErrMessage, which derives it from the
	 * budget.
	 */
	public void dealConnectOrPlayingFailed(int code, String errMessage) {

		int networkType = NetworkUtil
				.getNetworkType(mContext.getApplicationContext());
		if (playCallback != null) {
			playCallback.onPlayError(new PlayError(code, errMessage, true,
					networkType, disConnectNum, reConnectNum));
		}
	}

	public int getDisconnectNumber() {
		return disConnectNum;
	}

	/**
	 * Builds a PlayError from the Player's message for code, or returns null when there is no
	 * Player.
	 */
	PlayError getErrMessage(int code) {
		if (null != fingerPlayer) {
			String errMsg = fingerPlayer.getErrorMsg(code);
			DecoderLog.info("getErrMessage:Hex:" + Integer.toHexString(code)
					+ "  Dec:" + code);
			boolean firstConnect = reconnectionCount == 3 ? true : false;
			int networkType = NetworkUtil.getNetworkType(mContext);
			PlayError playError = new PlayError(code, errMsg, firstConnect,
					networkType, disConnectNum, reConnectNum);
			return playError;
		}
		return null;
	}

	public int getReconnectNumber() {
		return reConnectNum;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Marks the next connect success as code 2 and refreshes the display metrics used for
		// touch mapping.
		isChangeScreenDir = true;
		getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}

	/**
	 * Builds the view tree, the decoder and the timers, and takes listeners from PlaySdkManager;
	 * it does not connect.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootLayout = new FrameLayout(getActivity().getApplicationContext());
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		if (USE_YUV) {
			mGLSurfaceView = new GLSurfaceView(getActivity());
			mGLSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			initYuvRender();
		}

		// Countdown overlay that starts hidden; resetTimer and DownstageTimer hide it.
		countDownLayout = new FrameLayout(getActivity().getApplicationContext());
		countDownLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		countDownLayout.setBackgroundColor(Color.parseColor("#AF000000"));
		countDownLayout.setPadding(7, 0, 7, 0);
		countDownLayout.setVisibility(View.GONE);
		countDownTextView = new TextView(getActivity().getApplicationContext());
		countDownTextView.setText("返回设备列表界面");
		countDownTextView.setTextColor(Color.WHITE);
		countDownTextView
				.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
		countDownLayout.addView(countDownTextView);
		// The GL view is added before the overlay, so the overlay draws on top.
		rootLayout.addView(USE_YUV ? mGLSurfaceView : playerSurfaceView);
		rootLayout.addView(countDownLayout);
		mContext = getActivity().getApplicationContext();
		startFlag = false;
		final Window window = getActivity().getWindow();
		if (window != null) {
			window.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
		}
		if (USE_YUV) {
			// Keeps the GL context across onPause, so GL resources survive a pause and resume.
			mGLSurfaceView.setPreserveEGLContextOnPause(true);
		}
		// The idle timer lasts PlaySdkManager.connectTimeoutMs and the background timer
		// heartbeatIntervalMs, both with 1 s ticks.
		downstageTimer = new DownstageTimer(PlaySdkManager.connectTimeoutMs, 1000);
		backstageTimer = new BackstageTimer(PlaySdkManager.heartbeatIntervalMs, 1000);

		// Whenever the root's size changes, the GL view is given exactly that size in pixels.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (window != null) {
					window.getWindowManager().getDefaultDisplay()
							.getMetrics(displayMetrics);
				}

				if (playerSurfaceView != null || mGLSurfaceView != null) {
					if (mFragmentWidth != rootLayout.getWidth() || mFragmentHeight != rootLayout.getHeight()) {
						mFragmentWidth = rootLayout.getWidth();
						mFragmentHeight = rootLayout.getHeight();

						DecoderLog.debug("onCreateView mFragmentWidth = " + mFragmentWidth + " , mFragmentHeight = " + mFragmentHeight);

						ViewGroup.LayoutParams layoutParams = mGLSurfaceView.getLayoutParams();
						layoutParams.width = mFragmentWidth;
						layoutParams.height = mFragmentHeight;
						mGLSurfaceView.setLayoutParams(layoutParams);
					}

				}
			}
		});

		if (window != null) {
			window.getDecorView()
					.setOnSystemUiVisibilityChangeListener(this);
		}

		// In YUV mode the decoder gets no surface and hands frames to the renderer that Connect
		// sets as its frame listener.
		videoPlayerHandler = new VideoDecoder(playerSurfaceView == null ? null : playerSurfaceView.getSurface(),
				playMessageHandler);

		decodingAbnormalListener = new DecoderListener() {
			@Override
			public void decoderAbnormal(int errorCode) {
				// Reports only the first decoder failure, stopping the session and releasing the
				// decoder.
				if (!isReport) {
					isReport = true;
					DecoderLog.warn("Decoder abnormal, status : " + errorCode);
					stopPlay();
					if (videoPlayerHandler != null) {
						videoPlayerHandler.release();
					}
					dealConnectOrPlayingFailed(errorCode, "Decoding failure "
							+ errorCode);
				}
			}

			@Override
			public void onFrameAvailable() {
				// Posts the first-frame callback once. isCallbacked also enables audio.
				if (playMessageHandler != null && !isCallbacked) {
					DecoderLog.info("Call back first frame...");
					playMessageHandler.sendEmptyMessage(MESSAGE_WHAT.FIRST_FRAME_CALLBACK);
					isCallbacked = true;
				}
			}
		};

		videoPlayerHandler.setListener(decodingAbnormalListener);

		// Registers this fragment with the singleton and takes any listeners already set on it.
		playSDKManager = PlaySdkManager.getInstance();
		playSDKManager.setPlayFragment(this);
		if (playSDKManager.getPlayListener() != null) {
			playCallback = playSDKManager.getPlayListener();
		}
		if (playSDKManager.getDeviceInfo() != null) {
			countdownListener = playSDKManager.getDeviceInfo();
		}
		if (playSDKManager.getSwitchQualityListener() != null) {
			onSwitchQualityListener = playSDKManager
					.getSwitchQualityListener();
		}
		// A portrait screen mode starts the activity in portrait.
		if (OrientationHelper.getScreenMode() == Configuration.ORIENTATION_PORTRAIT) {
			OrientationHelper.toggleOrientation(getActivity(), false);
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Stops first, so the Player is stopped before destory is called on it.
		stopPlay();
		releaseData();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (getActivity() != null && getActivity().getWindow() != null) {
			getActivity().getWindow().getDecorView()
					.setOnSystemUiVisibilityChangeListener(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resumed is cleared before resetTimer, so resetTimer switches to the background timer.
		isResumedStatus = false;
		if (USE_YUV) {
			if (mGLSurfaceView != null) {
				mGLSurfaceView.onPause();
			}
		}
		resetTimer(isResumedStatus);
		if (getActivity() != null) {
			// Only a finishing activity ends the session. A plain pause keeps it connected, but
			// audio is no longer queued.
			if (getActivity().isFinishing()) {
				stopPlay();
				if (mScreenRecord != null) {
					mScreenRecord.stopEncoding();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumedStatus = true;
		if (USE_YUV) {
			if (mGLSurfaceView != null) {
				mGLSurfaceView.onResume();
			}
		}
		resetTimer(isResumedStatus);
	}

	@Override
	public void onSystemUiVisibilityChange(int vis) {
		getActivity().getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
	}

	/**
	 * Restores the retry budget and counters, so the next Connect counts as a first connect.
	 */
	public void resetValue() {
		reconnectionCount = 3;
		reConnectNum = 0;
		disConnectNum = 0;
		isFirstBuffer = true;
	}

	public void setCountdownListener(ValueChangeListener countdownListener) {
		this.countdownListener = countdownListener;
	}

	public void setOnRemotePlayFailedListener(
			PlayCallback playFailedListener) {
		playCallback = playFailedListener;

	}

	public void setOnSwitchQualityListener(
			SwitchQualityListener onSwitchQualityListener) {
		this.onSwitchQualityListener = onSwitchQualityListener;
	}

	/**
	 * Does nothing until the video size is known, or while a recording is already running.
	 */
	public void startScreenRecord() {
		if (mScreenRecord == null && origWidth > 0 && origHeight > 0) {
			mScreenRecord = new AvEncoder(origWidth, origHeight);
			mScreenRecord.setVideoParams(videoPlayerHandler);
			mScreenRecord.startVideoEncoding();
			mScreenRecord.startAudioEncoding();
		}
	}

	/**
	 * Acts once per session: it cancels PlayTask with interruption and stops the Player. isStoped
	 * is only set when a Player exists.
	 */
	public void stopPlay() {
		if (!connectFlag) {
			return;
		}
		connectFlag = false;
		startFlag = false;
		if (playTask != null) {
			playTask.cancel(true);
			playTask = null;
		}
		if (null != fingerPlayer) {
			fingerPlayer.stop();
			isStoped = true;
		}
	}

	public void stopScreenRecord() {
		if (mScreenRecord != null) {
			mScreenRecord.stopEncoding();
			mScreenRecord = null;
		}
	}

	/**
	 * Message codes. playMessageHandler handles FIRST_FRAME_CALLBACK, PLAY_FINISH,
	 * PLAY_EVENT_HANDLER_ON_EVENT_II and TIPS_NETWORK_EVENT. The value of
	 * PLAY_EVENT_HANDLER_ON_EVENT_II is also matched as an event code in
	 * showPlayEventHandlerOnEventII.
	 */
	public static class MESSAGE_WHAT {
		public final static int FIRST_FRAME_CALLBACK = 0xD400;
		public final static int PLAY_FINISH = 0x6400;
		public final static int PLAY_EVENT_HANDLER_ON_EVENT = 0x7400;
		public final static int PLAY_EVENT_HANDLER_ON_EVENT_II = 0x8400;
		public final static int PLAY_EVENT_HANDLER_ON_EVENT_PI = 0x9400;
		public final static int TIPS_NETWORK_EVENT = 0xA400;
		public final static int TIPS_PLAYING_MESSAGE = 0xC400;
		public final static int TIPS_ADVERTISEMENT_EVENT = 0xB400;
		public final static int BASE_MESSAGE_BASE = 0x5400;

	}

	/**
	 * Calls the blocking startPlay on a pool thread and posts its result code as PLAY_FINISH.
	 */
	class PlayTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... args) {
			DecoderLog.info("start to connect!");
			if (fingerPlayer != null) {
				Message message = new Message();
				message.what = MESSAGE_WHAT.PLAY_FINISH;
				// Defaults: the auto grade plays as ORDINARY, the DEFAULT codec as VPU and the
				// default resolution as LEVEL_720_1280. Each optional setting that is not positive
				// becomes -1.
				int playType = PlaySdkManager.gradeLevel.ordinal();
				int videoCodec = (PlaySdkManager.VideoCodec.DEFAULT == PlaySdkManager.videoCodec
						? PlaySdkManager.VideoCodec.VPU : PlaySdkManager.videoCodec).ordinal();
				int resolution = (PlaySdkManager.ResolutionLevel.LEVEL_DEFAULT
						== PlaySdkManager.resolutionLevel ? PlaySdkManager.ResolutionLevel.LEVEL_720_1280
						: PlaySdkManager.resolutionLevel).ordinal();
				int streamSetting = PlaySdkManager.sessionSetting > 0 ? PlaySdkManager.sessionSetting
						: -1;
				// Stays -1 if startPlay throws, and showPlayResultCode then handles it as an
				// unknown failure.
				int resultCode = -1;
				int threadPriority = PlaySdkManager.sessionMode > 0 ? PlaySdkManager.sessionMode
						: -1;
				int threadId = PlaySdkManager.streamSetting > 0 ? PlaySdkManager.streamSetting
						: -1;
				try {
					playType = PlaySdkManager.gradeLevel == PlaySdkManager.PlayGrade.GRADE_LEVEL_AUTO ?
							// 当前自动码率模式
							PlaySdkManager.PlayGrade.GRADE_LEVEL_ORDINARY.ordinal()
							: PlaySdkManager.gradeLevel.ordinal();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// The package name is sent only on the first connect; retries pass null.
					if (reconnectionCount == 3) {
						resultCode = fingerPlayer
								.startPlay(playType, PlaySdkManager.autoChangeMode ? 1 : 0, PlaySdkManager.packageName,
										PlaySdkManager.playType, PlaySdkManager.soundEnabled, videoCodec, streamSetting, resolution, threadPriority, threadId);

						DecoderLog.warn("reconnectionCount:"
								+ reconnectionCount + ", package:" + PlaySdkManager.packageName);
					} else {
						DecoderLog.warn("reconnectionCount:"
								+ reconnectionCount + ", package:" + "NULL");

						resultCode = fingerPlayer
								.startPlay(playType, PlaySdkManager.autoChangeMode ? 1 : 0, null, PlaySdkManager.playType,
										PlaySdkManager.soundEnabled, videoCodec, streamSetting, resolution, threadPriority, threadId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				DecoderLog.info("start to connect:" + resultCode);

				message.obj = resultCode;
				// Read once into a local, because releaseData may set the field to null in the
				// meantime.
				Handler handler = playMessageHandler;
				if (handler != null) {
					handler.sendMessage(message);
				}
			}
			return null;
		}
	}

	/**
	 * Idle timer. If no touch restarts it within connectTimeoutMs, it hides the countdown and
	 * reports type 2 with that duration.
	 */
	protected class DownstageTimer extends CountDownTimer {

		public DownstageTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			countDownLayout.setVisibility(View.GONE);
			DecoderLog.debug("ControlTimer onFinish");
			if (playCallback != null) {
				playCallback.onTimeUpdate(2, PlaySdkManager.connectTimeoutMs);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	/**
	 * Runs while paused and reports type 1 with heartbeatIntervalMs if the fragment is not resumed
	 * first.
	 */
	protected class BackstageTimer extends CountDownTimer {

		public BackstageTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (playCallback != null) {
				playCallback.onTimeUpdate(1, PlaySdkManager.heartbeatIntervalMs);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

}
