package com.cmcm.cmgame.report;

/** Time points of a section such as game loading. */
public class SectionReporter {
    public void report(String section, String point) {
        EventReporter.getInstance().send("cmgame_section", "section", section, "point", point,
                "time", System.currentTimeMillis());
    }
}
