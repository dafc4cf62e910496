/*
 * Hosts a two-page picker for local and online audio. Each page's fragment reports taps through
 * onSelected and onPlay, which turn the tapped row into a pair of indices (position in the
 * top-level list, position inside a child directory) and then either preview or pick the track.
 * Previews go through a shared AudioPlayer whose listener updates the current AudioInfo state and
 * refreshes its row in whichever tab is current. Picking a local file validates it and returns it
 * as the activity result. Picking an online file first downloads it, guarded by mIsDownloading,
 * then returns the saved local copy and adds it to the media store in the background.
 */
package com.zensavan.videoandsetting.picker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.config.DurecConfig;
import com.zensavan.download.DownloadRequest;
import com.zensavan.download.DownloadCallback;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.UriUtils;
import com.zensavan.util.NetworkUtil;
import com.zensavan.videoandsetting.picker.adapter.holder.OnMusicSelectedListener;
import com.zensavan.videoandsetting.picker.data.AudioInfo;
import com.zensavan.videoandsetting.picker.fragment.LocalMusicFragment;
import com.zensavan.videoandsetting.picker.fragment.OnlineMusicFragment;
import com.zensavan.videoandsetting.picker.utils.OnlineMusicFileManager;
import com.zensavan.videoandsetting.picker.widget.AudioPlayer;
import com.zensavan.videoandsetting.view.LpTabLayout;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MusicPickerActivity extends BaseActivity implements OnMusicSelectedListener {

    public static final String TAG = "MusicPickerActivity";

    /**
     * Page indices; they match the order in which the fragments are added to the pager, and they
     * also serve as keys of mLastPlayPositionInfo.
     */
    public static final int TAB_LOCAL_MUSIC = 0;

    public static final int TAB_ONLINE_MUSIC = 1;

    /**
     * Local broadcast action; its Intent.EXTRA_TITLE string replaces the title text through
     * mReceiver.
     */
    public static final String ACTION_SET_TITLE = "com.duapps.recorder.action.SET_TITLE";

    private TextView mTitleTV;

    private ViewPager mViewPager;

    private LocalMusicFragment mLocalMusicFragment;

    private OnlineMusicFragment mOnlineMusicFragment;

    /**
     * Row of the item being previewed, as its top-level position and its position inside its child
     * directory; playMusic sets both together and they are passed as a pair to the adapter's
     * notifyItemChanged.
     */
    private int mCurPlayPositionInAllDir;

    private int mCurPlayPosition;

    /**
     * Item being previewed, or null when nothing plays; the listener clears it on stop, completion
     * and error, and playMusic compares against it by name to choose between switching tracks and
     * stopping.
     */
    private AudioInfo mCurPlayAudioInfo;

    /**
     * Holds either "local" or "online", always assigned from these literals; notifyItemChanged
     * reads it to choose which adapter to refresh.
     */
    private String mCurrentTab;

    private AudioPlayer mAudioPlayer;

    private boolean mIsDownloading = false;

    /**
     * Per tab key, the {all-dir, in-dir} pair of the row that was playing when the user left that
     * tab, so the row can be refreshed once the user comes back; each entry is removed after use.
     */
    private SparseArray<Integer[]> mLastPlayPositionInfo = new SparseArray<>();

    /**
     * Mirrors player events into mCurPlayAudioInfo's state and refreshes its row; every callback
     * does nothing when no item is current.
     */
    private AudioPlayer.AudioPlayerListener mPlayerListener = new AudioPlayer.AudioPlayerListener() {
        @Override
        public void onPrepare() {
            if (mCurPlayAudioInfo != null) {
                RecorderLog.logInfo(TAG, "prepared to play : " + mCurPlayAudioInfo.getPath());
                mCurPlayAudioInfo.setState(AudioInfo.State.PREPARED);
                notifyItemChanged(mCurPlayPositionInAllDir, mCurPlayPosition);
            }
        }

        @Override
        public void onStart() {
            if (mCurPlayAudioInfo != null) {
                mCurPlayAudioInfo.setState(AudioInfo.State.PLAYING);
                notifyItemChanged(mCurPlayPositionInAllDir, mCurPlayPosition);
            }
        }

        // Stop and completion both end the preview: the row shows STOPPED and the current item is
        // cleared, so the next tap on it starts playback again.
        @Override
        public void onStop() {
            if (mCurPlayAudioInfo != null) {
                mCurPlayAudioInfo.setState(AudioInfo.State.STOPPED);
                notifyItemChanged(mCurPlayPositionInAllDir, mCurPlayPosition);
                mCurPlayAudioInfo = null;
            }
        }

        @Override
        public void onComplete() {
            if (mCurPlayAudioInfo != null) {
                mCurPlayAudioInfo.setState(AudioInfo.State.STOPPED);
                notifyItemChanged(mCurPlayPositionInAllDir, mCurPlayPosition);
                mCurPlayAudioInfo = null;
            }
        }

        @Override
        public void onError(String message, int errorCode) {
            if (mCurPlayAudioInfo != null) {
                mCurPlayAudioInfo.setState(AudioInfo.State.ERROR);
                notifyItemChanged(mCurPlayPositionInAllDir, mCurPlayPosition);
                // A null player or an illegal-state stop shows no toast, a failed download shows
                // the download-failure toast, and any other code is reported as an unsupported
                // format; the item is cleared in each case.
                if (errorCode == AudioPlayer.ERROR_PLAYER_IS_NULL
                        || errorCode == AudioPlayer.ERROR_STOP_ILLEGALSTATE
                        || errorCode == AudioPlayer.ERROR_FAILED_DOWNLOAD_MUSIC) {
                    if (errorCode == AudioPlayer.ERROR_FAILED_DOWNLOAD_MUSIC) {
                        ToastUtil.showToast(R.string.durec_fail_download_music);
                    }
                } else {
                    ToastUtil.showToast(R.string.durec_nonsupport_music);
                }
                mCurPlayAudioInfo = null;
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                RecorderLog.logInfo(TAG, "action:" + intent.getAction());
                if (TextUtils.equals(intent.getAction(), ACTION_SET_TITLE)) {
                    String title = intent.getStringExtra(Intent.EXTRA_TITLE);
                    mTitleTV.setText(title);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        // The player is fetched before initTabLayout because the page listener calls stop on it,
        // and mTitleTV is found before the receiver is registered so a title broadcast has a view
        // to set.
        super.onCreate(saveInstanceState);
        mAudioPlayer = AudioPlayer.getInstance();
        mCurrentTab = "local";
        setContentView(R.layout.durec_video_edit_music_picker_layout);
        initTittleBar();
        initTabLayout();
        registerReceiver();
    }

    private void initTittleBar() {
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
        mTitleTV = (TextView) findViewById(R.id.durec_title);
    }

    private void initTabLayout() {
        mViewPager = (ViewPager) findViewById(R.id.durec_view_pager);
        LpTabLayout tabLayout = (LpTabLayout) findViewById(R.id.durec_music_tab_bar);
        // The local fragment gets no arguments, while the online fragment receives this activity's
        // intent extras.
        mLocalMusicFragment = LocalMusicFragment.newInstance(null);
        mLocalMusicFragment.setOnMusicSelectedListener(this);
        mOnlineMusicFragment = (OnlineMusicFragment) Fragment.instantiate(this, OnlineMusicFragment.class.getName(), getIntent().getExtras());
        mOnlineMusicFragment.setOnMusicSelectedListener(this);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(mLocalMusicFragment);
        fragments.add(mOnlineMusicFragment);
        mViewPager.setAdapter(new MusicViewPagerAdapter(getSupportFragmentManager(), fragments));
        // With only two pages this keeps both fragments alive, so their adapters stay reachable
        // from the callbacks in this class.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == TAB_ONLINE_MUSIC) {
                    mCurrentTab = "online";
                    mOnlineMusicFragment.updateTitleBar();
                    // Saved only when no entry exists yet, so the first position recorded since
                    // the last return to that tab is kept. Example: previewing local row {2, 5}
                    // and swiping to online stores {2, 5} under TAB_LOCAL_MUSIC; swiping back
                    // refreshes row {2, 5} in the local adapter and drops the entry.
                    if (mLastPlayPositionInfo.get(TAB_LOCAL_MUSIC) == null) {
                        mLastPlayPositionInfo.put(TAB_LOCAL_MUSIC,
                                new Integer[]{mCurPlayPositionInAllDir, mCurPlayPosition});
                    }

                    Integer[] lastPlayPos = mLastPlayPositionInfo.get(TAB_ONLINE_MUSIC);
                    if (lastPlayPos != null) {
                        mOnlineMusicFragment.getAdapter()
                                .notifyItemChanged((int) lastPlayPos[0], (int) lastPlayPos[1]);
                        mLastPlayPositionInfo.remove(TAB_ONLINE_MUSIC);
                    }
                } else if (position == TAB_LOCAL_MUSIC) {
                    mCurrentTab = "local";
                    mLocalMusicFragment.updateTitleBar();
                    if (mLastPlayPositionInfo.get(TAB_ONLINE_MUSIC) == null) {
                        mLastPlayPositionInfo.put(TAB_ONLINE_MUSIC,
                                new Integer[]{mCurPlayPositionInAllDir, mCurPlayPosition});
                    }

                    Integer[] lastPlayPos = mLastPlayPositionInfo.get(TAB_LOCAL_MUSIC);
                    if (lastPlayPos != null) {
                        // The local fragment's adapter may be absent here, and the refresh is
                        // skipped when it is null.
                        LocalMusicFragment.LocalMusicAdapter adapter = mLocalMusicFragment.getAdapter();
                        if (adapter != null) {
                            adapter.notifyItemChanged((int) lastPlayPos[0], (int) lastPlayPos[1]);
                        }
                        mLastPlayPositionInfo.remove(TAB_LOCAL_MUSIC);
                    }
                }

                // Every page switch ends any preview. Because mCurrentTab has already changed, any
                // row refresh made through notifyItemChanged from here on targets the newly shown
                // tab, which is why the other tab's row was saved above.
                mAudioPlayer.stop();
            }
        });

        tabLayout.setupWithViewPager(mViewPager);

        // Tab labels are set after the tabs are linked to the pager, in the same index order as
        // the fragments.
        tabLayout.getTabAt(TAB_LOCAL_MUSIC).setText(R.string.durec_local_music);
        tabLayout.getTabAt(TAB_ONLINE_MUSIC).setText(R.string.durec_online_music);
    }

    @Override
    protected void onPause() {
        // Playback stops in both onPause and onStop, so no preview continues once the picker is
        // hidden.
        super.onPause();
        mAudioPlayer.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAudioPlayer.stop();
    }

    @Override
    protected void onDestroy() {
        // The shared player is released and the local receiver removed, undoing onCreate.
        super.onDestroy();
        mAudioPlayer.release();
        unregisterReceiver();
    }

    /**
     * 获取用户选择的音频在二级目录的位置和总目录的位置
     *
     * @param isOnline 是否是在线音乐
     * @param dirIndex 目录索引
     * @param position 用户点击的位置
     * @param info     音频的信息
     *
     * @return 音频在目录的位置和在总目录的位置，第一个是总目录的应用，第二个是具体目录的引用
     */
    private int[] indexOfAudioInDirectory(boolean isOnline, int dirIndex, int position, AudioInfo info) {
        int posInAllDir, posInTheDir;

        // At the top level (dirIndex 0) the tapped position is already the top-level index, and
        // the item's index inside its child directory is looked up; deeper down it is the other
        // way round. Example: dirIndex 0, position 3 gives {3, child index}; dirIndex 1, position
        // 4 gives {top-level index, 4}.
        if (dirIndex == 0) { //在一级目录
            int posInCurDir = isOnline ? mOnlineMusicFragment.getAdapter().indexOfAudioInfoInChildDir(info)
                    : mLocalMusicFragment.getAdapter().indexOfAudioInfoInChildDir(info);
            posInAllDir = position;
            posInTheDir = posInCurDir;
        } else { //在二级目录
            posInAllDir = isOnline ? mOnlineMusicFragment.getAdapter().indexOfAudioInfoInAllDir(info)
                    : mLocalMusicFragment.getAdapter().indexOfAudioInfoInAllDir(info);
            posInTheDir = position;
        }

        RecorderLog.logInfo(TAG, "dirIndex=" + dirIndex + ", " + posInAllDir + ", " + posInTheDir);
        return new int[]{posInAllDir, posInTheDir};
    }

    @Override
    public void onSelected(boolean isOnline, int dirIndex, int position, AudioInfo info) {
        // Taps are dropped while mIsDownloading is set, which keeps a second download from
        // starting on top of the first.
        if (mIsDownloading) { //正在下载音乐，不能选择
            return;
        }
        int[] indexInfo = indexOfAudioInDirectory(isOnline, dirIndex, position, info);
        if (isOnline) {
            selectOnlineMusic(indexInfo[0], indexInfo[1], info);
        } else {
            selectLocalMusic(indexInfo[0], indexInfo[1], info);
        }
    }

    /**
     * 选择音频
     */
    private void selectMusic(AudioInfo audioInfo) {
        ArrayList<AudioInfo> audios = new ArrayList<>();
        // A null item yields an empty list rather than a list holding null; the list goes back
        // under "SELECTED_MEDIAS" with RESULT_OK and the activity finishes.
        if (audioInfo != null) {
            audios.add(audioInfo);
        }

        Intent data = new Intent();
        data.putParcelableArrayListExtra("SELECTED_MEDIAS", audios);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void selectLocalMusic(int posInAllDir, int posInTheDir, AudioInfo info) {
        // Preview stops before the validity check. On success the callback records the file name
        // through DurecConfig, fills a zero duration from the file, and returns the item. On
        // failure it shows the unsupported-format toast and leaves the picker open.
        mAudioPlayer.stop();

        mAudioPlayer.checkValid(info.getPath(), (isValid, errorCode) -> {
            if (isValid) {
                DurecConfig.getInstance(MusicPickerActivity.this).recordAppStartTime(
                        OnlineMusicFileManager.getInstance().getFileName(info.getPath()));
                if (info.getDuration() == 0) {
                    info.setDuration(FileUtils.getVideoDuration(info.getPath()));
                }
                selectMusic(info);
            } else {
                RecorderLog.logInfo(TAG, "add music,type is not supported.");
                ToastUtil.showToast(R.string.durec_nonsupport_music);
            }
        });
    }

    private void selectOnlineMusic(int posInAllDir, int posInTheDir, AudioInfo info) {
        //选中了在线音乐，首先判断是否已下载
        if (info.isDownloaded()) {
            downloadSuccess(posInAllDir, posInTheDir, info, info.getPath());
            return;
        }

        // With no network nothing changes and mIsDownloading stays false.
        if (!NetworkUtil.isNetworkAvailable(this)) { //网络不可用
            ToastUtil.showToast(R.string.durec_fail_download_music);
            return;
        }

        // Set once the download goes ahead, so that later taps are ignored. An invalid check
        // result and every download outcome set it back to false.
        if (NetworkUtil.getNetworkType(this) == 4
                && !OnlineMusicFragment.sShowDownloadDialogOnMobileNet) {
            //在移动网络，自动弹出一个下载对话框
            showMobileNetDialog(MusicPickerActivity.this,
                    getString(R.string.durec_mobile_network_download_prompt),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming sets the shared static flag, so later downloads and
                            // online previews skip this dialog, then starts the download.
                            OnlineMusicFragment.sShowDownloadDialogOnMobileNet = true;
                            dialog.dismiss();
                            mIsDownloading = true;
                            downloadAudio(posInAllDir, posInTheDir, info);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves the item untouched, so a later tap can offer the
                            // download again.
                            mIsDownloading = false;
                            dialog.dismiss();
                            ToastUtil.showToast(R.string.durec_download_music_cancel);
                        }
                    });
        } else {
            mIsDownloading = true;
            downloadAudio(posInAllDir, posInTheDir, info);
        }

    }

    private void downloadAudio(int posInAllDir, int posInTheDir, AudioInfo info) {
        // The row is shown as preparing before the validity check, which is called with the remote
        // path.
        info.setDownloadState(AudioInfo.DownloadState.PREPARED);
        mOnlineMusicFragment.getAdapter().notifyItemChanged(posInAllDir, posInTheDir);
        mAudioPlayer.stop();

        mAudioPlayer.checkValid(info.getPath(), (isValid, errorCode) -> {
            RecorderLog.logInfo(TAG, info.getPath() + " isSupport:" + isValid);
            //开始下载
            if (isValid) {
                // The request is built and started only after the remote file passes the check;
                // otherwise the row returns to COMPLETED and the flag is cleared.
                getDownloadTask(posInAllDir, posInTheDir, info).start();
            } else {
                ToastUtil.showToast(R.string.durec_nonsupport_music);
                info.setDownloadState(AudioInfo.DownloadState.COMPLETED);
                mOnlineMusicFragment.getAdapter().notifyItemChanged(posInAllDir, posInTheDir);
                mIsDownloading = false;
            }
        });

    }

    private DownloadRequest getDownloadTask(final int posInAllDir, final int posInTheDir,
                                            final AudioInfo audioInfo) {
        // The destination path is built from the item's name, and the item's remote path is the
        // download source.
        final String savedPath = OnlineMusicFileManager.getInstance()
                .getSavedFilePath(audioInfo.getName());
        RecorderLog.logInfo(TAG, "saved file path:" + savedPath);
        return new DownloadRequest(audioInfo.getPath(), savedPath, new DownloadCallback() {
            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onProgressUpdate(int progress) {
                RecorderLog.logInfo(TAG, "download update progress:" + progress
                        + ", pos=" + posInTheDir + ", " + posInAllDir);
                // Each progress report also moves the state to DOWNLOADING, so the row switches
                // from preparing to a progress display on the first update.
                audioInfo.setDownloadState(AudioInfo.DownloadState.DOWNLOADING);
                audioInfo.setDownloadProgress(progress);
                mOnlineMusicFragment.getAdapter().notifyItemChanged(posInAllDir, posInTheDir);
            }

            @Override
            public void onDownloadSuccess(String path) {
                // downloadSuccess ends by finishing the activity through selectMusic; the flag is
                // cleared after it returns.
                downloadSuccess(posInAllDir, posInTheDir, audioInfo, path);
                mIsDownloading = false;
            }

            @Override
            public void onDownloadFailed(String reason) {
                RecorderLog.logInfo(TAG, "download failed.");
                // Progress resets to zero and the state returns to COMPLETED; setIsDownload is not
                // called, so a later tap goes through the download path again.
                audioInfo.setDownloadProgress(0);
                audioInfo.setDownloadState(AudioInfo.DownloadState.COMPLETED);
                mOnlineMusicFragment.getAdapter().notifyItemChanged(posInAllDir, posInTheDir);
                mIsDownloading = false;
                ToastUtil.showToast(R.string.durec_fail_download_music);
            }

            public void onCancel() {
                // Same reset as a failure, but without a toast.
                RecorderLog.logInfo(TAG, "download cancel");
                audioInfo.setDownloadProgress(0);
                audioInfo.setDownloadState(AudioInfo.DownloadState.COMPLETED);
                mOnlineMusicFragment.getAdapter().notifyItemChanged(posInAllDir, posInTheDir);
                mIsDownloading = false;
            }
        });
    }

    private void downloadSuccess(int posInAllDir, int posInTheDir, AudioInfo audioInfo, String path) {
        RecorderLog.logInfo(TAG, "downlaod success, position = " + posInTheDir + "," + path);
        // The item's path switches from the remote source to the downloaded local file, and its
        // duration is read from that file before the row is refreshed.
        audioInfo.setDownloadState(AudioInfo.DownloadState.COMPLETED);
        audioInfo.setPath(path); //更新为下载后的本地路径
        audioInfo.setIsDownload(true);
        audioInfo.setDuration(FileUtils.getVideoDuration(path));
        mOnlineMusicFragment.getAdapter().notifyItemChanged(posInAllDir, posInTheDir);

        DurecConfig.getInstance(MusicPickerActivity.this).recordAppStartTime(
                OnlineMusicFileManager.getInstance().getFileName(path));

        // selectMusic calls finish(), which does not end this method, so the media-store insert
        // below still gets handed to ThreadHelper.execute.
        selectMusic(audioInfo);
        insertAudioIntoMediaStore(path);
    }

    private void insertAudioIntoMediaStore(String path) {
        //更新媒体库
        ThreadHelper.execute(() -> {
            UriUtils.insertIntoMediaStore(path);
        });
    }

    private void notifyItemChanged(int posInAllDir, int posInTheDir) {
        // Routes the refresh to the adapter of the tab currently shown, using the literal held in
        // mCurrentTab.
        if (mCurrentTab == "local") {
            mLocalMusicFragment.getAdapter().notifyItemChanged(posInAllDir, posInTheDir);
        } else {
            mOnlineMusicFragment.getAdapter().notifyItemChanged(posInAllDir, posInTheDir);
        }
    }

    private void playMusic(int posInAllDir, int posInTheDir, AudioInfo audioInfo) {
        // Tapping the item that is already playing, matched by name, only stops it; any other item
        // replaces it.
        if (mCurPlayAudioInfo == null
                || !TextUtils.equals(audioInfo.getName(), mCurPlayAudioInfo.getName())) { //当前播放的不是这个音乐
            // stop() comes before the fields are overwritten, so a stop callback still sees the
            // old item and refreshes the old row.
            mAudioPlayer.stop();
            mCurPlayPositionInAllDir = posInAllDir;
            mCurPlayPosition = posInTheDir;
            mCurPlayAudioInfo = audioInfo;
            mAudioPlayer.playMusic(audioInfo.getPath(), mPlayerListener);
        } else {  //点击的是当前的
            mAudioPlayer.stop();
        }
    }

    private void playLocalMusic(int posInAllDir, int posInTheDir, AudioInfo audioInfo) {
        // Local previews need no network or dialog checks.
        playMusic(posInAllDir, posInTheDir, audioInfo);
    }

    private void playOnlineMusic(int posInAllDir, int posInTheDir, AudioInfo audioInfo) {
        // With no network the preview is refused with a toast and no player state changes.
        if (!NetworkUtil.isNetworkAvailable(this)) { //网路不可用
            ToastUtil.showToast(R.string.durec_fail_play_music);
            return;
        }

        if (NetworkUtil.getNetworkType(this) == 4
                && !OnlineMusicFragment.sShowDownloadDialogOnMobileNet) {
            //在移动网络，自动弹出一个播放对话框
            showMobileNetDialog(MusicPickerActivity.this,
                    getString(R.string.durec_mobile_network_play_prompt),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Shares the static flag with the download dialog, so confirming here
                            // also skips that dialog later.
                            OnlineMusicFragment.sShowDownloadDialogOnMobileNet = true;
                            playMusic(posInAllDir, posInTheDir, audioInfo);
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog; the player keeps whatever it was
                            // doing.
                            dialog.dismiss();
                            ToastUtil.showToast(R.string.durec_play_music_cancel);
                        }
                    });
        } else {
            playMusic(posInAllDir, posInTheDir, audioInfo);
        }
    }

    @Override
    public void onPlay(boolean isOnline, int dirIndex, int position, AudioInfo info) {
        // Uses the same index mapping as onSelected, then branches on whether the tapped item is
        // online.
        int[] indexInfo = indexOfAudioInDirectory(isOnline, dirIndex, position, info);
        if (isOnline) {
            playOnlineMusic(indexInfo[0], indexInfo[1], info);
        } else {
            playLocalMusic(indexInfo[0], indexInfo[1], info);
        }
    }


    /**
     * Serves a fixed list of fragments; page positions equal their order in the list, so they
     * match TAB_LOCAL_MUSIC and TAB_ONLINE_MUSIC.
     */
    private class MusicViewPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragments;

        public MusicViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }


        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    private void showMobileNetDialog(Context context, String message,
                                     DialogInterface.OnClickListener positiveButtonClickListener,
                                     DialogInterface.OnClickListener negativeButtonClickListener) {
        // The shared layout is reused with its title hidden and only the message set. The two
        // listeners run on the confirm and cancel buttons, and each dismisses the dialog itself.
        View dialogContainer = LayoutInflater.from(context)
                .inflate(R.layout.durec_emoji_dialog_layout, null);
        dialogContainer.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) dialogContainer.findViewById(R.id.emoji_icon))
                .setImageResource(R.drawable.durec_delete_dialog_icon);
        ((TextView) dialogContainer.findViewById(R.id.emoji_message)).setText(message);
        new CustomDialog.Builder(context)
                .setView(dialogContainer)
                .setPositiveButton(R.string.durec_common_confirm, positiveButtonClickListener)
                .setNegativeButton(R.string.durec_common_cancel, negativeButtonClickListener)
                .setCancelable(true)
                .createAndShow();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SET_TITLE);
        // Registered with LocalBroadcastManager, so only ACTION_SET_TITLE broadcasts sent inside
        // this app reach mReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        // Must pair with registerReceiver in onCreate; it runs from onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public String getActivityAlias() {
        return "音频选择页面";
    }
}
