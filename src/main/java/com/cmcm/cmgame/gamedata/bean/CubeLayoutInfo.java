/*
 * Describes one layout block read from JSON: a view kind, an id, a rule holding a type string, and
 * a desc body kept as a raw Gson JsonObject.
 */
package com.cmcm.cmgame.gamedata.bean;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class CubeLayoutInfo {
    @SerializedName("view")
    private String mView;
    @SerializedName("id")
    private String mId;
    @SerializedName("rule")
    private RuleInfo mRule;
    /**
     * Kept as a JsonObject rather than a bean so that each view kind can give desc its own shape;
     * null when the key is absent.
     */
    @SerializedName("desc")
    private JsonObject mDesc;

    public String getView() {
        return mView;
    }

    public void setView(String view) {
        mView = view;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public RuleInfo getRule() {
        return mRule;
    }

    public void setRule(RuleInfo rule) {
        mRule = rule;
    }

    public JsonObject getDesc() {
        return mDesc;
    }

    public void setDesc(JsonObject desc) {
        mDesc = desc;
    }

    public static class RuleInfo {
        @SerializedName("type")
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }


}
