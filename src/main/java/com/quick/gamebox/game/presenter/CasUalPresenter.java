/*
 * Loads the casual-game list from the "casual" endpoint and turns each entry into a list row for
 * the view. A successful response is parsed with Gson, and the raw entries are first cached to the
 * local game database on a worker thread as type 2. Each row's play count, banner and hot flag are
 * read from JSON inside the entry's desc field. The list gets an ad row after every second game
 * when the ad can show. The view is reached through the weak holder and null-checked before each
 * call, so a response after the view is gone changes nothing on screen.
 */
package com.quick.gamebox.game.presenter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorrodex.sdk.beans.AppBean;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.ad.CasualGameRenderAd;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.base.BaseView;
import com.quick.gamebox.base.WeakViewHolder;
import com.quick.gamebox.game.casual.CasualGameManager;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.CasData;
import com.quick.gamebox.game.model.CasUalAppData;
import com.quick.gamebox.game.model.ListCasAppData;
import com.quick.gamebox.game.view.LoadingView;
import com.quick.gamebox.utils.AbiUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.RandomUtils;
import com.quick.gamebox.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 休闲游戏
 */
public class CasUalPresenter extends WeakViewHolder<CasUalPresenter.CasUalView>{

    /**
     * Log tag used for the request and parse debug output.
     */
    private String tag = "CasUalPresenter";
    /**
     * Set to true when the request fails and back to false once a non-empty list is shown.
     */
    private boolean loadFailed = false;

    public interface CasUalView extends BaseView{
        void showState(int state);
        void showApps(List<CasUalAppData> apps);
    }

    public CasUalPresenter(CasUalView casUalView) {
        super(casUalView);
    }
    public void loadApps() {
        AbiUtils.is64BitSupported();
        HashMap<String, String>mapBody = new HashMap<>();
        mapBody.put("", "0");
        // Only the first page of up to 30 games is requested; there is no paging call here.
        mapBody.put("page_size", "30");
        mapBody.put("page_index", "0");
        RequestManager.getInstance(MyApplication.initMainProcess()).request("casual",0, mapBody, new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object o) {
                String json = (String) o;
                parseAppList(json);
            }

            @Override
            public void onReqFailed(String s) {
                Logger.logDebug(tag,"getApp List result fails is == " + s);
                if (getView() != null) {
                    getView().showState(LoadingView.STATE_ERROR);
                }
                loadFailed = true;
            }
            // Runs inside the response callback, so the view calls it makes run on whatever thread
            // RequestManager delivers success on.
            public void parseAppList(String results) {
                Logger.logDebug(tag,"getApp List result sucess is == " + results);
                // An empty body returns without any showState call, so the view stays in whatever
                // loading state it had.
                if (TextUtils.isEmpty(results)) {
                    return;
                }
                List<CasData> data = new Gson().fromJson(results, ListCasAppData.class).getData();
                // An empty data list also leaves the view untouched, neither done nor error.
                if (data.size() > 0) {
                    List<CasUalAppData> apps = new ArrayList<>();
                    // The raw entries are cached before the rows are built, so the database gets
                    // every entry even if a later step throws.
                    cacheApps(data);
                    for (int i=0; i<data.size();i++) {
                        CasUalAppData casApp = new CasUalAppData();
                        casApp.setType(1);
                        AppBean item = new AppBean();
                        CasData casData = data.get(i);
                        item.setDesc(casData.getDesc());
                        item.setPkg(casData.getPkg());
                        item.setName(casData.getName());
                        item.setApk_url(casData.getApk_url());
                        item.setIcon_url(casData.getIcon_url());
                        casApp.setAppBean(item);
                        try {
                            // When desc is not valid JSON, the exception is only printed. The row
                            // is still added with its default play count, banner and hot values.
                            JSONObject jo = new JSONObject(casData.getDesc());
                            JSONObject newlyDatao = jo.optJSONObject("newlyData");
                            // A missing newlyData object is replaced by an empty one, so the opt
                            // calls give 0, "" and false instead of failing.
                            if (newlyDatao == null) {
                                newlyDatao = new JSONObject();
                            }
                            int playcount = newlyDatao.optInt("playcount");
                            // The shown count is the stored count plus or minus up to 200, floored
                            // at 0. For playcount 1000 the range is 800 to 1200. For playcount 100
                            // it is 0 to 300. A missing count gives 0 to 200.
                            int randomPlaycount = RandomUtils.randomInt(Math.max(0,playcount-200),playcount+200);
                            String banner = newlyDatao.optString("banner");
                            boolean hot = newlyDatao.optBoolean("hot");
                            casApp.setPlayCount(randomPlaycount);
                            casApp.sethot(hot);
                            casApp.setBanner(banner);
                            // Marks whether this package is already in the casual game manager's
                            // play list.
                            casApp.setPlayed(CasualGameManager.getInstance().isPlayListItem(item.getPkg()));
                        } catch (JSONException ignored) {
                            ignored.printStackTrace();
                        }
                        apps.add(casApp);
                        // an ad item after every second app
                        if (i > 0 && (i+1) % 2 == 0) {
                            // When no ad can show, only the ad is skipped; the continue is the
                            // last step of the loop body, so no game row is lost.
                            if (!CasualGameRenderAd.canShow()) {
                                continue;
                            }
                            CasUalAppData adObject = new CasUalAppData();
                            adObject.setType(1);
                            // "ad" is what CasUalGameHolder shows as an ad slot; the empty AppBean
                            // is a row with no package (CasUalGameAdapter.indexOfPkg skips it).
                            adObject.setBanner("ad");
                            adObject.setAppBean(new AppBean());
                            apps.add(adObject);
                        }
                    }
                    if (apps.size() > 0) {
                        loadFailed = false;
                        if (getView() != null) {
                            getView().showState(LoadingView.STATE_DONE);
                            getView().showApps(apps);
                        }
                    }
                }
            }
        });
    }
    /**
     * Copies each entry into a database row with type 2 and the entry's hashCode as its id. The id
     * is only as stable as CasData.hashCode.
     */
    private void cacheApps(List<CasData> data) {
        List<Apps> casApps = new ArrayList<>();
        for (int i=0;i <data.size();i++) {
            CasData app = data.get(i);
            Apps dbApp =new Apps();
            dbApp.setId(app.hashCode());
            dbApp.setDesc(app.getDesc());
            dbApp.setName(app.getName());
            dbApp.setLogo(app.getIcon_url());
            dbApp.setPkg(app.getPkg());
            dbApp.setApk_url(app.getApk_url());
            dbApp.setType(2);
            casApps.add(dbApp);
        }
        if (casApps.size() > 0) {
            // The write runs on the worker thread so database work stays off the response thread.
            // The list is built before posting and is not changed afterwards.
            ThreadUtils.getInstance().postToWorker(() -> saveToDb(casApps));
        }
    }
    private static void saveToDb(List casApps) {
        GameDataDaoManager.getInstance().saveAll(casApps);
    }
}
