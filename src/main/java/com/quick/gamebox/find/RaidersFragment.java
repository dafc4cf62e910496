/*
 * Shows a pull-to-refresh, paged list of articles for one game and opens the tapped one in
 * RaiderDetialActivity. onCreateView reads GAMEID and TITLENAME from the arguments, builds the
 * views and requests page 1. Refresh and load-more both go through loadArticles, which parses the
 * reply into ArticleInfo records in artItems, the same list RaidersAdapter reads. isRefreshing is
 * set by the last gesture and decides whether a reply replaces or extends the list; pageIndex
 * holds the page last asked for. Analytics events are sent when the page becomes visible and when
 * an item is tapped.
 */
package com.quick.gamebox.find;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.api.ApiSigner;
import com.quick.gamebox.api.ResponseCallback;
import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.find.article.ArticleInfo;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.NetworkUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaidersFragment extends BaseFragment{

    private RecyclerView recyclerView;
    private RaidersAdapter adapter;
    private LinearLayout noNetView;
    private TextView noNetText;

    private String gameId;

    /**
     * Shared with the adapter by reference. Only loadArticles replies change it, and each change
     * is followed by notifyDataSetChanged.
     */
    private List<ArticleInfo> artItems = new ArrayList<>();

    /**
     * Starts true so the first reply replaces the list. Refresh sets it true and load-more sets it
     * false before each request.
     */
    private boolean isRefreshing = true;
    /**
     * The loadArticles parameter of the same name shadows this field; inside that method the field
     * is reached as RaidersFragment.this.pageIndex.
     */
    private int pageIndex = 1;

    private RefreshLayout refreshLayout;
    private String titleName;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_raiders;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // getArguments() must be non-null here. A missing key yields null; for titleName that
        // means no visibility report.
        gameId = getArguments().getString("GAMEID");
        titleName = getArguments().getString("TITLENAME");
        initViews(view);
        // The page size is 20 for every request in this class.
        loadArticles(gameId,1,20);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // titleName is set only in onCreateView, so a visibility hint that arrives earlier reports
        // nothing.
        if (isVisibleToUser&&!TextUtils.isEmpty(titleName)){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("titleName",titleName);
                EventReporter.getInstance().reportWithJson("strategy_page_list_show",jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadArticles(String gameId, int pageIndex, int pageSize){
        ApiSigner.getInstance().getRecommend(gameId, pageIndex, pageSize, new ResponseCallback() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(obj));
                    String flag = jsonObject.optString("flag");
                    if (flag.equals("success")){
                        // The list is cleared only when a success reply arrives, so a failed
                        // refresh keeps the old items on screen.
                        if (isRefreshing) artItems.clear();
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        JSONArray listArr = dataObj.optJSONArray("list");
                        for (int i = 0; i < listArr.length(); i++) {
                            ArticleInfo article = new ArticleInfo();
                            JSONObject objObj = listArr.optJSONObject(i);
                            String dataId = objObj.optString("data_id");
                            String type = objObj.optString("type");
                            // Only entries of type 1 become rows and other types are skipped. A
                            // type 1 entry without art_data still becomes a row holding just its
                            // data_id and type.
                            if (type.equals("1")){
                                JSONObject artData = objObj.optJSONObject("art_data");
                                if (artData!=null){
                                    String gameName = artData.optString("game_name");
                                    String artid = artData.optString("art_id");
                                    String title = artData.optString("title");
                                    String artImg = artData.optString("art_img");
                                    article.setGameName(gameName);
                                    article.setArtId(artid);
                                    article.setTitle(title);
                                    article.setArtImg(artImg);
                                }
                                article.setDataId(dataId);
                                article.setType(type);
                                artItems.add(article);
                            }
                        }

                        // Both finish calls run whichever gesture started the request, so one
                        // callback serves refresh and load-more.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                // Example: load-more moves the field from 2 to 3 and page 3 fails, so the field
                // goes back to 2 and the next load-more asks for page 3 again. A page 1 failure,
                // or a failed page that is no longer the current one, leaves the field unchanged.
                if (pageIndex > 1 && pageIndex == RaidersFragment.this.pageIndex) {
                    RaidersFragment.this.pageIndex = pageIndex - 1;
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initViews(View view){
        noNetView = (LinearLayout) view.findViewById(R.id.noNetView);
        noNetText = (TextView) view.findViewById(R.id.noNetText);
        recyclerView = (RecyclerView) view.findViewById(R.id.mRv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RaidersAdapter(getActivity(),artItems);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RaidersAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is the one captured when the row was bound, and it indexes artItems
                // directly.
                Intent intent = new Intent(getActivity(),RaiderDetialActivity.class);
                intent.putExtra("ARTID",artItems.get(position).getArtId());
                getActivity().startActivity(intent);
                reportItemClick(position);
            }
        });

        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Without network neither gesture sends a request: the spinner stops and only
                // noNetText shows. Load-more then leaves pageIndex unchanged because the increment
                // is inside the network branch.
                boolean netWorkFlag = NetworkUtils.isNetworkAvailable(getActivity());
                isRefreshing = true;
                if (netWorkFlag){
                    noNetText.setVisibility(View.GONE);
                    pageIndex = 1;
                    loadArticles(gameId,pageIndex,20);
                }else {
                    noNetText.setVisibility(View.VISIBLE);
                    refreshLayout.finishRefresh();
                }
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                boolean netWorkFlag = NetworkUtils.isNetworkAvailable(getActivity());
                isRefreshing = false;
                if (netWorkFlag){
                    noNetText.setVisibility(View.GONE);
                    pageIndex++;
                    loadArticles(gameId,pageIndex,20);
                }else {
                    noNetText.setVisibility(View.VISIBLE);
                    refreshLayout.finishLoadMore();
                }
            }
        });
        // This check runs after onCreateView has already called loadArticles, whatever the network
        // state; noNetView only covers the start-up view.
        if (NetworkUtils.isNetworkAvailable(getActivity())){
            noNetView.setVisibility(View.GONE);
        }else {
            noNetView.setVisibility(View.VISIBLE);
        }
        // A retry requests page 1 without changing pageIndex or isRefreshing.
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(getActivity())){
                    noNetView.setVisibility(View.GONE);
                    noNetText.setVisibility(View.GONE);
                    loadArticles(gameId,1,20);
                }else {
                    noNetView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void reportItemClick(int position){
        // A tap is reported only when the item has a game name. Type 1 rows built without art_data
        // have an empty name and are not reported.
        if (artItems!=null){
            String gameName = artItems.get(position).getGameName();
            if (!TextUtils.isEmpty(gameName)){
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("clickGameList",gameName);
                    EventReporter.getInstance().reportWithJson("strategy_list_item_click",jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
