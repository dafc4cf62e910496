/*
 * Builds the track renderers for a DuMediaPlayer from either a Uri or a local path and hands them
 * back through player.onRenderers. The video renderer reads from its own FrameworkSampleSource,
 * while the audio and text renderers share a second one. Renderer events and text output go to the
 * player, delivered through its main handler.
 */
package com.zensavan.videoandsetting.player.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

/**
 * A {@link DuMediaPlayer.RendererBuilder} that builds the video, audio and text renderers
 * for a {@link Uri} or a local path.
 */
public class ExtractorRendererBuilder implements DuMediaPlayer.RendererBuilder {

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private static final boolean USE_EXO_EXTRACTOR = false;

    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;
    private final String mPath;

    /**
     * Exactly one source is set per constructor: this one keeps the Uri and leaves the path null.
     */
    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        mContext = context;
        mUserAgent = userAgent;
        mUri = uri;
        mPath = null;
    }

    /**
     * Keeps the path and leaves the Uri null, so buildRenderers takes the path branch.
     */
    public ExtractorRendererBuilder(Context context, String userAgent, String path){
        mContext = context;
        mUserAgent = userAgent;
        mUri = null;
        mPath = path;
    }


    @Override
    public void buildRenderers(DuMediaPlayer player) {
        // The bandwidth meter posts through the player's main handler and is passed to the player
        // together with the renderers.
        DefaultBandwidthMeter eventRenderer = new DefaultBandwidthMeter(player.getMainHandler(), null);

        // 1. Video renderer, reading from its own sample source
        FrameworkSampleSource videoSource;
        // A non-null Uri wins; otherwise the stored path is used.
        if(mUri != null){
            videoSource = new FrameworkSampleSource(mContext, mUri, null);
        } else {
            videoSource = new FrameworkSampleSource(mPath);
        }
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                mContext,
                videoSource,
                MediaCodecSelector.DEFAULT,
                1,
                5000L,
                player.getMainHandler(),
                player,
                50);

        // 2. Audio and text renderers share a second sample source
        FrameworkSampleSource dataSource;
        if(mUri != null){
            dataSource = new FrameworkSampleSource(mContext, mUri, null);
        } else {
            dataSource = new FrameworkSampleSource(mPath);
        }
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
                dataSource, MediaCodecSelector.DEFAULT,
                null,
                true, player.getMainHandler(), player,
                AudioCapabilities.getCapabilities(mContext),
                3);

        // Text cues are delivered to the player on the looper of its main handler.
        TextTrackRenderer textRenderer = new TextTrackRenderer(dataSource, player,
                player.getMainHandler().getLooper());

        TrackRenderer[] renderers = new TrackRenderer[4];
        // Renderers sit in fixed slots: 0 video, 1 audio, 2 text.
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;

        player.onRenderers(renderers, eventRenderer);
    }

    @Override
    public void cancel() {

    }
}
