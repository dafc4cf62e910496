/*
 * Shows a pull-to-refresh list of recommended articles for the game ids passed in the GAMEIDLIST
 * argument. onCreateView reads the ids, builds the views and loads the first game's items. A
 * refresh starts again from the first game and replaces the list. A load-more moves to the next
 * game, wrapping around, and appends. loadArticles is the single network path: it keeps only type
 * "1" entries and uses the shared refreshing flag to decide whether the shared articles list is
 * cleared first. Tapping an item opens RaiderDetialActivity with its article id and reports a
 * click.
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

public class RecommendFragment extends BaseFragment {

    /**
     * Position in gameIds of the game last requested; a refresh sets it to 0 and a load-more moves
     * it forward.
     */
    private int gameIndex = 0;

    /**
     * Game ids read from the GAMEIDLIST argument in onCreateView. It stays null if that argument
     * is absent, and every use checks for null or empty first.
     */
    private ArrayList<String> gameIds;

    /**
     * The same list object is handed to RaidersAdapter in initViews, so it is only cleared and
     * appended in place, never replaced. The adapter sees the changes after notifyDataSetChanged.
     */
    private List<ArticleInfo> articles = new ArrayList<>();

    /**
     * Decides whether the next successful response replaces the list (true) or is appended to it
     * (false). It starts true, so the first load in onCreateView clears an empty list.
     */
    private boolean refreshing = true;

    private RaidersAdapter adapter;
    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;

    /**
     * Full-screen placeholder, shown when the device is offline at creation; a tap on it retries
     * the load.
     */
    private LinearLayout noNetView;

    /**
     * Smaller hint, shown or hidden by pull-to-refresh and load-more according to their network
     * check.
     */
    private TextView noNetText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_raiders;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Arguments must be set before the view is created, as SortGroupFragment does; the cast is
        // unchecked.
        gameIds = (ArrayList<String>)getArguments().getSerializable("GAMEIDLIST");
        // Must run before loadArticles, because its callback uses refreshLayout and adapter.
        initViews(view);
        if(gameIds != null && gameIds.size() > 0){
            // Every request asks for page 1 with 20 items; paging here moves between games, not
            // pages.
            loadArticles(gameIds.get(0), 1, 20);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reports a list-show event naming this tab each time the page becomes visible.
        if(isVisibleToUser){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("titleName", "推荐");
                EventReporter.getInstance().reportWithJson("strategy_page_list_show", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests one game's recommended items and, on success, merges them into articles according
     * to refreshing. It is called from onCreateView, refresh, load-more and the no-network retry.
     */
    private void loadArticles(String gameId, int pageNum, int pageSize){
        ApiSigner.getInstance().getRecommend(gameId, pageNum, pageSize, new ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(result));
                    // A response with any other flag is ignored.
                    if(jsonObject.optString("flag").equals("success")){
                        if(refreshing){
                            articles.clear();
                        }

                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        JSONArray itemArray = dataObj.optJSONArray("list");
                        for(int i = 0;i < itemArray.length();i++){

                            ArticleInfo articleInfo = new ArticleInfo();
                            JSONObject item = itemArray.optJSONObject(i);
                            String dataId = item.optString("data_id");
                            String type = item.optString("type");

                            // Only entries of type "1" (articles) are listed
                            if(type.equals("1")){
                                // An entry without art_data is still added, with only dataId and
                                // type set. Its null game name then makes reportArticleClick skip
                                // the event.
                                JSONObject artDataObj = item.optJSONObject("art_data");
                                if(artDataObj != null){
                                    String gameName = artDataObj.optString("game_name");
                                    String artId = artDataObj.optString("art_id");
                                    String title = artDataObj.optString("title");
                                    String artImg = artDataObj.optString("art_img");

                                    articleInfo.setGameName(gameName);
                                    articleInfo.setArtId(artId);
                                    articleInfo.setTitle(title);
                                    articleInfo.setArtImg(artImg);
                                }

                                articleInfo.setDataId(dataId);
                                articleInfo.setType(type);
                                articles.add(articleInfo);
                            }
                        }

                        // One callback serves refresh, load-more, the first load and the retry, so
                        // both indicators are finished whichever one started the request.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();

                        // A full notify is used because the list may have been cleared as well as
                        // appended.
                        adapter.notifyDataSetChanged();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                // Passing false marks the refresh or load-more as failed; articles are left
                // unchanged.
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        });
    }

    /**
     * Wires the list, the refresh and load-more listeners and the no-network views; it must run
     * before any loadArticles call.
     */
    private void initViews(View root){
        noNetView = root.findViewById(R.id.noNetView);
        noNetText = root.findViewById(R.id.noNetText);
        //实例化控件
        recyclerView = root.findViewById(R.id.mRv);
        //创建默认的线性LayoutManager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter reads articles directly, so new items appear only after loadArticles calls
        // notifyDataSetChanged.
        adapter = new RaidersAdapter(getActivity(), articles);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RaidersAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent gotoDetialIntent = new Intent(getActivity(), RaiderDetialActivity.class);
                // position indexes articles, which is the adapter's backing list.
                gotoDetialIntent.putExtra("ARTID",articles.get(position).getArtId());
                getActivity().startActivity(gotoDetialIntent);
                reportArticleClick(position);
            }
        });

        refreshLayout = root.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                boolean hasNet = NetworkUtils.isNetworkAvailable(getActivity());
                // Set before the network check, so even an offline refresh leaves the next
                // successful load in replace mode.
                refreshing = true;
                if(hasNet){
                    noNetText.setVisibility(View.GONE);
                    // A refresh always starts again from the first game.
                    gameIndex = 0;
                    if(gameIds == null || gameIds.isEmpty()){
                        refreshlayout.finishRefresh();
                        return;
                    }
                    loadArticles(gameIds.get(gameIndex), 1, 20);
                }else{
                    noNetText.setVisibility(View.VISIBLE);
                    refreshlayout.finishRefresh();
                }

            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                boolean hasNet = NetworkUtils.isNetworkAvailable(getActivity());
                // Load-more appends, so the next successful load keeps the existing articles.
                refreshing = false;
                if(hasNet){
                    noNetText.setVisibility(View.GONE);
                    if(gameIds == null || gameIds.isEmpty()){
                        refreshlayout.finishLoadMore();
                        return;
                    }
                    // Each load-more fetches the next game's articles, wrapping around
                    gameIndex++;
                    // With three ids, the index goes to 1, then 2, then 3, which wraps to 0, so
                    // the first game's articles are appended again after the last game's.
                    if(gameIndex >= gameIds.size()){
                        gameIndex = 0;
                    }

                    loadArticles(gameIds.get(gameIndex), 1, 20);
                }else{
                    noNetText.setVisibility(View.VISIBLE);
                    refreshlayout.finishLoadMore();
                }

            }
        });


        // The network is checked only once here; later changes show only through the retry tap or
        // the refresh hint.
        if(NetworkUtils.isNetworkAvailable(getActivity())){
            noNetView.setVisibility(View.GONE);
        }else{
            noNetView.setVisibility(View.VISIBLE);
        }


        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry loads the first game without changing refreshing or gameIndex.
                if(NetworkUtils.isNetworkAvailable(getActivity())){
                    noNetView.setVisibility(View.GONE);
                    noNetText.setVisibility(View.GONE);
                    if(gameIds != null && !gameIds.isEmpty()){
                        loadArticles(gameIds.get(0), 1, 20);
                    }
                }else{
                    noNetView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Sends a click event only when the tapped item has a game name; the payload names the tab,
     * not the article.
     */
    private void reportArticleClick(int position){
        if(articles != null && !TextUtils.isEmpty(articles.get(position).getGameName())){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("clickGameList", "推荐");
                EventReporter.getInstance().reportWithJson("strategy_list_item_click", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
