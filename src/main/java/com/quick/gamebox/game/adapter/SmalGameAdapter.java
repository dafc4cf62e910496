/*
 * Lists small games in a RecyclerView and lets the user launch or share them. setItems replaces
 * the whole list and redraws it. onBindViewHolder fills each row with a name, a description, a
 * rounded icon and a randomised player count, and it wires the row and share-button clicks. A row
 * tap starts SmalGameRuningActivity with the game's icon, URL and name, then reports a click event
 * carrying the game name. The share button sends a web share to WeChat through ShareHelper and
 * toasts the outcome. The Activity passed to the constructor is used for image loading, launching
 * and toasts.
 */
package com.quick.gamebox.game.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.SmalGameRuningActivity;
import com.quick.gamebox.game.dialog.ShareHelper;
import com.quick.gamebox.game.model.SmalData;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.RandomUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmalGameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 before setItems is called.
     */
    List<SmalData> items = new ArrayList<>();
    private Activity activity;

    public SmalGameAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list reference and rebinds every row; the list must not be null because
     * getItemCount calls size() on it.
     */
    public void setItems(List<SmalData> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_smal_game, parent, false);
        return new SmalGameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SmalGameViewHolder) {
            // The position indexes straight into items, so items and the notified count must stay
            // in step.
            SmalData item = items.get(position);
            if (item != null) {
                SmalGameViewHolder gameViewHolder = (SmalGameViewHolder) holder;
                // The icon loaded next is cached on disk, uses the same empty-circle drawable as
                // placeholder and error image, and is center-cropped with 24dp rounded corners.
                gameViewHolder.name.setText(item.getName());
                gameViewHolder.desc.setText(item.getDesc());

                (((((Glide.with(activity).load(item.getIcon_url()).dontAnimate())
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .placeholder(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable))
                        .error(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable))
                        .transform(new Transformation[]{new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(24))}))
                        .into(gameViewHolder.icon);

                // The shown count is randomised to within 200 of the reported players value, never
                // below zero, and changes on every rebind. For example, "1000" shows roughly 800 to
                // 1200. parseInt throws on a value that is not a plain integer.
                int players = Integer.parseInt(item.getPlayers());
                int nums = RandomUtils.randomInt(Math.max(0, players - 200), players + 200);
                gameViewHolder.playCount.setText(nums + "人在玩");
            }

            // Listeners are reset on every bind, so a recycled row always acts on the item it
            // currently shows.
            holder.itemView.setOnClickListener(v -> onItemClick(item, v));
            ((SmalGameViewHolder) holder).shareButton.setOnClickListener(v -> shareToWeixin(v));

        }
    }

    /**
     * The game is launched before reporting, so a JSONException only skips the report event and
     * the launch still happens.
     */
    private void onItemClick(SmalData data, View v) {
        SmalGameRuningActivity.start(activity, data.getIcon_url(), data.getGame_url(), data.getName());
        //拉起小游戏，上报
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("gameName", data.getName());
            EventReporter.getInstance().reportWithJson("small_game_list_item_click", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * onResult toasts success, onError picks the QQ message for QQ or QZONE and the WeChat message
     * for any other platform, and cancel and start are ignored.
     */
    private void shareToWeixin(View view) {
        ShareHelper.getInstance().shareWeb(activity, SHARE_MEDIA.WEIXIN, new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA share_media) {
                Toast.makeText(activity, "成功了", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                if (share_media.equals(SHARE_MEDIA.QQ) || share_media.equals(SHARE_MEDIA.QZONE)) {
                    Toast.makeText(activity, activity.getResources().getText(com.zensavan.R.string.share_no_qq), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getResources().getText(com.zensavan.R.string.share_no_wx), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
            }

            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the five row views once per inflated row, so binding does no further view searches.
     */
    class SmalGameViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView desc;
        ImageView shareButton;
        TextView playCount;

        public SmalGameViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.smal_game_icon);
            name = (TextView) itemView.findViewById(R.id.smal_game_name);
            desc = (TextView) itemView.findViewById(R.id.smal_game_des);
            shareButton = (ImageView) itemView.findViewById(R.id.small_game_share_wx);
            playCount = (TextView) itemView.findViewById(R.id.smal_game_playcount);
        }
    }
}
