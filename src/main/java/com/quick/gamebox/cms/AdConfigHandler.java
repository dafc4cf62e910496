/*
 * Routes one CMS ad configuration string to the ad controller that owns it. Each instance is built
 * with a channel name and an ad type. parseData matches the type against a fixed set of names and
 * passes the raw string on unparsed, so each controller reads its own format. A type that matches
 * none of the names is ignored. parseData always returns null, so the configuration reaches the
 * controllers only through these static calls.
 */
package com.quick.gamebox.cms;

import com.quick.gamebox.ad.CasualGameRenderAd;
import com.quick.gamebox.ad.CasualGameRenderAdController;
import com.quick.gamebox.ad.CasualSplashAdController;
import com.quick.gamebox.ad.CasualVideoAdController;
import com.quick.gamebox.ad.EveryDayAdController;
import com.quick.gamebox.ad.ExitDialogAdController;
import com.quick.gamebox.ad.FindVideoAdController;
import com.quick.gamebox.ad.FindVideoRenderAdController;
import com.quick.gamebox.ad.HotGameRenderAd;
import com.quick.gamebox.ad.LoadingAdController;
import com.quick.gamebox.ad.NewWealAdController;
import com.quick.gamebox.ad.RecommendGameRenderAd;
import com.quick.gamebox.ad.SplashAdController;
import com.quick.gamebox.ad.SplashVideoAdController;
import com.quick.gamebox.ad.WattingExcitationAdController;
import com.quick.gamebox.ad.WattingQueueAdController;
import com.zensavan.ads.NoPermissionAdController;

public class AdConfigHandler extends CmsManagerBase {

    /**
     * cmsName picks the CMS channel to load and type picks the controller. The type must not be
     * null, because parseData calls equals on it.
     */
    public AdConfigHandler(String cmsName,String type) {
        super(cmsName);
        this.adType=type;
    }

    private String adType="";

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        // Names are compared case-sensitively. SPLASH_AD feeds the same string to both the static
        // and the video splash controllers.
        if (adType.equals("SPLASH_AD")) {
            SplashAdController.setScene(dataStr);
            SplashVideoAdController.setScene(dataStr);
        } else if (adType.equals("CASUAL_LOADING_AD")) {
            LoadingAdController.updateConfig(dataStr);
        } else if (adType.equals("QUEUE_PAGE_PATCH_AD")) {
            WattingQueueAdController.setScene(dataStr);
        } else if (adType.equals("QUEUE_PAGE_EXCITATION_AD")) {
            WattingExcitationAdController.setScene(dataStr);
        } else if (adType.equals("VIDEO_STREAM_AD")) {
            FindVideoAdController.updateConfig(dataStr);
        } else if (adType.equals("RECODER_NO_PERMISSION_AD")) {
            NoPermissionAdController.applyConfig(dataStr);
        } else if (adType.equals("RECODER_VIDERO_LIST_AD")) {
            // This is the FindVideoAdController in com.zensavan.ads, not the imported
            // com.quick.gamebox.ad class that VIDEO_STREAM_AD uses.
            com.zensavan.ads.FindVideoAdController.applyConfig(dataStr);
        } else if (adType.equals("VIDEO_STREAM_RENDER_AD")) {
            FindVideoRenderAdController.updateConfig(dataStr);
        } else if (adType.equals("CASUAL_GAME_RENDER_AD")) {
            CasualGameRenderAd.updateConfig(dataStr);
        } else if (adType.equals("COULD_GAME_HOT_RENDER_AD")) {
            HotGameRenderAd.updateConfig(dataStr);
        } else if (adType.equals("COULD_GAME_RECOM_RENDER_AD")) {
            RecommendGameRenderAd.updateConfig(dataStr);
        } else if (adType.equals("EXIT_GAME_DIALOG_AD")) {
            ExitDialogAdController.updateConfig(dataStr);
        } else if (adType.equals("CASUAL_VIDEO_AD")) {
            CasualVideoAdController.updateConfig(dataStr);
        }  else if (adType.equals("CASUAL_SPLASH_AD")) {
            CasualSplashAdController.updateConfig(dataStr);
        } else if (adType.equals("NEW_WEAL_EXCITATION_AD")) {
            NewWealAdController.setScene(dataStr);
        } else if (adType.equals("EVERY_DAY_EXCITATION_AD")) {
            EveryDayAdController.updateConfig(dataStr);
        }else if (adType.equals("LAUNCH_RENDER_AD")) {
            CasualGameRenderAdController.updateConfig(dataStr);
        }
        return null;
    }


}
