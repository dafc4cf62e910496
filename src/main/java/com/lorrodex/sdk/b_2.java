package com.lorrodex.sdk;

import com.lorrodex.sdk.beans.AppBean;

/**
 * Progress of one app being fetched into the box: a start, b progress (AppBean.getProgress, 85
 * and up = installing), c installed, d failed, e waiting behind another app, f paused.
 */
public interface b_2 {
    void a(AppBean bean);

    void b(AppBean bean);

    void c(AppBean bean);

    void d(AppBean bean);

    void e(AppBean bean);

    void f(AppBean bean);
}
