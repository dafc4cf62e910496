package com.zensavan.download;

import h.a.x;

import okhttp3.ResponseBody;

/**
 * Download endpoint; the target address is given per call as url.
 */
public interface DownloadApi {
    @h.a.f_2
    h.b_2<ResponseBody> download(@x String url);
}
