/*
 * Binds a section header in the game list, setting its title and showing a "more" button only for
 * the boutique section. That section is recognized by comparing the shown title with a string
 * resource. Tapping the button posts a NumberHolder with value 1 on the default EventBus for any
 * subscriber to act on, and reports a click event.
 */
package com.quick.gamebox.game.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder2.NumberHolder;
import com.quick.gamebox.game.model.Group;
import com.quick.gamebox.report.EventReporter;

import org.greenrobot.eventbus.EventBus;

public class GameGroupHolder extends RecyclerView.ViewHolder {
    private TextView titleText;
    private TextView moreButton;

    public GameGroupHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.group_name);
        moreButton = itemView.findViewById(R.id.group_more);
    }

    public void bind(Group group) {
        titleText.setText(group.getTitle());
        // The match is on the displayed text against the localized resource, so a group whose
        // title differs from that resource gets no button.
        if(titleText.getText().toString().equals(MyApplication.initMainProcess().getString(R.string.casusl_boutiqe))) {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(GameGroupHolder::onMoreClick);
        }else {
            // Hidden explicitly because a recycled holder may have shown the button for the
            // boutique group.
            moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so the listener holds no reference to the holder or its group.
     */
    private static void onMoreClick(View v) {
        NumberHolder holder = new NumberHolder();
        holder.value = 1;
        EventBus.getDefault().post(holder);
        EventReporter.getInstance().reportEvent("key_casual_boutique_more_click");
    }
}
