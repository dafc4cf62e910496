/*
 * In-memory event log. send turns a table name and alternating name/value arguments into an
 * ordered map, appends it to a bounded list and writes it to the debug log. The typed report
 * methods here and in the sibling reporter classes all go through send. EventParams carries where
 * a game was started from, across a Parcel.
 */
package com.cmcm.cmgame.report;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the SDK's report events (table plus fields) in memory and logs them; the last 200 are
 * kept for whoever reads them.
 */
public class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();
    /**
     * Guarded by its own monitor. Oldest entries come first, and there are at most 200.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    /** Fields as name, value, name, value... */
    public void send(String table, Object... fields) {
        // LinkedHashMap keeps the table first and the fields in argument order. A repeated name
        // keeps its first position but takes the later value.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("table", table);
        // Arguments are read two at a time, and an odd trailing one is dropped. For example, five
        // arguments give two fields.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            // Names pass through String.valueOf, so a null name becomes the key null.
            event.put(String.valueOf(fields[i]), fields[i + 1]);
        }
        synchronized (events) {
            events.add(event);
            // Adding the 201st event removes the oldest, so the list never exceeds 200.
            if (events.size() > 200) {
                events.remove(0);
            }
        }
        // Logging happens after the lock is released.
        Log.d("gamesdk_report", event.toString());
    }

    public List<Map<String, Object>> getEvents() {
        synchronized (events) {
            // Returns a snapshot list that later sends don't change. The event maps themselves are
            // the same objects the log holds.
            return new ArrayList<>(events);
        }
    }

    public void report(String gameId, List<String> typeTags, String source, int position, int action,
                       int adType, String extra) {
        send("cmgame_reward", "game_id", gameId, "tags", typeTags, "source", source, "position", position,
                "action", action, "ad_type", adType, "extra", extra);
    }

    public void reportGameClick(String gameId, String keyword, List<String> typeTags, String page,
                                String section, String style, int sectionIndex, int position) {
        send("cmgame_click", "game_id", gameId, "keyword", keyword, "tags", typeTags, "page", page,
                "section", section, "style", style, "section_index", sectionIndex, "position", position);
    }

    /**
     * Sends the same cmgame_click event as reportGameClick.
     */
    public void reportClick(String gameId, String keyword, List<String> typeTags, String page,
                            String section, String style, int sectionIndex, int position) {
        reportGameClick(gameId, keyword, typeTags, page, section, style, sectionIndex, position);
    }

    public void reportShow(String gameId, String keyword, List<String> typeTags, String page,
                           String section, String style, int sectionIndex, int position) {
        send("cmgame_show", "game_id", gameId, "keyword", keyword, "tags", typeTags, "page", page,
                "section", section, "style", style, "section_index", sectionIndex, "position", position);
    }

    /**
     * Where a game was started from: page, section, style and position; passed to the game screen.
     */
    public static class EventParams implements Parcelable {
        public String page;
        public String sectionTitle;
        public String style;
        public int sectionIndex;
        public int position;
        /**
         * Starts equal to page. action and adType start at 0, and extra starts as an empty string.
         */
        public String source;
        public int action;
        public int adType;
        public String extra;

        public EventParams(String page, String sectionTitle, String style, int sectionIndex, int position) {
            this.page = page;
            this.sectionTitle = sectionTitle;
            this.style = style;
            this.sectionIndex = sectionIndex;
            this.position = position;
            this.source = page;
            this.extra = "";
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Changing one order without
         * the other mixes up the fields.
         */
        protected EventParams(Parcel in) {
            page = in.readString();
            sectionTitle = in.readString();
            style = in.readString();
            sectionIndex = in.readInt();
            position = in.readInt();
            source = in.readString();
            action = in.readInt();
            adType = in.readInt();
            extra = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(page);
            dest.writeString(sectionTitle);
            dest.writeString(style);
            dest.writeInt(sectionIndex);
            dest.writeInt(position);
            dest.writeString(source);
            dest.writeInt(action);
            dest.writeInt(adType);
            dest.writeString(extra);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        /**
         * Required by Parcelable so instances can be rebuilt from a Parcel.
         */
        public static final Creator<EventParams> CREATOR = new Creator<EventParams>() {
            @Override
            public EventParams createFromParcel(Parcel in) {
                return new EventParams(in);
            }

            @Override
            public EventParams[] newArray(int size) {
                return new EventParams[size];
            }
        };
    }
}
