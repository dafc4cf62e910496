/*
 * Maps a FilterType to a newly built BaseFilter subclass from the effect package. create holds no
 * state and keeps no reference to what it returns. Each call therefore yields a separate instance
 * that only the caller can destroy. Some instances load GL textures in onInitialized and keep them
 * until onDestroy, so every filter created here needs its own setup and teardown.
 */
package com.pelvalix.recorder.media.effect.preset;

import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.effect.AirFilter;
import com.pelvalix.recorder.media.effect.AntiqueFilter;
import com.pelvalix.recorder.media.effect.BlackCatFilter;
import com.pelvalix.recorder.media.effect.CalmFilter;
import com.pelvalix.recorder.media.effect.CoolFilter;
import com.pelvalix.recorder.media.effect.CrayonFilter;
import com.pelvalix.recorder.media.effect.EmotionFilter;
import com.pelvalix.recorder.media.effect.EvergreenFilter;
import com.pelvalix.recorder.media.effect.FairyFilter;
import com.pelvalix.recorder.media.effect.FragrantFilter;
import com.pelvalix.recorder.media.effect.IdealFilter;
import com.pelvalix.recorder.media.effect.InkwellFilter;
import com.pelvalix.recorder.media.effect.LatteFilter;
import com.pelvalix.recorder.media.effect.LomoFilter;
import com.pelvalix.recorder.media.effect.NashvilleFilter;
import com.pelvalix.recorder.media.effect.NostalgiaFilter;
import com.pelvalix.recorder.media.effect.PhotographFilter;
import com.pelvalix.recorder.media.effect.PixarFilter;
import com.pelvalix.recorder.media.effect.RecordsFilter;
import com.pelvalix.recorder.media.effect.RomanceFilter;
import com.pelvalix.recorder.media.effect.SakuraFilter;
import com.pelvalix.recorder.media.effect.SketchFilter;
import com.pelvalix.recorder.media.effect.SunnyFilter;
import com.pelvalix.recorder.media.effect.SunriseFilter;
import com.pelvalix.recorder.media.effect.SunsetFilter;
import com.pelvalix.recorder.media.effect.SweetsFilter;
import com.pelvalix.recorder.media.effect.TenderFilter;
import com.pelvalix.recorder.media.effect.ValenciaFilter;
import com.pelvalix.recorder.media.effect.VibrantFilter;
import com.pelvalix.recorder.media.effect.WarmFilter;
import com.pelvalix.recorder.media.effect.WhiteningFilter;

/** Filter type factory */
public class FilterFactory {

    /**
     * Every FilterType constant except NONE has a case here. NONE falls through to default and,
     * like a null argument, yields null, so callers must treat null as meaning no filter.
     */
    public static BaseFilter create(FilterType filterType) {
        // In Java, switching on a null enum throws NullPointerException, so null is handled before
        // the switch.
        if (filterType == null) {
            return null;
        }
        // 根据滤镜类型选择对应的滤镜
        switch (filterType) {
            case AIR:
                return new AirFilter();
            case BLACKCAT:
                return new BlackCatFilter();
            case WHITENING:
                return new WhiteningFilter();
            case ROMANCE:
                return new RomanceFilter();
            case SAKURA:
                return new SakuraFilter();
            case VIBRANT:
                return new VibrantFilter();
            case IDEAL:
                return new IdealFilter();
            case ANTIQUE:
                return new AntiqueFilter();
            case CALM:
                return new CalmFilter();
            // RecordsFilter reads five drawables when it is initialized, so each instance made
            // here holds five textures once set up.
            case RECORDS:
                return new RecordsFilter();
            case PHOTOGRAGH:
                return new PhotographFilter();
            case INKWELL:
                return new InkwellFilter();
            case EMOTION:
                return new EmotionFilter();
            case LOMO:
                return new LomoFilter();
            case FRAGANT:
                return new FragrantFilter();
            case NASHVILLE:
                return new NashvilleFilter();
            // PixarFilter loads one drawable texture when it is initialized.
            case PIXAR:
                return new PixarFilter();
            case VALENCIA:
                return new ValenciaFilter();
            case FAIRY:
                return new FairyFilter();
            case EVERGREEN:
                return new EvergreenFilter();
            case COOL:
                return new CoolFilter();
            case SUNNY:
                return new SunnyFilter();
            case LATTE:
                return new LatteFilter();
            case WARM:
                return new WarmFilter();
            case TENDER:
                return new TenderFilter();
            case SWEETS:
                return new SweetsFilter();
            case NOSTALGIA:
                return new NostalgiaFilter();
            case SUNRISE:
                return new SunriseFilter();
            case SUNSET:
                return new SunsetFilter();
            case CRAYON:
                return new CrayonFilter();
            // SketchFilter computes its step offset from the size passed to onSizeChanged; until
            // that call, both components stay 0.
            case SKETCH:
                return new SketchFilter();
            // Among the current constants, only NONE reaches this case. Any constant without its
            // own case returns null here instead of throwing.
            default:
                return null;
        }
    }
}
