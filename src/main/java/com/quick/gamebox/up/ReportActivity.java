/*
 * Lets the user tick one or more fixed report reasons for a video and send them to the
 * "users/tip-off" endpoint. onCreate builds the five reasons and hands them to
 * ReportOptionAdapter. Each row tap goes through the adapter and then updateSelectedCount, which
 * rebuilds selectedCount and content from the reasons list and restyles the submit text. The
 * submit text calls submitReport only while selectedCount is above zero, and the screen closes
 * only when the server answers with code "200".
 */
package com.quick.gamebox.up;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.up.adapter.ReportOptionAdapter;
import com.quick.gamebox.up.model.UploadState;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity {
    private TextView subText;
    /**
     * The "" defaults are replaced in onCreate by whatever getStringExtra returns, which is null
     * when the caller left the extra out.
     */
    private String userId ="", videoId ="";
    private ReportOptionAdapter adapter;
    /**
     * Passed to the adapter in onCreate, and each entry starts disabled; updateSelectedCount reads
     * the enabled flag of these same UploadState objects.
     */
    private List<UploadState> reasons = new ArrayList<>();
    /**
     * Reused across recounts; it holds the selected reason texts joined with no separator, and
     * that string is sent as the report content.
     */
    private StringBuilder content = new StringBuilder();
    private int selectedCount;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBar(this, true, R.color.commmon_E8E9EB);

        userId = getIntent().getStringExtra("USERID");
        videoId = getIntent().getStringExtra("VIDEOID");
        subText = findViewById(R.id.sub_text);
        final ListView options = findViewById(R.id.lv);

        UploadState state0 = new UploadState();
        state0.setEnabled(false);
        state0.setText("低俗色情");
        reasons.add(state0);

        UploadState state1 = new UploadState();
        state1.setEnabled(false);
        state1.setText("违反信息");
        reasons.add(state1);

        UploadState state2 = new UploadState();
        state2.setEnabled(false);
        state2.setText("广告软文");
        reasons.add(state2);

        UploadState state3 = new UploadState();
        state3.setEnabled(false);
        state3.setText("恶意谩骂");
        reasons.add(state3);

        UploadState state4 = new UploadState();
        state4.setEnabled(false);
        state4.setText("其他问题");
        reasons.add(state4);

        adapter = new ReportOptionAdapter(this,reasons);
        options.setAdapter(adapter);

        options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 adapter.toggleOption(position);
                 // The count and content are rebuilt after every tap, so the submit style and the
                 // payload follow the current selection.
                 updateSelectedCount();

            }
        });

        subText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps with nothing selected do nothing, matching the grey style that
                // updateSelectedCount gives a zero count.
                if (selectedCount > 0) {
                    submitReport();
                }
            }
        });

        View back = findViewById(R.id.back_img);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Recounts from scratch rather than incrementing, so turning a row off is handled the same way
     * as turning it on. Example: with the first and fifth reasons enabled, selectedCount becomes 2
     * and content holds the first text followed directly by the fifth.
     */
    private void updateSelectedCount(){
        selectedCount = 0;
        // Clearing first keeps texts from an earlier selection out of the next request.
        content.delete(0,content.length());
        for (UploadState state:reasons){
            if (state.isEnabled()){
                selectedCount += 1;
                content.append(state.getText());
            }
        }

        if (selectedCount > 0){
            subText.setBackground(getResources().getDrawable(R.drawable.find_add_btn));
            subText.setTextColor(getResources().getColor(R.color.main_color));
        } else {
            subText.setBackground(getResources().getDrawable(R.drawable.already_attention_btn));
            subText.setTextColor(getResources().getColor(R.color.color_C7C7C7));
        }
    }

    /**
     * Sends the current content with the two ids from the intent; the result arrives on the
     * RequestManager callback, where handleResponse decides whether the screen closes.
     */
    private void submitReport() {
        HashMap<String, String> params = new HashMap<>();
        params.put("content",content.toString());
        params.put("userId",userId);
        params.put("videoId",videoId);

        RequestManager.getInstance(MyApplication.initMainProcess()).request("users/tip-off",
                3, params,
                new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object result) {
                handleResponse((String) result);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                Logger.logDebug(BaseActivity.className, "onReqFailed result is == " + errorMsg);
                ToastUtils.showToastWithDuration((CharSequence) "网络请求超时，请重试",Toast.LENGTH_SHORT);
            }

            public void handleResponse(String response) {
                Logger.logDebug(BaseActivity.className, "onReqSuccess result is == " + response);
                // An empty body ends here with no toast, so the user stays on the screen without
                // feedback.
                if (TextUtils.isEmpty(response)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // If "message" is absent, optJSONObject returns null and the next line throws,
                    // which the catch below turns into the same error toast.
                    JSONObject message = jsonObject.optJSONObject("message");
                    String code = message.optString("code");
                    // Only code "200" inside the message object counts as success, and only then
                    // does the screen close. Any parse exception is printed and shows the error toast.
                    if (code.equals("200")){
                        ToastUtils.showToastWithDuration((CharSequence) "举报成功",Toast.LENGTH_SHORT);
                        finish();
                    } else {
                        ToastUtils.showToastWithDuration((CharSequence) "请求出错请重试",Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showToastWithDuration((CharSequence) "请求出错请重试",Toast.LENGTH_SHORT);
                }

            }
        });
    }
}
