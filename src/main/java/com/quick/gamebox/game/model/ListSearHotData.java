/*
 * Wrapper holding a list of SearchHotData in the field apps, with plain get and set.
 */
package com.quick.gamebox.game.model;

import java.util.List;

public class ListSearHotData {

    private List<SearchHotData> apps;

    public void setApps(List<SearchHotData> apps) {
        this.apps = apps;
    }

    public List<SearchHotData> getApps() {
        return apps;
    }

}
