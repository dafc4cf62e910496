/*
 * A horizontal strip of video snippet thumbnails. It is a RecyclerView with a horizontal
 * LinearLayoutManager and an inner adapter whose item count and images come from a pluggable
 * Decoration. When a Decoration is set, the adapter shows one fixed-size ImageView per snippet,
 * with a blank padding view before and after them. Each padding view is half the strip's width, so
 * the first and last thumbnails can scroll to the middle. Picture views start with a placeholder,
 * and the Decoration fills them in decorate().
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.ThumbnailSnippetGenerator;

import java.util.List;

/**
 * 视频分片缩略图展示组件
 */
public class PictureWallRecyclerView extends AvoidNestScrollRecyclerView {

    /**
     * When this is null, the adapter reports no items at all. setDecoration replaces it and
     * rebinds the list.
     */
    private Decoration mDecoration;

    public static class ImageViewHolder extends RecyclerView.ViewHolder{

        public int lastPosition = -1;
        public long time;
        public long uniqueId;
        public String type;
        public String path;
        public ImageView imageView;
        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            // The item view must be an ImageView because it is cast here. CENTER_CROP scales the
            // image uniformly to fill the fixed frame and crops the excess.
            imageView = (ImageView) itemView;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    public PictureWallRecyclerView(Context context) {
        super(context);
        inits();
    }

    public PictureWallRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inits();
    }

    public PictureWallRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inits();
    }

    /**
     * All three constructors end here, so every instance scrolls horizontally and uses the
     * thumbnail adapter.
     */
    private void inits() {
        setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        setAdapter(mBgImagesAdapter);
    }

    private RecyclerView.Adapter mBgImagesAdapter = new RecyclerView.Adapter() {
        static final int TYPE_EMPTY = 1;
        static final int TYPE_PICTURE = 2;
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecorderLog.logInfo("PictureWallRecyclerView", "viewType:" + viewType);
            // The strip's own width is read when a holder is created, so each padding item is half
            // of whatever width the strip has at that moment.
            int screenWidth = getWidth();
            if(viewType == TYPE_EMPTY){
                View view = new View(parent.getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(screenWidth / 2,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(params);
                return new EmptyViewHolder(view);
            }
            ImageView image = new ImageView(getContext());
            // Picture items get a fixed size from dimension resources and show a placeholder until
            // decorate sets the real image.
            int frameWidth = getContext().getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width);
            int frameHeight = getContext().getResources().getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height);
            RecyclerView.LayoutParams l = new RecyclerView.LayoutParams(frameWidth, frameHeight);
            image.setLayoutParams(l);
            image.setImageResource(R.drawable.durec_local_video_placeholder);
            return new ImageViewHolder(image);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if(type == TYPE_PICTURE && holder instanceof ImageViewHolder && mDecoration != null){
                // decorate receives the adapter position, which counts the leading padding item,
                // so the first list entry arrives as 1.
                mDecoration.decorate((ImageViewHolder) holder, position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if(mDecoration == null){
                return TYPE_EMPTY;
            }
            // The first and last positions are padding. For example, 3 snippets give 5 items:
            // positions 0 and 4 are empty, and 1 to 3 are pictures.
            if(position == 0 || position == getItemCount() - 1){
                return TYPE_EMPTY;
            }
            return TYPE_PICTURE;
        }

        @Override
        public int getItemCount() {
            if(mDecoration == null){
                return 0;
            }
            // The two extra items are the padding views. A Decoration whose list is null still
            // yields those two.
            return mDecoration.getCount() + 2;
        }
    };

    public void setDecoration(Decoration decoration){
        mDecoration = decoration;
        // The whole list rebinds, since the count and every position may change.
        mBgImagesAdapter.notifyDataSetChanged();
    }

    /**
     * Subclasses supply the snippet list and fill each picture holder. The list is kept by
     * reference, so its size when the adapter asks sets the item count.
     */
    public abstract static class Decoration {

        private List<ThumbnailSnippetGenerator.SnippetInfo> list;

        public Decoration(List<ThumbnailSnippetGenerator.SnippetInfo> list){
            this.list = list;
        }

        public int getCount(){
            return list == null ? 0 : list.size();
        }

        public abstract void decorate(ImageViewHolder holder, int position);
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        private EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
