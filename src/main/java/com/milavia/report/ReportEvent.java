/*
 * Holds one report event in memory: its row id, event key, timestamp and a map of extra values,
 * all set through the constructor.
 */
package com.milavia.report;

import java.util.Map;

public class ReportEvent {

    public long id;
    public String eventKey;
    public long timestamp;
    public Map<String, Object> extras;

    public ReportEvent(long id, String eventKey, long timestamp, Map<String, Object> extras) {
        this.id = id;
        this.eventKey = eventKey;
        this.timestamp = timestamp;
        this.extras = extras;
    }
}
