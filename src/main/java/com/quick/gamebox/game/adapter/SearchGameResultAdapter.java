/*
 * Shows search results with the typed keyword highlighted in each game name. On a tap, it notifies
 * an optional listener, launches the game and reports the click. setResults stores the results,
 * the keyword and the Activity together; the keyword is used both for highlighting and as the
 * report's searchContent. Integer type 1 launches GameRunningActivity with a GameInfo, and type 2
 * launches CasUalGameRuningActivity with an AppBean.
 */
package com.quick.gamebox.game.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.lorrodex.sdk.beans.AppBean;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.CasUalGameRuningActivity;
import com.quick.gamebox.game.GameRunningActivity;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.view.MyColorTextView;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.ScreenUtils;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchGameResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Apps> results = new ArrayList<>();
    private String keyword;
    private Context context;
    private ItemClickListener listener;

    public void setResults(List<Apps> results, String keyword, Activity activity) {
        // The list is kept by reference, not copied. The Activity becomes the context that the
        // click handlers start game screens from.
        this.results = results;
        this.keyword = keyword;
        this.context = activity;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_search_result, parent, false);
        return new ResultHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Apps rankData = results.get(position);
        ResultHolder resultHolder = (ResultHolder) holder;
        // 在这里绑定您的数据到相应的视图上
        resultHolder.nameView.setHighlightText(rankData.getName(), keyword, Color.parseColor("#FFFF7238"));

        Glide.with(MyApplication.initMainProcess())
                .load(rankData.getLogo())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.empty_drawable)
                .error(R.drawable.empty_drawable)
                .transform(new Transformation[]{new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8))})
                .into(resultHolder.iconView);

        // A tap runs in this order: listener, then launch, then report. The listener and the
        // report still run when the type matches neither launch path.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.itemClick(position, rankData.getName());
                }
                if (rankData.getType() == 1) {
                    // cloud game
                    GameInfo gameInfo = new GameInfo();
                    gameInfo.gid = rankData.getId();
                    gameInfo.iconUrl = rankData.getLogo();
                    gameInfo.name = rankData.getName();
                    gameInfo.pkgName = rankData.getPkg();

                    final Intent intent = new Intent(context, GameRunningActivity.class);
                    intent.putExtra("extra.game", gameInfo);
                    context.startActivity(intent);
                } else if (rankData.getType() == 2) {
                    // apk game
                    AppBean appBean = new AppBean();
                    appBean.setName(rankData.getName());
                    appBean.setIcon_url(rankData.getLogo());
                    // Unlike the hot search adapter, the APK url is taken as is, with no choice
                    // between 64-bit and 32-bit urls.
                    appBean.setApk_url(rankData.getApk_url());
                    appBean.setPkg(rankData.getPkg());
                    appBean.setDesc("");
                    // 创建Intent对象
                    Intent intent = new Intent(context, CasUalGameRuningActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("appbean", appBean);
                    intent.setExtrasClassLoader(AppBean.class.getClassLoader());

                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

                reportResultClick(rankData);
            }
        });
    }

    /**
     * 搜索结果点击
     */
    private void reportResultClick(Apps data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("gameName", data.getName());
            // Type 1 items are split by data type: data type 1 reports "1" and any other reports
            // "2". Any type other than 1 reports "3", so a type 2 item with data type 1 still
            // reports "3".
            if (data.getType() == 1) {
                //云游戏
                if (data.getDataType() == 1) {
                    jsonObject.put("type", "1");
                } else {
                    jsonObject.put("type", "2");
                }
            } else {
                jsonObject.put("type", "3");
            }
            // With a null keyword, org.json's put removes the searchContent key instead of storing
            // null, so the event is sent without it.
            jsonObject.put("searchContent", keyword);
            EventReporter.getInstance().reportWithJson("key_search_result_click", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Only one listener is kept: a later call replaces it, and null turns the callback off.
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    class ResultHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private MyColorTextView nameView;

        public ResultHolder(@NonNull View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.result_game_icon);
            this.nameView = itemView.findViewById(R.id.result_game_name);
        }
    }

    /**
     * Receives the tapped position and game name, before the game is launched.
     */
    public interface ItemClickListener {
        void itemClick(int position, String name);
    }
}
