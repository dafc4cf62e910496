/*
 * Checks the natural ordering of ShareTarget. A lower versionCode sorts first, and within equal
 * versionCodes a larger lastUsed sorts first, so an unused target with 0 goes last in its group.
 */
package com.zensavan.scene.share;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareTargetOrderTest {

    /**
     * The provider flag is stored in versionCode, the field the ordering compares first.
     */
    private static ShareTarget target(String name, int providerFlag, long lastUsed) {
        ShareTarget t = new ShareTarget();
        t.packageName = name;
        t.versionCode = providerFlag;
        t.lastUsed = lastUsed;
        return t;
    }

    @Test
    public void lowerProviderFlagFirstThenMostRecentlyUsed() {
        List<ShareTarget> targets = new ArrayList<>();
        targets.add(target("old", 0, 100));
        targets.add(target("flagged", 1, 900));
        targets.add(target("recent", 0, 500));
        targets.add(target("never", 0, 0));

        // flagged has the newest time, 900, yet sorts last because its flag of 1 exceeds the
        // others' 0.
        Collections.sort(targets);

        assertEquals("recent", targets.get(0).packageName);
        assertEquals("old", targets.get(1).packageName);
        assertEquals("never", targets.get(2).packageName);
        assertEquals("flagged", targets.get(3).packageName);
    }
}
