package com.cmcm.cmgame.ad.config;

/**
 * One ad placement: its source ("穿山甲"...), slot type ("模板插屏"...) and code id.
 */
public class AdConfig {
    private final String sourceType;
    private final String slotType;
    private final String codeId;

    public AdConfig(String sourceType, String slotType, String codeId) {
        this.sourceType = sourceType;
        this.slotType = slotType;
        this.codeId = codeId;
    }

    public String getSourceType() { return sourceType; }
    public String getSlotType() { return slotType; }
    public String getCodeId() { return codeId; }
}
