/*
 * Handles taps on push notifications that carry a custom action: it reads type and game_id from
 * the message extras, reports the click, then opens the matching screen. cloud and casual start
 * GameRunningActivity or CasUalGameRuningActivity with the game id, small starts the game by id
 * through an SDK call, and task brings MainActivity forward on the task tab. An empty game_id for
 * the first three shows a not-found toast instead.
 */
package com.quick.gamebox.game.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quick.gamebox.game.CasUalGameRuningActivity;
import com.quick.gamebox.game.GameRunningActivity;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ToastUtils;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePushClickHandler extends UmengNotificationClickHandler {

    private String logTag = "UMlog";
    private String targetTab = "tab_task";

    @Override
    public void dealWithCustomAction(Context context, UMessage msg) {
        if(msg == null){
            return;
        }
        // Both default to empty strings, so the equalsIgnoreCase calls below cannot hit null when
        // the extras are missing.
        String game_id = "";
        String type = "";
        // extra values must be Strings; any other value type makes the casts below throw
        // ClassCastException.
        HashMap map = (HashMap)msg.extra;
        if(map != null && map.size() > 0){
            if(map.containsKey("type")){
                type = (String)map.get("type");
            }
            if(map.containsKey("game_id")){
                game_id = (String)map.get("game_id");
            }
        }
        Logger.logDebug(logTag,"dealWithCustomAction type is == "+type+" and game_id is == "+game_id);
        // Reported before dispatch, so clicks with unknown types or empty ids are still counted.
        reportClick(type,game_id);
        if(type.equalsIgnoreCase("cloud")){
            if(!TextUtils.isEmpty(game_id)) {
                Intent intent = new Intent(context, GameRunningActivity.class);
                intent.putExtra("jump_flag", "jump_from_push_click");
                intent.putExtra("push_gameid", game_id);
                // Required when starting an activity from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                ToastUtils.showToast("未找到相关游戏");
            }
        }else if(type.equalsIgnoreCase("casual")){
            if(!TextUtils.isEmpty(game_id)){
                Intent intent = new Intent(context,CasUalGameRuningActivity.class);
                intent.putExtra("jump_flag", "jump_from_push_click");
                intent.putExtra("push_gameid", game_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                ToastUtils.showToast("未找到相关游戏");
            }
        }else if(type.equalsIgnoreCase("small")){
            if(!TextUtils.isEmpty(game_id)){
                com.cmcm.cmgame.CmGameSdk.startGameById(game_id);
            }else{
                ToastUtils.showToast("未找到相关游戏");
            }
        }else if(type.equalsIgnoreCase("task")){
            Intent LaunchIntent = new Intent();
            // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and
            // hands it this intent through onNewIntent instead of creating a second copy.
            LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // MainActivity is named by string here, so moving or renaming that class is not caught
            // at compile time.
            LaunchIntent.setComponent(new ComponentName(context.getPackageName(), "com.quick.gamebox.MainActivity"));
            LaunchIntent.putExtra("key_tab", targetTab);
            context.startActivity(LaunchIntent);
        }
    }

    public void reportClick(String type,String game_id){
        try {
            JSONObject j = new JSONObject();
            j.put("type",type);
            j.put("game_id",game_id);
            EventReporter.getInstance().reportWithJson("KEY_NEW_GAME_NOTIFY_CLICK",j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
