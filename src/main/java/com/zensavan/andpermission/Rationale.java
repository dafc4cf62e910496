/*
 * Callback given a context, a data value and a RequestExecutor.
 */
package com.zensavan.andpermission;

import android.content.Context;

public interface Rationale<T> {

    void showRationale(Context context, T data, RequestExecutor executor);
}
