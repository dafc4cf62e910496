/*
 * Wraps the list of casual games from the `casual` reply; data stays null until it is set.
 */
package com.quick.gamebox.game.model;

import java.util.List;

/**
 * The `casual` reply: {"data":[CasData...]}.
 */
public class ListCasAppData {
    private List<CasData> data;

    public List<CasData> getData() {
        return data;
    }

    public void setData(List<CasData> data) {
        this.data = data;
    }
}
