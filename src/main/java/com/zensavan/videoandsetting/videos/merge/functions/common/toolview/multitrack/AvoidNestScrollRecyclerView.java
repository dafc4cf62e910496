/*
 * A RecyclerView that ignores scrollBy and smoothScrollBy calls made while one of its scroll
 * listeners is inside onScrolled. Each listener passed to addOnScrollListener is wrapped in a
 * delegate that raises isScrolling around the real onScrolled call. The map links each caller's
 * listener to its delegate, so removeOnScrollListener can unregister the wrapper the caller never
 * saw. As a result, a listener that scrolls this same view from onScrolled has no effect on it.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * 可以避免嵌套滚动的问题
 */
public class AvoidNestScrollRecyclerView extends RecyclerView {
    /**
     * True only while a wrapped onScrolled call is running. Both scroll overrides read it.
     */
    private boolean isScrolling;

    public AvoidNestScrollRecyclerView(@NonNull Context context) {
        super(context);
    }

    public AvoidNestScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AvoidNestScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void scrollBy(int x, int y) {
        // Drops the request, so a listener cannot re-enter scrolling through its own callback.
        if(isScrolling) {
            return;
        }
        super.scrollBy(x, y);
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        if(isScrolling) {
            return;
        }
        super.smoothScrollBy(dx, dy);
    }

    /**
     * Keyed by the caller's listener. Adding the same listener twice replaces the entry with the
     * newer delegate, while both delegates stay registered with the parent.
     */
    private Map<OnScrollListener, OnScrollListener> map;
    {
        map = new HashMap<>();
    }
    @Override
    public void addOnScrollListener(final OnScrollListener oldListener) {
        OnScrollListener delegate = new OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The flag is cleared right after the wrapped call, so only scrolls issued
                // synchronously from inside it are dropped.
                isScrolling = true;
                oldListener.onScrolled(recyclerView, dx, dy);
                isScrolling = false;
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                oldListener.onScrollStateChanged(recyclerView, newState);
            }

        };
        map.put(oldListener, delegate);
        super.addOnScrollListener(delegate);
    }

    @Override
    public void removeOnScrollListener(OnScrollListener oldListener) {
        // Returns the wrapper created in addOnScrollListener, or null for a listener that was
        // never added.
        OnScrollListener delegate = map.get(oldListener);
        map.remove(oldListener);
        super.removeOnScrollListener(delegate);
    }
}
