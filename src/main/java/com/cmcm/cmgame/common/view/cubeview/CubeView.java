/*
 * Loads a scene's cube layout and shows it. loadScene posts the scene name to the layout endpoint.
 * A good reply fills GameInfoCache and GameDataManager, then on the main thread gives the list a
 * fresh CubeContainer and the layouts. Any failure shows the error text instead, and tapping that
 * text reloads the current scene. Replies are checked against the scene that is current when they
 * arrive, so a slower reply for an older scene never replaces the view of a newer one.
 */
package com.cmcm.cmgame.common.view.cubeview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.common.view.cubeview.componentview.CubeRecyclerView;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.gamedata.manager.GameDataManager;
import com.cmcm.cmgame.gamedata.response.GetLayoutRes;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.JsonUtils;

import org.json.JSONObject;

/**
 * The cube page of a scene: asks the server for the scene's layout, keeps its games in
 * GameInfoCache and shows its cards. A failed load shows the error text; tapping it retries.
 */
public class CubeView extends FrameLayout {
    private final CubeRecyclerView recyclerView;
    private final TextView errorView;
    /**
     * Defaults to main, the same value loadScene uses for a null or empty name.
     */
    private String scene = "main";

    public CubeView(Context context) {
        this(context, null);
    }

    public CubeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new CubeRecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        errorView = new TextView(context);
        errorView.setGravity(Gravity.CENTER);
        errorView.setText(R.string.cmgame_sdk_net_error_text);
        errorView.setVisibility(GONE);
        // Reads the field at tap time, so it retries the scene most recently requested.
        errorView.setOnClickListener(v -> loadScene(scene));
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScene(String scene) {
        loadScene(scene);
    }

    public String getScene() {
        return scene;
    }

    public CubeRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void loadScene(String sceneName) {
        scene = TextUtils.isEmpty(sceneName) ? "main" : sceneName;
        // Captured so the callbacks can tell whether a newer request has replaced this one.
        final String requested = scene;
        String body;
        try {
            JSONObject json = new JSONObject(HttpUtil.buildRequestJson());
            json.put("scene", requested);
            body = json.toString();
        } catch (Exception e) {
            // If the request body cannot be built, nothing is sent and no error is shown.
            return;
        }
        HttpUtil.postJson(AppContext.getBaseUrl() + "/xyx_sdk/layout", body, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String content) {
                final GetLayoutRes res = JsonUtils.fromJson(GetLayoutRes.class, content);
                if (res == null || res.getRespCommon() == null || res.isNotSuccessful()) {
                    showError(requested);
                    return;
                }
                // These stores happen before the scene check, so a stale reply still updates the
                // caches, just not the list.
                GameInfoCache.addGames(res.getData());
                GameDataManager.getInstance().putLayouts(requested, res.getLayout());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if the scene changed in the meantime; e.g. loadScene(a)
                        // then loadScene(b), with a's reply landing last.
                        if (!requested.equals(scene)) {
                            return;
                        }
                        // The error text is hidden only here, so it stays up during a retry until
                        // a successful reply arrives.
                        errorView.setVisibility(GONE);
                        // Context first, because the adapter captures the container at the moment
                        // the data is set.
                        recyclerView.setCubeContext(new CubeContainer(requested));
                        recyclerView.setCubeData(res.getLayout());
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                GameLog.error("gamesdk_cube", "load scene " + requested + " failed", t);
                showError(requested);
            }
        });
    }

    private void showError(final String requested) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!requested.equals(scene)) {
                    return;
                }
                errorView.setVisibility(VISIBLE);
            }
        });
    }
}
