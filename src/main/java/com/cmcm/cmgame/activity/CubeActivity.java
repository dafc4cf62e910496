/*
 * Screen with a title bar that shows a CubeView for a scene. start passes the scene and title as
 * extras; onCreate sets the layout, reads the extras and then binds the views.
 */
package com.cmcm.cmgame.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.view.cubeview.CubeView;

/**
 * 游戏魔方页面，按场景展示CubeView
 */
public class CubeActivity extends BaseActivity implements View.OnClickListener {
    private String scene;
    private String title;

    public static void start(Context context, String scene, String title) {
        Intent intent = new Intent(context, CubeActivity.class);
        intent.putExtra("ext_scene", scene);
        intent.putExtra("ext_title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmgame_sdk_activity_cube);

        readIntent();
        setupViews();
    }

    /**
     * If there is no intent, scene and title stay null and are passed to the views as null.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            scene = intent.getStringExtra("ext_scene");
            title = intent.getStringExtra("ext_title");
        }
    }

    private void setupViews() {
        TextView titleTv = findViewById(R.id.cmgame_sdk_title_tv);
        titleTv.setText(title);

        findViewById(R.id.cmgame_sdk_back_btn).setOnClickListener(this);

        CubeView cubeView = findViewById(R.id.cube_view);
        cubeView.setScene(scene);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered for clicks, and it behaves like the system back key.
        if (view.getId() == R.id.cmgame_sdk_back_btn) {
            onBackPressed();
        }
    }
}
