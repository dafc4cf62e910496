/*
 * Stores the recording settings (resolution, bitrate, frame rate, orientation, audio and display
 * switches) in an MMKV-backed preference file and turns the stored choices into effective encoder
 * values. MediaRecordParamsParser parses the offered value lists and the index-to-preset map into
 * static fields on first access. getResolution, getVideoBitrate and getVideoFrameRate each build
 * an OptionBase subclass. It reads the stored value, falls back to the preset at the current
 * quality index when the value is unset or not offered, and then clamps the result. Bitrate is
 * resolved from the already-resolved resolution, so the screen-based resolution limits also shape
 * the bitrate cap.
 */
package com.zensavan.media;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.zensavan.config.BaseMmkvConfig;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecorderLog;

import java.util.List;
import java.util.Map;

public class MediaRecordParams extends BaseMmkvConfig {

  private Context appContext;

  /**
   * These four statics are filled together by loadPresetOptions the first time any of the four
   * static getters finds its own field null.
   */
  private static List<Pair<Integer, Integer>> resolutionList;

  private static List<Integer> bitrateList;

  private static List<Integer> frameRateList;

  private static Map<Integer, ProfileEntry> presetMap;

  private static volatile MediaRecordParams instance;

  private final static String K_PRWSO = "k_prwso";

  private final static String K_CPRG = "k_cprg";

  private final static String SHOW_TOUCHES_SWITCH_KEY = "show_touches_switch";

  private final static String K_ENCODE_LEVEL = "k_e_le_1024";
  private final static String K_SRB = "k_v_srb";
  private final static String K_R_CD = "k_r_cd";
  //录音开关
  private final static String AU_REC_SW = "au_rec_sw";
  //音频采样率
  private final static String DEFAULT_AU_SAM = "au_sam_ll";
  private final static String V_RESO_LL = "v_reso_ll";
  private final static String V_BIT_LL = "v_bit_ll";
  private final static String V_FRAME_LL = "v_frame_ll";
  /**
   * Holds the presetMap key of the current quality tier; selectPresetFor and computeDefaultIqp
   * write it, and getIqpIndex reads it.
   */
  private final static String K_V_IQP = "k_v_iqp";
  private final static String V_ORI_MO_LL = "v_ori_mo_ll";
  private final static String K_V_MRL = "k_v_mrl";
  private final static String K_V_MRP = "k_v_mrp";
  private final static String K_E_LE = "k_e_le";


  public static MediaRecordParams getInstance(Context context) {
    if (instance == null) {
      synchronized (MediaRecordParams.class) {
        if (instance == null) {
          instance = new MediaRecordParams(context);
        }
      }
    }
    return instance;
  }

  private MediaRecordParams(Context context) {
    // The application context is kept because the static singleton holds it for the life of the
    // process; the given context is used only when it has no application context.
    appContext = context.getApplicationContext();
    if (appContext == null) {
      appContext = context;
    }
    // Runs once per process when the singleton is first built, so the K_E_LE, K_V_MRL and K_V_MRP
    // entries last at most for one process.
    clearCacheParams();
  }

  @Override
  protected SharedPreferences initSharedPreferences() {
    return getMMKVSharedPreference(appContext, "sp_durecorder_mediaprofile", true);
  }

  public static List<Integer> getBitrateList() {
    if(bitrateList == null){
      loadPresetOptions();
    }
    return bitrateList;
  }

  public static List<Integer> getFrameRateList() {
    if(frameRateList == null){
      loadPresetOptions();
    }
    return frameRateList;
  }

  public static List<Pair<Integer, Integer>> getResolutionList() {
    if(resolutionList == null){
      loadPresetOptions();
    }
    return resolutionList;
  }

  public static Map<Integer, ProfileEntry> getPresetMap() {
    if(presetMap == null){
      loadPresetOptions();
    }
    return presetMap;
  }

  private static void loadPresetOptions(){
    List<Pair<Integer, Integer>> resolutions = MediaRecordParamsParser.parseSupportResolutions();
    // Example: a 1080x2340 screen has a short edge of 1080, which is below 1440, so the first
    // resolution tier is dropped; a 1440x3200 screen keeps it.
    if(resolutions.size() > 0 && Math.min(DeviceInfo.getScreenHeight(AppContextHolder.getContext()), DeviceInfo.getScreenWidth(AppContextHolder.getContext())) < 1440){
      //屏幕短边小于1440时，移除第一档分辨率
      resolutions.remove(0);
    }
    resolutionList = resolutions;
    bitrateList = MediaRecordParamsParser.parseSupportBitrates();
    frameRateList = MediaRecordParamsParser.parseSupportFrameRates();
    // presetMap is parsed separately and does not get the screen-size filtering applied to
    // resolutionList.
    presetMap = MediaRecordParamsParser.parseAutoParams();
  }

  private void clearCacheParams() {
    remove(K_E_LE);
    remove(K_V_MRL);
    remove(K_V_MRP);
  }

  public Pair<Integer, Integer> getResolution() {
    // The orientation mode is passed as the clamp limit, and the quality index chooses the
    // fallback preset.
    return new ResolutionOption(getOrientationMode(), getIqpIndex()).resolveOption(V_RESO_LL);
  }

  public Pair<Integer, Integer> getStoredResolution(){
    // Returns the raw stored value with no fallback or clamping, or null when the value is unset
    // or malformed.
    return ResolutionOption.parseResolution(getString(V_RESO_LL, null));
  }

  public void setVideoResolution(Pair<Integer, Integer> pair) {
    // Saved with the long edge first, so (720, 1280) is stored as "1280*720"; clampResolution
    // applies orientation later.
    int width = Math.max(pair.first, pair.second);
    int height= Math.min(pair.first, pair.second);
    putString(V_RESO_LL, width + "*" + height);
    RecorderLog.logInfo("MediaRecordParams", "setVideoResolution w:" + width + " h:" + height);
  }

  public int getVideoBitrate() {
    // Uses the resolved, clamped and oriented resolution rather than the stored one, so the
    // bitrate cap depends on the device screen.
    return new BitrateOption(getResolution(), getIqpIndex()).resolveOption(V_BIT_LL);
  }

  public int getStoredBitrate(){
    return getInt(V_BIT_LL, 0);
  }

  public void setVideoBitrate(int bitrate) {
    // A negative input is stored as 0, which BitrateOption treats as unset and replaces with the
    // preset bitrate.
    int br = Math.max(0, bitrate);
    putInt(V_BIT_LL, br);
    RecorderLog.logInfo("MediaRecordParams", "setVideoBitrate br:" + br);
  }

  public int getVideoFrameRate() {
    // No limit is passed because clampFrameRate ignores it and caps the value at 60.
    return new FrameRateOption(null, getIqpIndex()).resolveOption(V_FRAME_LL);
  }

  public int getStoredFrameRate(){
    return getInt(V_FRAME_LL, 0);
  }

  public void setVideoFrameRate(int frameRate) {
    // A negative input becomes 0, which FrameRateOption treats as unset.
    int fr = Math.max(0, frameRate);
    putInt(V_FRAME_LL, fr);
    RecorderLog.logInfo("MediaRecordParams", "setVideoFrameRate fr:" + fr);
  }

  /**
   * 选定分辨率与之一致的配置档次，更新档次index
   */
  public void selectPresetFor(Pair<Integer, Integer> displaySize) {
    if(displaySize == null){
      return;
    }
    // Matching uses Pair.equals, so the width and height must be in the same order as in the
    // preset. Only the first matching entry is stored, and when nothing matches the index stays
    // unchanged.
    for(Map.Entry<Integer, ProfileEntry> profile:getPresetMap().entrySet()){
      if(displaySize.equals(profile.getValue().resolution)){
        RecorderLog.logInfo("MediaRecordParams", "update auto values, index is : " + profile.getKey());
        putInt(K_V_IQP, profile.getKey());
        break;
      }
    }
  }

  public int getOrientationMode() {
    // When no mode is stored, 100 is used; clampResolution orients that mode by the current
    // screen's aspect.
    return getInt(V_ORI_MO_LL, 100);
  }

  public void setOrientationMode(int mode) {
    putInt(V_ORI_MO_LL, mode);
  }

  private int getIqpIndex() {
    // -1 marks that no index has been stored yet.
    int index = getInt(K_V_IQP, -1);
    if (index == -1) {
      index = computeDefaultIqp();
    } else if (index >= getPresetMap().size()) {
      index = 1;
    }
    return index;
  }

  private int computeDefaultIqp() {
    int index = 1;
    long memory = DeviceInfo.getTotalMemory();
    RecorderLog.logInfo("MediaRecordParams", "Memory of the phone is (Bytes) " + memory);
    // Converts bytes to GiB. Example: 1073741824 bytes gives 1.0, which is below 1.5, so the index
    // is 2; a 4 GiB device keeps index 1.
    float memoryGB = memory / 1024f / 1024f / 1024f;
    RecorderLog.logInfo("MediaRecordParams", "Memory of the phone is (GB) " + memoryGB);
    if (memoryGB < 1.5f) {
      index = 2;
    }
    // Persisted, so the memory check runs only while K_V_IQP is absent.
    putInt(K_V_IQP, index);
    return index;
  }

  public boolean isAudioRecordEnabled() {
    return getBoolean(AU_REC_SW, true);
  }

  public void setAudioRecordEnabled(boolean enabled) {
    putBoolean(AU_REC_SW, enabled);
  }

  public int getAudioSampleRate(){
    // Defaults to 44100 Hz when no sample rate is stored.
    return getInt(DEFAULT_AU_SAM, 44100);
  }


  public boolean isShowTouches() {
    return getBoolean(SHOW_TOUCHES_SWITCH_KEY, false);
  }

  public void setShowTouches(boolean show) {
    putBoolean(SHOW_TOUCHES_SWITCH_KEY, show);
  }

  public boolean isSrbEnabled() {
    return getBoolean(K_SRB, false);
  }

  public void setSrbEnabled(boolean enabled) {
    putBoolean(K_SRB, enabled);
  }

  public int getCountdown() {
    return getInt(K_R_CD, 3);
  }

  public void setCountdown(int time) {
    putInt(K_R_CD, time);
  }

  public int getEncodeLevel() {
    return getInt(K_ENCODE_LEVEL, 0);
  }

  public void setEncodeLevel(int level) {
    putInt(K_ENCODE_LEVEL, level);
  }

  public void setPrwsoEnabled(boolean enabled) {
    putBoolean(K_PRWSO, enabled);
  }

  public boolean isPrwsoEnabled() {
    return getBoolean(K_PRWSO, false);
  }

  public boolean  isCprgEnabled() {
    return getBoolean(K_CPRG, false);
  }

  public void setCprgEnabled(boolean enabled) {
    putBoolean(K_CPRG, enabled);
  }

  /**
   * One preset tier, looked up in presetMap by quality index; the resolution, bitrate and
   * frame-rate fallbacks each read one field of it.
   */
  public static class ProfileEntry {
    final Pair<Integer, Integer> resolution;
    final int bitrate;
    final int frameRate;

    public ProfileEntry(Pair<Integer, Integer> resolution, int bitrate, int frameRate) {
      this.resolution = resolution;
      this.bitrate = bitrate;
      this.frameRate = frameRate;
    }
  }

  //录制参数的选择策略
  public interface OptionSelector<T, O> {

    /**
     * Returns the option adjusted to the given limit, or null to keep the option as it is.
     */
    T resolve(T option, O supportedOption);

    T valueAt(int i);

    T fromPrefs(String key);

    /**
     * Reports whether the value is one of the offered choices; a value that is not offered gets
     * replaced by the preset.
     */
    boolean isDefault(T option);

    /**
     * Reports whether the value is the unset marker that must be replaced by the preset.
     */
    boolean isSupported(T option);

  }

  public abstract static class OptionBase<T, O> implements OptionSelector<T, O> {
    O limit;
    int defaultIndex;

    public OptionBase(O limit, int defaultIndex) {
      this.limit = limit;
      this.defaultIndex = defaultIndex;
    }

    public T resolveOption(String key) {
      T option = fromPrefs(key);
      // Example for bitrate: a stored 0 counts as unset and takes the preset bitrate, a stored
      // value not in the bitrate list also takes the preset, and a listed value is kept. For
      // resolution, a missing entry parses to null, null is not listed, and so the preset
      // resolution is used.
      if (isSupported(option) || !isDefault(option)) {
        option = valueAt(defaultIndex);
      }

      //按限制条件修正取值，返回null时沿用原值
      T re = resolve(option, limit);
      return re == null ? option : re;
    }
  }


  public static class ResolutionOption extends OptionBase<Pair<Integer, Integer>, Integer> {

    public ResolutionOption(Integer limit, int defaultIndex) {
      super(limit, defaultIndex);
    }

    public Pair<Integer, Integer> resolve(Pair<Integer, Integer> option, Integer supportedOption) {
      return clampResolution(option, supportedOption);
    }

    public Pair<Integer, Integer> valueAt(int index) {
      return resolutionAt(index);
    }

    public Pair<Integer, Integer> fromPrefs(String key) {
      return readPrefsResolution(key);
    }

    public Pair<Integer, Integer> readPrefsResolution(String key) {
      // Reads through the singleton created from AppContextHolder's context, so that context must
      // be available.
      return parseResolution(getInstance(AppContextHolder.getContext()).getString(key, null));
    }

    public static Pair<Integer, Integer> parseResolution(String stored) {
      Pair<Integer, Integer> resolution = null;
      if (stored != null) {
        // Expects "width*height". For example, "1920*1080" gives (1920, 1080), while "1920x1080"
        // or "a*b" give null.
        String[] resolutions = stored.split("\\*");
        if (resolutions != null && resolutions.length == 2) {
          try {
            int width = Integer.parseInt(resolutions[0]);
            int height = Integer.parseInt(resolutions[1]);
            resolution = new Pair<Integer, Integer>(width, height);
          } catch (NumberFormatException e) {
            //ignore
          }
        }
      }
      return resolution;
    }

    public boolean isDefault(Pair<Integer, Integer> option) {
      return getResolutionList().contains(option);
    }

    public boolean isSupported(Pair<Integer, Integer> option) {
      // Unset resolutions arrive as null, and isDefault already rejects null because it is not in
      // the list.
      return false;
    }

    public Pair<Integer, Integer> resolutionAt(int index) {
      return getPresetMap().get(index).resolution;
    }

    public Pair<Integer, Integer> clampResolution(Pair<Integer, Integer> res, Integer orientationModel) {
      int duh = DeviceInfo.getRealScreenHeight(AppContextHolder.getContext());
      int duw = DeviceInfo.getRealScreenWidth(AppContextHolder.getContext());

      // Caps each edge by the screen's long and short edges. For example, a 1080x2400 screen with
      // a 1920x1080 preset gives w=1920 and h=1080.
      int w = Math.min(res.first, Math.max(duh, duw));
      int h = Math.min(res.second, Math.min(duh, duw));

      // Mode 102 always gives landscape order, mode 100 gives landscape only when the screen is
      // wider than tall, and any other mode gives portrait. Continuing the example, a portrait
      // screen in mode 100 returns (1080, 1920).
      boolean landscape =
          (orientationModel == 102 || (orientationModel == 100 && duw > duh));

      return new Pair<Integer, Integer>(landscape ? w : h, landscape ? h : w);
    }
  }

  private static class FrameRateOption extends OptionBase<Integer, Integer> {

    public FrameRateOption(Integer limit, int defaultIndex) {
      super(limit, defaultIndex);
    }

    public Integer resolve(Integer option, Integer supportedOption) {
      return clampFrameRate(option, supportedOption);
    }

    public Integer valueAt(int index) {
      return frameRateAt(index);
    }

    public Integer fromPrefs(String key) {
      return readPrefsFrameRate(key);
    }

    public Integer readPrefsFrameRate(String key) {
      // A missing value reads as 0, which isSupported treats as unset.
      return getInstance(AppContextHolder.getContext()).getInt(V_FRAME_LL, 0);
    }

    public boolean isDefault(Integer option) {
      return getFrameRateList().contains(option);
    }

    public boolean isSupported(Integer option) {
      return option == 0;
    }

    public Integer frameRateAt(int index) {
      return getPresetMap().get(index).frameRate;
    }

    public Integer clampFrameRate(Integer option, Integer supportedOption) {
      // Caps the rate at 60 without using the limit; a stored 90 becomes 60.
      int fr = Math.min(option, 60);
      return fr;
    }


  }

  private static class BitrateOption extends OptionBase<Integer, Pair<Integer, Integer>> {

    public BitrateOption(Pair<Integer, Integer> limit, int defaultIndex) {
      super(limit, defaultIndex);
    }

    public Integer resolve(Integer option, Pair<Integer, Integer> supportedOption) {
      return clampBitrate(option, supportedOption);
    }

    public Integer valueAt(int index) {
      return bitrateAt(index);
    }

    public Integer fromPrefs(String key) {
      return readPrefsBitrate(key);
    }

    public Integer readPrefsBitrate(String key) {
      // A missing value reads as 0, which isSupported treats as unset.
      return getInstance(AppContextHolder.getContext()).getInt(V_BIT_LL, 0);
    }

    public boolean isDefault(Integer option) {
      return getBitrateList().contains(option);
    }

    public boolean isSupported(Integer option) {
      return option == 0;
    }

    public Integer bitrateAt(int index) {
      return getPresetMap().get(index).bitrate;
    }

    public Integer clampBitrate(Integer option, Pair<Integer, Integer> supportedOption) {
      // Only a resolution whose short edge is below 720 gets the 8,000,000 cap. For example,
      // 1280x720 keeps any bitrate, while 854x480 with 12000000 is reduced to 8000000.
      int minEdge = Math.min(supportedOption.first, supportedOption.second);
      if (minEdge >= 720) {
        return option;
      }
      int br = Math.min(option, 8000000);
      return br;
    }


  }
}
