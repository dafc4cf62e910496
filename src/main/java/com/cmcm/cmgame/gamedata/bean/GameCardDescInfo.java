/*
 * Describes a card parsed from JSON: a title, an action block, a list of string data entries and a
 * cursor string. Alongside the parsed fields it keeps an in-memory map from game id to screen
 * point, which callers fill with putGamePoint and read with getGamePoint. Gson skips this map
 * because it is transient.
 */
package com.cmcm.cmgame.gamedata.bean;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameCardDescInfo extends BaseCardDescInfo {

    @SerializedName("title")
    private String mTitle;
    @SerializedName("action")
    private ActionInfo mAction;
    /**
     * Null when the key is missing, so callers should check it before iterating.
     */
    @SerializedName("data")
    private List<String> mData;
    @SerializedName("cursor")
    private String mCursor;
    /**
     * Being transient, it is never written to or read from JSON. The initializer runs through the
     * implicit no-arg constructor, so the map is empty, not null, after parsing.
     */
    private transient Map<String, Point> mGamePointMap = new HashMap<>();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public ActionInfo getAction() {
        return mAction;
    }

    public void setAction(ActionInfo action) {
        mAction = action;
    }

    public List<String> getData() {
        return mData;
    }

    public void setData(List<String> data) {
        mData = data;
    }

    /**
     * Returns null for an id that was never put.
     */
    public Point getGamePoint(String gameID) {
        return mGamePointMap.get(gameID);
    }

    /**
     * A second put for the same id replaces the earlier point.
     */
    public void putGamePoint(String gameId, Point point) {
        mGamePointMap.put(gameId, point);
    }

    public String getCursor() {
        return mCursor;
    }

    public void setCursor(String cursor) {
        mCursor = cursor;
    }

    /**
     * Holds the action block's type, target, text, icon and rule strings. TYPE_TEXT and TYPE_ICON
     * are the two type values this class names.
     */
    public static class ActionInfo {
        public static final String TYPE_TEXT = "text";
        public static final String TYPE_ICON = "icon";
        @SerializedName("type")
        private String mType;
        @SerializedName("target")
        private String mTarget;
        @SerializedName("text")
        private String mText;
        @SerializedName("icon")
        private String mIcon;
        @SerializedName("rule")
        private String mRule;

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            mType = type;
        }

        public String getTarget() {
            return mTarget;
        }

        public void setTarget(String target) {
            mTarget = target;
        }

        public String getText() {
            return mText;
        }

        public void setText(String text) {
            mText = text;
        }

        public String getIcon() {
            return mIcon;
        }

        public void setIcon(String icon) {
            mIcon = icon;
        }

        public String getRule() {
            return mRule;
        }

        public void setRule(String rule) {
            mRule = rule;
        }
    }
}
