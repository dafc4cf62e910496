/*
 * Backs the search screen. loadHotSearch reads the hot-word config and passes it straight to the
 * view. searchApps queries the local game database by name on a worker thread, then hops to the
 * main thread to sort the matches by type and show them. The rows it searches are the ones cached
 * by the casual (type 2) and small-game (type 3) presenters, among others.
 */
package com.quick.gamebox.game.presenter;

import com.quick.gamebox.base.BaseView;
import com.quick.gamebox.base.WeakViewHolder;
import com.quick.gamebox.cms.HotSearchConfig;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.ListSearHotData;
import com.quick.gamebox.game.model.SearchHotData;
import com.quick.gamebox.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchPresenter extends WeakViewHolder<SearchPresenter.SearchView> {

    public interface SearchView extends BaseView{
        void showHotWords(int state, List<SearchHotData> hotData);
        void showResults(List<Apps> apps);
    }
    public SearchPresenter(SearchView searchView) {
        super(searchView);
    }
    /**
     * State codes passed to showHotWords: 0 when there are keywords to show, 1 when there are
     * none.
     */
    public int stateSuccess = 0;
    public int stateEmpty = 1;

    /**
     * Runs synchronously on the caller's thread. A missing config and an empty or null keyword
     * list both produce stateEmpty with a new empty list, so the view never gets null.
     */
    public void loadHotSearch() {
        ListSearHotData listSearchHotData = HotSearchConfig.getInstance().getHotSearchData();
        if (listSearchHotData != null) {
            List<SearchHotData> keywords = listSearchHotData.getApps();
            if (keywords != null && keywords.size() > 0) {
                getView().showHotWords(stateSuccess, keywords);
            } else {
                getView().showHotWords(stateEmpty, new ArrayList<>());
            }
        } else {
            getView().showHotWords(stateEmpty, new ArrayList<>());
        }
    }
    /**
     * The query runs on a worker, and sorting and showing run on the main thread. Each call posts
     * its own pair of tasks, so overlapping searches can reach the view in any order.
     */
    public void searchApps(String keyword) {
        ThreadUtils.getInstance().postToWorker(new Runnable() {
            @Override
            public void run() {
                List apps = GameDataDaoManager.getInstance().getAppsLikeName(keyword);
                ThreadUtils.getInstance().postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Sorts by type, ascending, by subtracting types. Casual games (type 2)
                        // come before small games (type 3). Sort is stable, so rows of the same
                        // type keep the order the database returned.
                        Collections.sort(apps, new Comparator<Apps>() {
                            @Override
                            public int compare(Apps o1, Apps o2) {
                                return compareApps(o1, o2);
                            }

                            public int compareApps( Apps a, Apps b ){
                                return a.getType() - b.getType();///从小到大
                            }
                        });
                        getView().showResults(apps);
                    }
                });
            }
        });

    }
}
