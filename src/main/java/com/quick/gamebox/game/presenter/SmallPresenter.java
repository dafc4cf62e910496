/*
 * Loads the small-game list from the "game/list" endpoint and shows it to the view. A success
 * response is parsed with Gson and counts only when its message code is 200. On success the view
 * is set to done and given the games, and then they are cached to the local game database on a
 * worker thread as type 3. A request failure and a non-200 code both set the view to the error
 * state. Each view call is null-checked, because the view is held weakly and may be gone when the
 * response arrives.
 */
package com.quick.gamebox.game.presenter;

import com.google.gson.Gson;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.base.BaseView;
import com.quick.gamebox.base.WeakViewHolder;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.ListSmalAppData;
import com.quick.gamebox.game.model.SmalData;
import com.quick.gamebox.game.view.LoadingView;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmallPresenter extends WeakViewHolder<SmallPresenter.SmallView> {

    /**
     * Log tag for the request and parse debug output.
     */
    private String tag = "SmalPresenter";
    public interface SmallView extends BaseView {

        void showState(int state);

        void showGames(List<SmalData> games);

    }
    public SmallPresenter(SmallView smallView) {
        super(smallView);
    }
    public void loadGames() {
        // Sent as the request's parameter map and left empty, so the endpoint gets no extra
        // fields.
        HashMap<String, String> headers = new HashMap<>();
        RequestManager.getInstance(MyApplication.initMainProcess()).request("game/list",0,headers, new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object o) {
                String json = (String) o;
                parseGameList(json);
            }

            @Override
            public void onReqFailed(String s) {
                Logger.logDebug(tag,"onReqFailed is == " + s);
                if (getView() != null) {
                    getView().showState(LoadingView.STATE_ERROR);
                }
            }
            // Success depends only on the body's message code. An HTTP success carrying another
            // code still shows the error state.
            public void parseGameList(String result) {
                Logger.logDebug(tag,"result is == " + result);
                ListSmalAppData data = new Gson().fromJson(result, ListSmalAppData.class);
                if (data.getMessage().getCode() == 200) { //success

                    if (getView() != null) {
                        getView().showState(LoadingView.STATE_DONE);
                    }
                    // The results are copied into a new list before going to the view and the
                    // cache, so both get the same snapshot. The clear on a new list has no effect.
                    List<SmalData> allData = new ArrayList<>();
                    allData.clear();
                    allData.addAll(data.getResult());
                    if (getView() != null) {
                        getView().showGames(allData);
                    }
                    // Caching happens after the view is updated, so the database write does not
                    // delay showing the list.
                    cacheGames(allData);
                } else {
                    Logger.logDebug(tag,"onReqFailed is == " + data.getMessage().getCode());
                    if (getView() != null) {
                        getView().showState(LoadingView.STATE_ERROR);
                    }
                }

            }
        });
    }
    /**
     * Each game becomes a database row with type 3 and the game's hashCode as its id. Small games
     * have no package, so the name is stored in pkg as well as name. The game URL is stored so the
     * game can be opened from cached rows.
     */
    private void cacheGames(List<SmalData> smalAppData) {

        List<Apps> games = new ArrayList<>();
        for (int i=0;i <smalAppData.size();i++) {
            SmalData app = smalAppData.get(i);
            Apps dbApp =new Apps();
            dbApp.setId(app.hashCode());
            dbApp.setPkg(app.getName());
            dbApp.setDesc(app.getDesc());
            dbApp.setName(app.getName());
            dbApp.setLogo(app.getIcon_url());
            dbApp.setGame_url(app.getGame_url());
            dbApp.setType(3);
            games.add(dbApp);
        }
        if (games.size() > 0) {
            // Runs only when there is at least one game. The write goes to the worker thread to
            // keep database work off the response thread.
            ThreadUtils.getInstance().postToWorker(() -> saveToDb(games));
        }
    }
    private static void saveToDb(List games) {
        GameDataDaoManager.getInstance().saveAll(games);
    }
}
