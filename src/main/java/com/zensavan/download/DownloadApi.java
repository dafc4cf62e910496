/*
 * Retrofit endpoint that fetches any absolute URL as a raw response body.
 */
package com.zensavan.download;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

import okhttp3.ResponseBody;

public interface DownloadApi {
    @GET
    Call<ResponseBody> download(@Url String url);
}
