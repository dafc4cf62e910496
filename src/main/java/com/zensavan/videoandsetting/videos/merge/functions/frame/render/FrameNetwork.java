/*
 * Pairs a status code, one of the three STATUS constants, with a list of FrameViewItem; the int
 * constructor sets only status and leaves lists null.
 */
package com.zensavan.videoandsetting.videos.merge.functions.frame.render;

import com.zensavan.videoandsetting.videos.merge.functions.frame.FrameViewItem;

import java.util.List;

public class FrameNetwork {

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAILED = 3;

    public int status;

    public List<FrameViewItem> lists;

    public FrameNetwork() {

    }

    public FrameNetwork(int status) {
        this.status = status;
    }
}
