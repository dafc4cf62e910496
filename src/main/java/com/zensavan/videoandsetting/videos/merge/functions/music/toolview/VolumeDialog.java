/*
 * Shows a dialog for setting the volume of the audio track inside a video file, with a preview of
 * that audio. show() prepares the player from the video path on a background task and shows the
 * dialog on the main thread only if preparation succeeds. If it fails, it calls onError instead.
 * The Preview/Stop button plays from the start or pauses, the slider changes the player volume
 * live, and Confirm reports the slider value as a factor from 0 to 2. Dismissing releases the
 * player.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.toolview;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.audio.AudioVolumePlayer;

/**
 * 视频音量调节对话框
 * 改变视频音频音量的对话框
 */
public class VolumeDialog extends CustomDialog {
    private AudioVolumePlayer player; //音频播放器
    private SeekBar mSeekBar; //进度条
    private float mAudioVolume; //音量.该音频指的是视频文件中的音频
    private IVolumeListener mListener; //音量对话框监听器
    private String mVideoPath; //视频路径

    public VolumeDialog(Context context, String videoPath, float audioVolume, IVolumeListener listener) {
        super(context);
        mVideoPath = videoPath; //初始化
        mListener = listener;
        mAudioVolume = audioVolume;
        View view = LayoutInflater.from(context).inflate(R.layout.durec_video_edit_volume_dialog, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); //设置MATCH_PARENT，WRAP_CONTENT
        // initView creates the player before the button listeners below can use it.
        initView(view);
        setView(view);
        setTitle(R.string.durec_common_volume); //设置文本
        showCloseButton(true); //是否显示关闭按钮
        setCancelable(true); //是否可以取消
        //按钮文字
        setNegativeButton(R.string.durec_common_preview, new DialogInterface.OnClickListener() {
            @Override //点击事件
            public void onClick(DialogInterface dialog, int which) {
                //播放音频
                if (!player.isPlaying()) { //当前音频播放器没有播放
                    setNegativeButtonText(R.string.durec_common_stop); //设置"停止"
                    player.seekTo(0); //播放至零
                    player.start(); //开始播放
                }else {
                    setNegativeButtonText(R.string.durec_common_preview); //设置"预览"
                    player.pause(); //暂停播放
                }
            }
        });
        //确定按钮监听器, when按下"确定"
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override //点击事件
            public void onClick(DialogInterface dialog, int which) {
                // Progress 0..200 becomes a factor of 0.0..2.0, for example 80 becomes 0.8.
                mAudioVolume = mSeekBar.getProgress() / 100f; //音量：进度条的进度，除以100，Java重点注意将int装为float
                if(mListener != null) {
                    mListener.onChangeVolumeComplete(mAudioVolume); //改变完成
                }
                dismiss(); //组件:视频编辑音量对话框消失
            }
        });
        //当对话框消失时，得到通知时的状态
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The player is created in the constructor through initView, so it exists whenever
                // the dialog can be dismissed.
                player.release(); //释放音频播放器
                if(mListener != null) { //如果监听器不为空
                    mListener.onDialogDismiss(); //对话框消失
                }
            }
        });
        setCanceledOnTouchOutside(true); //是否点击在外部触摸并关闭
    }

    //视图初设
    private void initView(View view) {
        //音频播放器
        player = new AudioVolumePlayer(); //创建
        //设置音频播放器的监听器
        player.setCompletionListener(new AudioVolumePlayer.CompletionListener() {
            @Override
            public void onCompletion(AudioVolumePlayer volumePlayer) { //播放完成
                // Completion only resets the button to Preview, and that is posted to the main
                // thread.
                ThreadHelper.runOnMain(new Runnable() { //主线程
                    @Override
                    public void run() {
                        setNegativeButtonText(R.string.durec_common_preview); //设置为“预览”
                    }
                });
            }
        });

        //错误监听器
        player.setErrorListener(new AudioVolumePlayer.ErrorListener() {
            @Override
            public void onError(AudioVolumePlayer volumePlayer, Exception e) { //播放错误，异常
                //抛出异常时
                ThreadHelper.runOnMain(new Runnable() { //主线程
                    @Override
                    public void run() {
                        // Releases the player that reported the error, then shows the toast and
                        // resets the button.
                        volumePlayer.release(); //释放音频播放器
                        ToastUtil.showToast(R.string.durec_play_audio_error); //抛出Toast，文字"播放音频错误"
                        setNegativeButtonText(R.string.durec_common_preview); //设置显示“预览”
                    }
                });
            }
        });

        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar); //查找ID
        //进度条
        mSeekBar.setMax(200); //最高
        // The stored factor times 100, so 1.2 places the thumb at 120 of 200.
        mSeekBar.setProgress((int) (mAudioVolume * 100)); //设置进度
        //进度条滑动时监听器
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //播放器音量的设置
                float volumeProgress = progress / 100f; //进度转化为音量
                // The factor is passed straight to the player without halving, so progress 200
                // sets a volume of 2.0.
                player.setVolume(volumeProgress); //设置音量
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    @Override
    public void show() { //重写show
        // Preparation runs off the main thread. On failure, onError is called directly from that
        // task and the dialog is not shown.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                boolean ret = false; //结果
                player.setDataSource(mVideoPath); //首先便是设置了数据源
                ret = player.prepare(); //准备
                if(!ret) { //如果没有准备好
                    if(mListener != null) {
                        //当监听器不为空时
                        mListener.onError(); //异常
                    }
                    return;
                }
                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        superShow(); //进行下一步操作
                    }
                });
            }
        });
    }

    /**
     * 调用父类的show方法
     */
    private void superShow() {
        VolumeDialog.super.show();
    }

    //视频音频播放回调接口
    public interface IVolumeListener {
        /**
         * onError reports a failed preparation, onChangeVolumeComplete receives the confirmed
         * factor from 0 to 2, and onDialogDismiss runs after the player is released.
         */
        void onError(); //错误
        void onDialogDismiss(); //对话框消失
        void onChangeVolumeComplete(float volume); //改变音量完成
    }
}
