/*
 * Base fragment that keeps the Context seen in onAttach, so getContext can still return it after
 * detach. It also opens and closes a visibility session through setUserVisibleHint. Subclasses
 * must supply getFragmentAlias. If they override onVisible or onInvisible, they must call super to
 * keep the session marker.
 */
package com.zensavan.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    private Context mContext;
    private long mStartSessionTime = -1;

    public BaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public Context getContext() {
        Context context = super.getContext();
        // Falls back to the Context stored in onAttach once the fragment reports none.
        return context == null ? mContext : context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    abstract public String getFragmentAlias();

    protected void onVisible() {
        mStartSessionTime = System.currentTimeMillis();
    }

    protected void onInvisible() {
        // -1 means no open session, so a hide without a prior show does nothing.
        if (mStartSessionTime == -1) {
            return;
        }

        long mSessionEndTime = System.currentTimeMillis();

        mStartSessionTime = -1;
    }
}
