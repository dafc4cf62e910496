/*
 * Shows hot search games as tiles and, on a tap, launches the game and reports the click. setData
 * stores the list and the Activity, and each tile loads its logo with Glide. When a tile is
 * tapped, onItemClick picks the launch path from the item's type string: "1" opens
 * GameRunningActivity with a GameInfo, and "2" opens CasUalGameRuningActivity with an AppBean.
 * Every tapped type then reports the game name through reportSearchClick.
 */
package com.quick.gamebox.game.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.quick.gamebox.game.model.SearchHotData;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.AbiUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HotSearchGameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<SearchHotData> hotList = new ArrayList<>();
    private Activity activity;

    public void setData(List<SearchHotData> hotList, Activity activity) {
        // The list is kept by reference, not copied. The Activity stored here is the one the click
        // path starts game screens from.
        this.hotList = hotList;
        this.activity = activity;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_search_hot, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A tile is a quarter of the shorter screen side minus dpToPx(150) wide. For example, 1080
        // and 450 give (1080 - 450) / 4 = 157 pixels, with integer division dropping the .5.
        int minSide = ScreenUtils.getMinSide() - ScreenUtils.dpToPx(150);
        params.width = minSide / 4;
        params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);
        return new HotSearchHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SearchHotData data = hotList.get(position);
        HotSearchHolder hotSearchHolder = (HotSearchHolder) holder;
        // 在这里绑定您的数据到相应的视图上
        hotSearchHolder.nameView.setText(data.getName());

        // Logos load through the context returned by MyApplication.initMainProcess() rather than
        // the Activity. There is no animation, disk caching is full, and the same drawable shows
        // while loading and on error. CenterCrop runs before RoundedCorners, so the corners are
        // rounded on the already cropped image.
        Glide.with(MyApplication.initMainProcess())
                .load(data.getLogo())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.empty_drawable)
                .error(R.drawable.empty_drawable)
                .transform(new Transformation[]{new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8))})
                .into(hotSearchHolder.iconView);

        // The lambda captures this bind's position and item; when a view is recycled and rebound,
        // it gets a fresh listener.
        holder.itemView.setOnClickListener(v -> onItemClick(position, data, v));
    }

    private void onItemClick(int position, SearchHotData data, View v) {
        // The launch fields come from the list entry at the captured position, while the report at
        // the end uses the captured data's name.
        SearchHotData apps = hotList.get(position);

        // A null type throws here. A type other than "1" or "2" launches nothing but still reports
        // the click.
        if (apps.getType().equals("1")) {
            GameInfo gameInfo = new GameInfo();
            gameInfo.gid = apps.getId();
            gameInfo.iconUrl = apps.getLogo();
            gameInfo.name = apps.getName();
            gameInfo.pkgName = apps.getPkg();

            final Intent intent = new Intent(activity, GameRunningActivity.class);
            intent.putExtra("extra.game", gameInfo);
            activity.startActivity(intent);
        } else if (apps.getType().equals("2")) {
            AppBean appBean = new AppBean();
            appBean.setName(apps.getName());
            appBean.setIcon_url(apps.getLogo());
            // The APK url is the x64 url when AbiUtils.is64BitSupported() returns true, and the
            // x32 url otherwise.
            String url = AbiUtils.is64BitSupported() ? apps.getX64_apk_url() : apps.getX32_apk_url();

            appBean.setApk_url(url);
            appBean.setPkg(apps.getPkg());
            appBean.setDesc("");
            // 创建Intent对象
            Intent intent = new Intent(activity, CasUalGameRuningActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("appbean", appBean);
            // The extras class loader is set to AppBean's, so the AppBean parcelable is
            // unmarshalled with its own class loader when the extras are read.
            intent.setExtrasClassLoader(AppBean.class.getClassLoader());
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }

        reportSearchClick(data.getName());
    }

    /**
     * 点击热搜游戏
     *
     * @param gameName
     */
    private void reportSearchClick(String gameName) {
        // A JSONException while building the payload only prints its stack trace, and no event is
        // sent.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("gamename", gameName);
            EventReporter.getInstance().reportWithJson("key_search_hot_game_click", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return hotList.size();
    }

    class HotSearchHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;

        public HotSearchHolder(@NonNull View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.hot_search_icon);
            this.nameView = itemView.findViewById(R.id.hot_search_name);
        }
    }
}
