/*
 * Binds a list of ArticleInfo records to RecyclerView rows, each showing a rounded cover image and
 * a title. getItemViewType returns 2 for every position, so onCreateViewHolder always builds an
 * ArtViewHolder from item2 and bindArtViewHolder fills it. The type 1 path builds a holder that
 * binds nothing. Row taps are passed as positions to an optional OnItemClickListener, which the
 * owner uses to index the same list it gave the adapter.
 */
package com.quick.gamebox.find;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.find.article.ArticleInfo;
import com.quick.gamebox.utils.ScreenUtils;

import java.util.List;

public class RaidersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<ArticleInfo> items;

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener = listener;
    }

    /**
     * The list is kept by reference, not copied, so the owner can change it and call
     * notifyDataSetChanged to refresh the rows.
     */
    public RaidersAdapter(Context context, List<ArticleInfo> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case 1:
                // With a null parent the inflater does not apply the root's layout_width and
                // layout_height from the item layout.
                return new Item1ViewHolder(LayoutInflater.from(context).inflate(R.layout.item1,null));
            case 2:
                return new ArtViewHolder(LayoutInflater.from(context).inflate(R.layout.item2,null));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof Item1ViewHolder){
            bindItem1ViewHolder((Item1ViewHolder) holder,position);
        }else if (holder instanceof ArtViewHolder){
            bindArtViewHolder((ArtViewHolder) holder,position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 2;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void bindArtViewHolder(final ArtViewHolder holder, final int position){
        // RESOURCE caching stores the cropped and rounded result, so a recycled row reloads
        // without redoing the transform. The same empty drawable serves for loading and failure,
        // which also clears a recycled row's old image. Cropping runs before rounding, and the 4
        // dp radius is converted to pixels.
        Glide.with(context).load(items.get(position).getArtImg())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.empty_drawable)
                .error(R.drawable.empty_drawable)
                .transform(new CenterCrop(),
                        new RoundedCorners(ScreenUtils.dpToPx(4)))
                .into(holder.artImg);

        holder.titleTv.setText(items.get(position).getTitle());
        // A new listener is set on every bind and captures that bind's position; with no listener
        // registered, a tap does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null){
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    private void bindItem1ViewHolder(final Item1ViewHolder holder, int position){

    }

    class ArtViewHolder extends RecyclerView.ViewHolder {
        private ImageView artImg;
        private TextView titleTv;

        public ArtViewHolder(View itemView) {
            super(itemView);

            artImg = (ImageView) itemView.findViewById(R.id.art_img);
            titleTv = (TextView) itemView.findViewById(R.id.title_tv);
        }
    }

    class Item1ViewHolder extends RecyclerView.ViewHolder {

        public Item1ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }
}
