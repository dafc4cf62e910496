/*
 * Shows either a list of a user's fans or a list of the users they follow, chosen by the "type"
 * intent extra, in a RecyclerView backed by FanListAdapter. onCreate sets up the views, picks the
 * title, empty text and endpoint, then calls loadUsers. loadUsers parses the JSON reply into
 * GameItem objects, keeps them in the fans list and hands them to the adapter. Follow and unfollow
 * taps come back from the adapter as positions. setAttention uses a position to read the user id
 * from fans and, on success, flips the selected flag on the adapter's item at that same position
 * and redraws the list.
 */
package com.quick.gamebox.up;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.AttentionRequester;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.mine.model.GameItem;
import com.quick.gamebox.up.adapter.FanListAdapter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FanActivity extends BaseActivity {
    private TextView titleText;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FanListAdapter adapter;
    /**
     * Parsed users in server order. setAttention reads the target id from this list by adapter
     * position, so it has to stay in the same order as the adapter's items.
     */
    private List<GameItem> fans = new ArrayList<>();
    private ImageView backButton;
    private LinearLayout emptyView;
    private TextView emptyText;
    /**
     * Copied from the intent extra in onCreate. Only the exact value "fan" selects the fans list;
     * any other value selects the followed-users list.
     */
    private String type = "";
    private String attentionUrl = "users/attention";
    private String fansUrl = "users/fans";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, true, R.color.commmon_E8E9EB);

        titleText = (TextView) this.findViewById(R.id.title_name);

        Intent intent = getIntent();
        type = intent.getStringExtra("type");

        //初始化控件
        emptyView = findViewById(R.id.empty_view);
        emptyText = findViewById(R.id.empty_text);
        recyclerView = this.findViewById(R.id.list_item_recycler);
        // 创建一个线性布局管理器
        layoutManager = new LinearLayoutManager(this);
        // 设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FanListAdapter(recyclerView);
        recyclerView.setAdapter(adapter);

        backButton = (ImageView) this.findViewById(R.id.back_img);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FanActivity.this.finish();
            }
        });

        // The "attention" value sent by MineUpDetailActivity falls into the else branch, as does
        // any value other than "fan".
        if (type.equals("fan")) {
            titleText.setText("粉丝");
            emptyText.setText("亲，暂时没有关注哦~");
            loadUsers(fansUrl);
        } else {
            titleText.setText("关注");
            emptyText.setText(" 亲，你还没关注任何人哦~");
            loadUsers(attentionUrl);
        }

        // Both callbacks go through setAttention with a different request type: 1 for a follow tap
        // and 4 for a tap on an already-followed user. On success, only type 1 marks the user as
        // followed.
        adapter.setListener(new FanListAdapter.OnFanActionListener() {
            @Override
            public void onAttentionClick(int position) {
                setAttention(position, 1);
            }

            @Override
            public void onAlreadyAttentionClick(int position) {
                setAttention(position, 4);
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fan;
    }

    private void loadUsers(String url) {
        RequestManager requestManager = RequestManager.getInstance(MyApplication.initMainProcess());
        requestManager.request(url, 0, new HashMap<String, String>(), new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object result) {
                Logger.logDebug(className, "onReqSuccess result is == " + result);
                // An empty or null reply returns here without touching the list or the empty view.
                if (TextUtils.isEmpty((String) result)) {
                    return;
                }
                try {
                    JSONObject resultJson = new JSONObject((String) result);
                    JSONObject messageJson = resultJson.optJSONObject("message");
                    // If the reply has no message object, messageJson is null and this line
                    // throws. The catch below only prints the stack trace, so the screen stays as
                    // it was.
                    String messageCode = messageJson.optString("code");
                    if (messageCode.equals("200")) {
                        //填充内容
                        fans.clear();
                        // fans is cleared first, so each successful load rebuilds the list from
                        // this reply alone.
                        JSONArray userList = resultJson.optJSONArray("result");
                        // A missing or empty result array shows the empty view instead of a list.
                        if (userList != null && userList.length() > 0) {
                            emptyView.setVisibility(View.GONE);
                            for (int i = 0; i < userList.length(); i++) {
                                JSONObject user = userList.getJSONObject(i);
                                GameItem gameItem = new GameItem();
                                String userId = user.optString("userId");
                                String userName = user.optString("userName");
                                String sex = user.optString("sex");
                                String avatar = user.optString("avatar");
                                String vipType = user.optString("vipType");
                                String vipExpirationTime = user.optString("vipExpirationTime");
                                String totalAwardedDays = user.optString("totalAwardedDays");
                                String inviteTimes = user.optString("inviteTimes");

                                // This local shadows the type field and holds the listed user's
                                // own type from the reply.
                                String type = user.optString("type");
                                String attentionNum = user.optString("attentionNum");
                                String fansNum = user.optString("fansNum");
                                String praiseNum = user.optString("praiseNum");
                                boolean attentioned = user.optBoolean("attentioned");
                                // GameItem serves as a generic holder, and each user field goes
                                // into an unrelated slot: userId in title, userName in iconUrl,
                                // avatar in gameName, and the follow, fan and praise counts in
                                // size, version and extra. Any code that reads these items has to
                                // use the same mapping.
                                gameItem.setTitle(userId);
                                gameItem.setIconUrl(userName);
                                gameItem.setPackageName(sex);
                                gameItem.setGameName(avatar);
                                gameItem.setDescription(vipType);
                                gameItem.setCategory(vipExpirationTime);
                                gameItem.setStatus(totalAwardedDays);
                                gameItem.setUrl(inviteTimes);
                                gameItem.setDate(type);
                                gameItem.setSize(attentionNum);
                                gameItem.setVersion(fansNum);
                                gameItem.setExtra(praiseNum);

                                // optBoolean yields false when attentioned is absent, so such
                                // users show as not followed.
                                gameItem.setSelected(attentioned);

                                fans.add(gameItem);
                            }
                            adapter.addItems(fans);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        ToastUtils.showToastWithDuration("请求出错请重试", Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errorString) {
                Logger.logDebug(className, "onReqFailed result is == " + errorString);
            }
        });
    }


    /**
     * type is passed to AttentionRequester unchanged. position must be valid both in fans and in
     * the adapter's item list.
     */
    private void setAttention(int position, int type) {
        // The target id comes from the title slot, where loadUsers stored userId.
        String targetId = fans.get(position).getTitle();
        new AttentionRequester().requestAttention(targetId, type, new AttentionRequester.AttentionCallback() {
            @Override
            public void onFollowSuccess(int attention_num) {
                // Only type 1 sets the followed flag; any other type, such as 4, clears it. A
                // failed request leaves the item unchanged.
                if (type == 1) {
                    adapter.getItems().get(position).setSelected(true);
                    ToastUtils.showToastWithDuration("关注成功", Toast.LENGTH_SHORT);
                } else {
                    adapter.getItems().get(position).setSelected(false);
                }
                // Redraws every row so the changed follow state becomes visible.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFollowFailed(String errorReason) {

            }
        });
    }

}
