/*
 * Runs the game search screen: hot search words, the user's search history, and live results while
 * they type. SearchPresenter performs the loading and calls back into showHotWords and
 * showResults, and each change to the input text starts a new search. History is held in memory
 * newest first, capped at 20 entries, drawn as tags in a flow layout and saved to a PrefsStore as
 * a JSON array under the key "SEARCH". Tapping a result records it in history, and tapping a
 * history tag searches for it again. Clicks, results and first-time searches are reported to
 * EventReporter.
 */
package com.quick.gamebox.game;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cache.flags.CacheFlags;
import com.lorrodex.sdk.util.PathProvider;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.adapter.HotSearchGameAdapter;
import com.quick.gamebox.game.adapter.SearchGameResultAdapter;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.dialog.PrefsStore;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.SearchHotData;
import com.quick.gamebox.game.presenter.SearchPresenter;
import com.quick.gamebox.game.view.GridSpacingItemDecoration;
import com.quick.gamebox.game.view.MyFlowLayout;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSearchActivity extends BaseActivity<SearchPresenter>
        implements View.OnClickListener, SearchPresenter.SearchView  {
    private ImageView backButton;
    private EditText searchInput;
    private ImageView clearButton;
    private RelativeLayout historyGroup;
    private ImageView deleteHistoryButton;
    private MyFlowLayout historyFlow;
    private RecyclerView hotList;
    private RelativeLayout resultContent;
    private RecyclerView resultList;
    private HotSearchGameAdapter hotAdapter;
    private SearchGameResultAdapter resultAdapter;
    private TextView noDataView;
    /**
     * Mirrors the stored history, newest first, with at most 20 entries and no duplicates among
     * the entries saveHistory adds.
     */
    private List<String> historyList = new ArrayList<>();
    private PrefsStore prefsStore;
    private String historyKey;

    /**
     * Uses the application context because the activity's own context is not ready when the
     * constructor runs.
     */
    public GameSearchActivity(){
        prefsStore = new PrefsStore(MyApplication.getInstance().getApplicationContext(), "search_content");
        historyKey = "SEARCH";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_game_search;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBar(this, true, R.color.commmon_E8E9EB);
        // The presenter must be set before initViews and initHistory, since both call
        // getPresenter.
        setView(new SearchPresenter(this));
        initViews();//初始化view
        initHistory();//加载搜索历史

        EventReporter.getInstance().reportEvent("key_search_page_show");
    }

    /**
     * 获取热门搜索列表
     */
    private void initHistory() {
        // Hot words load asynchronously, while history is read synchronously from the store.
        getPresenter().loadHotSearch();
        List<String> historyList = prefsStore.getList(historyKey);
        if(null != historyList && historyList.size() > 0){
            // The stored list is drawn before being copied into the field; a missing or empty list
            // leaves the history group as the layout defines it.
            showHistory(getPresenter().stateSuccess, historyList);
            this.historyList.addAll(historyList);
        }
    }

    private void initViews(){
        backButton = findViewById(R.id.img_back);
        searchInput = findViewById(R.id.search_input);
        // Focuses the input so the user can type as soon as the screen opens.
        searchInput.requestFocus();

        clearButton = findViewById(R.id.search_clear);
        historyGroup = findViewById(R.id.search_histroy_group);
        deleteHistoryButton = findViewById(R.id.search_delete_history);
        historyFlow = findViewById(R.id.search_history_flow);
        hotList = findViewById(R.id.search_hot_list);
        resultContent = findViewById(R.id.search_result_content);
        resultList = findViewById(R.id.search_result_list);
        noDataView = findViewById(R.id.nodata_notice);

        backButton.setOnClickListener(this);
        deleteHistoryButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        hotAdapter = new HotSearchGameAdapter();
        hotList.setAdapter(hotAdapter);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultAdapter = new SearchGameResultAdapter();
        resultList.setAdapter(resultAdapter);

        initFlowLayout();

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Logger.logDebug(className, "afterTextChanged text is == " +
                        editable.toString());
                // Clearing the text hides the results panel, but a result that arrives later shows
                // it again, because showResults always makes it visible.
                if(TextUtils.isEmpty(editable.toString())){
                    clearButton.setVisibility(View.GONE);
                    resultContent.setVisibility(View.GONE);
                }else{
                    clearButton.setVisibility(View.VISIBLE);
                    // Text made only of spaces is not empty here, so it trims to an empty string
                    // and is still searched.
                    String result = editable.toString().trim();
                    getPresenter().searchApps(result);
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true for the search action consumes it; no extra search runs because
                // one already ran on each text change.
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });

        // A result tap passes the tapped item's index and text.
        resultAdapter.setItemClickListener((int index, String value) -> onResultClick(index, value));
    }

    /**
     * 搜索列表点击事件
     * @param index
     * @param value
     */
    private void onResultClick(int index, String value){
        EventReporter.getInstance().reportWithValue("key_search_history_every_content", value);
        saveHistory(value);
        // The first tapped result on this install is also reported under a separate key, and the
        // flag stops any later report.
        if(!CacheFlags.isSet("first_search_content")){
            EventReporter.getInstance().reportWithValue("key_first_search_word_collection", value);
            CacheFlags.setFlag("first_search_content");
        }
    }

    /**
     * 保存搜索历史
     * @param value
     */
    private void saveHistory(String value){
        // Values are trimmed so that "abc" and "abc " share one history entry.
        value = value.trim();
        // A repeated value moves to the front. For [a, b, c], saving c gives [c, a, b].
        if(historyList.contains(value)){
            historyList.remove(value);
        }
        // A full list of 20 loses its oldest, last entry before the new one goes to the front, so
        // it never grows past 20. A value that was already present was removed first, so it always
        // takes the first branch.
        if(historyList.size() < 20){
            historyList.add(0, value);
        }else{
            historyList.remove(historyList.size() - 1);
            historyList.add(0, value);
        }
        //展示搜索历史
        showHistory(getPresenter().stateSuccess, historyList);
        //缓存 (as the JSON array getList reads back)
        prefsStore.put(historyKey, new com.google.gson.Gson().toJson(historyList));
    }
    /**
     * 初始化搜索记录流布局
     */
    private void initFlowLayout(){
        // The flow layout reports the child index at which its tags overflow, and an expand arrow
        // is inserted there.
        historyFlow.setOverFlowCallback(index->showOverflowArrow(index));
    }

    /**
     * 显示more按钮
     * @param index
     */
    private void showOverflowArrow(int index){
        Logger.logDebug(className, "overFLowCallback index is == "+index);
        // The arrow is tagged "end" and inserted at index - 1 among the tags.
        View inflate = LayoutInflater.from(this).inflate(R.layout.view_search_arrow, null);
        inflate.setTag("end");
        historyFlow.addView(inflate, index - 1);
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the arrow removes it from the same position and turns the overflow state
                // off so all tags can show.
                historyFlow.removeViewAt(index - 1);
                historyFlow.setOverFlow(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_back:
                finish();
                break;
            case R.id.search_delete_history:
                EventReporter.getInstance().reportEvent("key_clear_history_btn_click");
                // History is cleared only after the user confirms. The group is hidden, the
                // in-memory list is emptied and the stored value is overwritten with an empty
                // string.
                DialogUtils.getInstance().showClearHistoryDialog(this, new DialogUtils.DialogListener() {
                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        historyGroup.setVisibility(View.GONE);
                        historyList.clear();
                        prefsStore.put(historyKey, "");
                    }
                });
                break;
            case R.id.search_clear:
                searchInput.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void showHotWords(int state, List<SearchHotData> data) {
         // The size is logged before the state check, so this callback expects a non-null list
         // even on failure.
         Logger.logDebug(className, "loadHotResult list size is == " +
                data.size());
        if(state == getPresenter().stateSuccess){
            // Four columns with 30dp spacing and an 18dp top offset.
            GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(4, ScreenUtils.dpToPx(30), true);
            itemDecoration.setTopOffset(PathProvider.dpToPx(18));
            // The decoration is added only once, so repeated loads do not stack extra spacing.
            if(hotList.getItemDecorationCount() == 0){
                hotList.addItemDecoration(itemDecoration);
            }
            // The layout manager is replaced on each successful load.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            hotList.setLayoutManager(gridLayoutManager);
            hotAdapter.setData(data, this);
        }
    }

    public void showHistory(int state, List<String> history) {
        Logger.logDebug(className, "loadHistoryResult code is == " + state +
                "and listsize is == " + history.size());
        if(state == getPresenter().stateSuccess){
            // An empty history leaves the group's visibility unchanged rather than hiding it.
            if(history.size() > 0){
                historyGroup.setVisibility(View.VISIBLE);
                renderHistory(history);
            }
        }
    }

    @Override
    public void showResults(List<Apps> searchResult) {
        resultContent.setVisibility(View.VISIBLE);
        // A null or empty result empties the list, shows the no-data notice and reports the query
        // text instead of a result event.
        if(null != searchResult && searchResult.size() > 0){
            Logger.logDebug(className, "searchResult size is == " + searchResult.size());
            noDataView.setVisibility(View.GONE);
            // The current query is passed along with the results.
            resultAdapter.setResults(searchResult, searchInput.getText().toString(), this);
            reportSearchResult(searchResult);
        }else{
            noDataView.setVisibility(View.VISIBLE);
            resultAdapter.setResults(new ArrayList<>(), searchInput.getText().toString(), this);
            EventReporter.getInstance().reportEvent("key_search_nodata_show");
            EventReporter.getInstance().reportWithValue("key_search_noresult_search_content", searchInput.getText().toString());
        }
    }

    /**
     * 上报搜索结果
     * @param searchResult
     */
    private void reportSearchResult(List<Apps> searchResult){
        // Names are joined with a leading ";" before each one. For results A and B the content is
        // ";A;B".
        String content = "";
        boolean isHot = false;
        for(int i = 0; i < searchResult.size(); i ++){
            content = content + ";" + searchResult.get(i).getName();
            // One result whose type and data type are both 1 is enough to send the hot-result
            // event once.
            if(searchResult.get(i).getType() == 1 && searchResult.get(i).getDataType() == 1){
                isHot = true;
            }
        }
        if(isHot){
            EventReporter.getInstance().reportEvent("key_hot_search_result_show");
        }
         try {
             JSONObject jsonObject = new JSONObject();
                 jsonObject.put("resultContent", content);
                 jsonObject.put("resultCount", searchResult.size());
            jsonObject.put("searchcontent", searchInput.getText().toString());
         EventReporter.getInstance().reportWithJson("key_search_result_show", jsonObject);
         } catch (JSONException e) {
             e.printStackTrace();
         }
    }

   private void renderHistory(List<String> history){
        // All children are removed and the layout is reset before rebuilding, so each call draws
        // the full list again and drops any overflow arrow.
        historyFlow.removeAllViews();
        historyFlow.reset();
        for(int i = 0; i < history.size(); i ++){
            String tag = history.get(i);
            TextView textView = new TextView(this);
            textView.setText(tag);
            textView.setTextColor(Color.parseColor("#333333"));
            textView.setTextSize(12);
            textView.setGravity(Gravity.CENTER);
            textView.setBackground(getDrawable(R.drawable.shape_search_histroy_bg));
            // Each tag is as wide as its text, 24dp high, with 10dp padding on each side.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(24));
            textView.setLayoutParams(layoutParams);
            textView.setPadding(ScreenUtils.dpToPx(10),0, ScreenUtils.dpToPx(10), 0);
            historyFlow.getLines();
           historyFlow.addView(textView);
           // The listener reads the tag's own text, so it stays correct after the list is rebuilt.
           textView.setOnClickListener(v -> onHistoryItemClick(textView, v));
        }
    }

    /**
     * 搜索历史点击事件
     * @param textView
     * @param view
     */
    private void onHistoryItemClick(TextView textView, View view){
        String text = textView.getText().toString();
        // Setting the text also fires the watcher, which searches the trimmed text; history values
        // are saved trimmed, so the explicit search below uses the same query. A history tap is
        // not saved to history again.
        searchInput.setText(text);
        getPresenter().searchApps(text);
    }


    /**
     * Adds nothing beyond the base class.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
