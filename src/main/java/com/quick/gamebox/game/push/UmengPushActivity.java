/*
 * Activity opened when a push notification is tapped: it parses the message body, reports the
 * click, then, after a 4 second delay, launches the target through a Handler. The body's extra
 * object supplies type and game_id; cloud, casual and small with a game id post messages 2, 3 and
 * 4, while a missing body, an unknown type or a missing field falls back to message 1, which
 * starts the main screen through SplashManager. A task type with no game id opens MainActivity on
 * the task tab at once.
 */
package com.quick.gamebox.game.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quick.gamebox.MainActivity;
import com.quick.gamebox.SplashManager;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.CasUalGameRuningActivity;
import com.quick.gamebox.game.GameRunningActivity;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ToastUtils;
import com.umeng.message.UmengNotifyClickActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengPushActivity extends UmengNotifyClickActivity {

    private String logTag = "UMLog";
    private String targetTab = "tab_task";
    /**
     * Bound to the thread that constructs the activity; msg.what picks the route and msg.obj
     * carries the game id for routes 2 to 4.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Delayed messages can arrive after the screen is closing; returning here keeps a game
            // from starting from a finishing activity.
            if(isFinishing()){
                return;
            }
            switch (msg.what){
                case 1:
                    SplashManager.getInstance().startMainActivity(UmengPushActivity.this);
                    break;
                case 2://云游戏
                    String game_id = (String)msg.obj;
                    Intent intent = new Intent(UmengPushActivity.this, GameRunningActivity.class);
                    intent.putExtra("jump_flag", "jump_from_push_click");
                    intent.putExtra("push_gameid", game_id);
                    startActivity(intent);
                    finish();
                    break;
                case 3://独立休闲游戏
                    String gameid = (String)msg.obj;
                    Intent casualIntent = new Intent(UmengPushActivity.this, CasUalGameRuningActivity.class);
                    casualIntent.putExtra("jump_flag", "jump_from_push_click");
                    casualIntent.putExtra("push_gameid", gameid);
                    startActivity(casualIntent);
                    finish();
                    break;
                case 4://小游戏
                    String jjgame_id = (String)msg.obj;
                    com.cmcm.cmgame.CmGameSdk.startGameById(jjgame_id);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umeng_push_activity);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String body = intent.getStringExtra("body");
        Logger.logDebug(logTag,"receive body is == "+body);
        if(TextUtils.isEmpty(body)){
            showFallback();
            return;
        }
        String game_id = "";
        String type = "";
        // A malformed body is only printed; type and game_id then stay empty and the fallback
        // branch below is taken.
        try {
            JSONObject jsonObject = new JSONObject(body);
            JSONObject jo = jsonObject.optJSONObject("extra");
            if (jo != null) {
                type = jo.optString("type");
                game_id = jo.optString("game_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both fields are needed for the game routes, so a task push that also sets game_id lands
        // here, reaches the final else and ends in showFallback, not on the task tab.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(game_id)) {
            Logger.logDebug(logTag,"json extra get data TYPE == "+type+" and game_id is == "+game_id);
            // Reported before routing, so an unknown type that has a game id is still counted.
            reportNotifyClick(type,game_id);
            if (type.equalsIgnoreCase("cloud")) {
                if (!TextUtils.isEmpty(game_id)) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = game_id;
                    // The game starts 4000 ms later through case 2 of the handler, unless the
                    // activity is finishing by then.
                    handler.sendMessageDelayed(msg,4*1000);
                } else {
                    ToastUtils.showToast("未找到相关游戏");
                    showFallback();
                }
            } else if (type.equalsIgnoreCase("casual")) {
                if (!TextUtils.isEmpty(game_id)) {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = game_id;
                    handler.sendMessageDelayed(msg,4*1000);
                } else {
                    ToastUtils.showToast("未找到相关游戏");
                    showFallback();
                }
            } else if (type.equalsIgnoreCase("small")) {
                if (!TextUtils.isEmpty(game_id)) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = game_id;
                    handler.sendMessageDelayed(msg,4*1000);
                } else {
                    ToastUtils.showToast("未找到相关游戏");
                    showFallback();
                }
            } else {
                showFallback();
            }
        }else{
            // optString returns an empty string for a missing key, so type is not null here and
            // only a case-insensitive task match skips the fallback.
            if(type != null && type.equalsIgnoreCase("task")){
                Intent mainIntent = new Intent(this,MainActivity.class);
                mainIntent.putExtra("key_tab",targetTab);
                // No delay applies on this path, unlike the game routes and the fallback.
                startActivity(mainIntent);
                return;
            }
            showFallback();
            return;
        }
    }

    /**
     * 延迟4秒后发送消息1
     */
    private void showFallback() {
        handler.sendEmptyMessageDelayed(1,4*1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void reportNotifyClick(String type,String game_id){
        try {
            JSONObject j = new JSONObject();
            j.put("type",type);
            j.put("game_id",game_id);
            EventReporter.getInstance().reportWithJson("KEY_CALL_ALIVE_NOTIFY_CLICK",j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
