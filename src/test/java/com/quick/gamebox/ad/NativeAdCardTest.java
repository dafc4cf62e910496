/*
 * Builds a CasualAdView inside a Robolectric FragmentActivity with ad fill on, loads an ad for one
 * slot id and checks the title and description the card binds from it.
 */
package com.quick.gamebox.ad;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.milavia.ad.sdk.FunAdManager;
import com.quick.gamebox.ShellTestSupport;
import com.quick.gamebox.cloudgame.streaming.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NativeAdCardTest {

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.server();
        ShellTestSupport.clearMmkv();
        FunAdManager.getInstance().setFill(true);
    }

    @Test
    public void casualCard_loadsThenBindsTitleAndText() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CasualAdView card = new CasualAdView(activity);
        // The card becomes the content view, so it is attached to a window before loading and
        // binding.
        activity.setContentView(card);

        card.loadAndShow(activity, "CASUAL_AD_SID");
        // The expected title is "Ad " followed by the slot id that was requested.
        assertEquals("Ad CASUAL_AD_SID", ((TextView) card.findViewById(R.id.casual_ad_name)).getText().toString());
        assertEquals("Sponsored content", ((TextView) card.findViewById(R.id.casual_ad_desc)).getText().toString());
    }
}
