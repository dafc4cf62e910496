/*
 * Gson model of one benefit: a string id and an integer count read from the keys "id" and "num".
 */
package com.cmcm.cmgame.membership.bean;

import com.google.gson.annotations.SerializedName;

public class Benefit {
    @SerializedName("id")
    private String id;
    @SerializedName("num")
    private int num;

    public String getId() { return id; }
    public int getNum() { return num; }
}
