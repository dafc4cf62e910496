/*
 * Base tool view that shows a merge unit as a scrolling strip of thumbnails. It builds a
 * PictureWallRecyclerView, and setupThumbGenerator fills it from a ThumbnailSnippetGenerator,
 * binding each snippet to its holder and queuing that snippet's thumbnail. The generator is paused
 * while the player is preparing or the activity is paused, and it is released when the view leaves
 * the window.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.PictureWallRecyclerView;

import java.util.List;

public abstract class ToolViewWithPictureList extends ConstraintLayout implements IToolView {
    protected PictureWallRecyclerView mPictureRecyclerView;
    private ThumbnailSnippetGenerator mThumbnailSnippetGenerator;
    private boolean mIsPlayerPreparing = false;


    public ToolViewWithPictureList(Context context) {
        this(context, null);
    }

    public ToolViewWithPictureList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolViewWithPictureList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPicRecyclerView();
    }


    /**
     * The list is created and given a scroll hook here, but this class does not add it to a
     * layout.
     */
    private void initPicRecyclerView() {
        mPictureRecyclerView = new PictureWallRecyclerView(getContext());
        mPictureRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                onPictureRecyclerViewScrolled(dx, dy);
            }
        });
    }

    /**
     * No-op hook for subclasses that react to strip scrolling.
     */
    protected void onPictureRecyclerViewScrolled(int dx, int dy) {
    }

    /**
     * Runs once per generator, and later calls are ignored until onDetachedFromWindow clears it.
     * showWidthRatio is pixels per millisecond of progress.
     */
    public final void setupThumbGenerator(MergeUnit mergeUnit,final int timeTranslationMode, double showWidthRatio) {
        if (mThumbnailSnippetGenerator != null) return;

        mThumbnailSnippetGenerator = new ThumbnailSnippetGenerator(getContext(), timeTranslationMode);
        final List<ThumbnailSnippetGenerator.SnippetInfo> list = mThumbnailSnippetGenerator.
                calculateSnippet(mergeUnit, showWidthRatio);

        mThumbnailSnippetGenerator.start();
        // Applies any preparing state that was reported before the generator existed.
        pauseThumbGenerator(mIsPlayerPreparing);

        mPictureRecyclerView.setDecoration(new PictureWallRecyclerView.Decoration(list) {
            @Override
            public void decorate(PictureWallRecyclerView.ImageViewHolder holder, int position) {
                // Adapter position 1 holds the first snippet.
                int index = position - 1;

                if (list != null && index < list.size()) {
                    ThumbnailSnippetGenerator.SnippetInfo snippetInfo = list.get(index);
                    holder.uniqueId = snippetInfo.uniqueId;
                    holder.type = snippetInfo.type;
                    holder.path = snippetInfo.path;
                    holder.time = snippetInfo.time;
                    ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
                    layoutParams.width = snippetInfo.width;
                    holder.imageView.setLayoutParams(layoutParams);
                }
                // Checked because the generator is nulled on detach while bindings may still
                // arrive.
                if (mThumbnailSnippetGenerator != null) {
                    mThumbnailSnippetGenerator.postGenerateThumbnail(holder, position);
                }
            }
        });
    }

    private void pauseThumbGenerator(boolean isPausing) {
        if (mThumbnailSnippetGenerator != null) {
            if (isPausing) mThumbnailSnippetGenerator.pause();
            else mThumbnailSnippetGenerator.resume();
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulled after release so that a new setupThumbGenerator call can build a fresh generator.
        if (mThumbnailSnippetGenerator != null) {
            mThumbnailSnippetGenerator.release();
            mThumbnailSnippetGenerator = null;
        }
    }

    @Override
    public void onPlayerPrepareStateChanged(boolean isPreparing) {
        // Stored so that a generator set up later starts in the matching pause state.
        mIsPlayerPreparing = isPreparing;
        pauseThumbGenerator(isPreparing);
    }

    @Override
    public void onActivityPause() {
        pauseThumbGenerator(true);
    }

    @Override
    public void onActivityResume() {
        pauseThumbGenerator(false);
    }
}
