/*
 * Shows a swipeable pager of image paths passed in through fragment arguments. onCreate reads the
 * paths and start position and builds the adapter; onCreateView wraps it in a ViewPager created in
 * code, forwards page taps to the screen-tap listener and page changes to the image-selected
 * listener. The image-selected listener must be set before the view is created for the start
 * position to be reported. The current index is kept in a field until the pager exists and read
 * from the pager afterwards.
 */
package com.zensavan.videoandsetting.picker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zensavan.videoandsetting.picker.adapter.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of image paths (ImagePagerAdapter) used by the picker and the image preview. Taps on a page
 * go to the screen-tap listener; a page change goes to the image-selected listener.
 */
public class ImagePreviewFragment extends Fragment {
    private static final String ARG_PATHS = "PATHS";
    private static final String ARG_CURRENT_ITEM = "ARG_CURRENT_ITEM";

    public interface OnImageSelectedListener {
        void onImageSelected(int position);
    }

    private ArrayList<String> mPaths = new ArrayList<>();
    private int mCurrentItem;
    private ViewPager mViewPager;
    private ImagePagerAdapter mPagerAdapter;
    private View.OnClickListener mScreenTapListener;
    private OnImageSelectedListener mImageSelectedListener;

    public static ImagePreviewFragment newInstance(List<String> paths, int currentItem) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        // Stores a copy of the list, so later changes to the caller's list do not reach the
        // fragment; a null list becomes empty.
        args.putStringArrayList(ARG_PATHS, paths == null ? new ArrayList<String>() : new ArrayList<>(paths));
        args.putInt(ARG_CURRENT_ITEM, currentItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> paths = args.getStringArrayList(ARG_PATHS);
            // Keeps the empty default when the argument is missing, so mPaths is never null for
            // the adapter below.
            if (paths != null) {
                mPaths = paths;
            }
            mCurrentItem = args.getInt(ARG_CURRENT_ITEM, 0);
        }
        // Built here rather than in onCreateView, so the same adapter and its path list are reused
        // if the view is recreated.
        mPagerAdapter = new ImagePagerAdapter(mPaths);
        mPagerAdapter.setCurrentSelectedPosition(mCurrentItem);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mViewPager = new ViewPager(inflater.getContext());
        mViewPager.setId(View.generateViewId());
        mViewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Reads mScreenTapListener when a tap happens, so a listener set after the view exists
        // still receives taps.
        mPagerAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScreenTapListener != null) {
                    mScreenTapListener.onClick(v);
                }
            }
        });
        mViewPager.setAdapter(mPagerAdapter);
        // Set before the page change listener is added, so jumping to the start position does not
        // reach onPageSelected.
        mViewPager.setCurrentItem(mCurrentItem);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentItem = position;
                if (getContext() != null) {
                    // Refreshes the adapter's pages only while the fragment is attached to a
                    // context.
                    mPagerAdapter.updateView(getContext());
                }
                if (mImageSelectedListener != null) {
                    mImageSelectedListener.onImageSelected(position);
                }
            }
        });
        // Reports the start position once, since the earlier setCurrentItem call fired no
        // listener; skipped when there are no images.
        if (mImageSelectedListener != null && !mPaths.isEmpty()) {
            mImageSelectedListener.onImageSelected(mCurrentItem);
        }
        return mViewPager;
    }

    public void setOnScreenTapListener(View.OnClickListener listener) {
        mScreenTapListener = listener;
    }

    public void setOnImageSelectedListener(OnImageSelectedListener listener) {
        mImageSelectedListener = listener;
    }

    /**
     * The list the pager shows; removing an item and notifying the adapter drops that page.
     */
    public ArrayList<String> getImagePaths() {
        return mPaths;
    }

    /**
     * Before onCreateView the stored index is returned; afterwards the pager's own position.
     */
    public int getCurrentItem() {
        return mViewPager == null ? mCurrentItem : mViewPager.getCurrentItem();
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Fades the pager out, then runs endAction.
     */
    public void runExitAnimation(final Runnable endAction) {
        // With no view yet, endAction runs at once, so callers still get their callback without an
        // animation.
        if (mViewPager == null) {
            endAction.run();
            return;
        }
        // Fades alpha to 0 over 200 ms; withEndAction runs endAction after the fade ends.
        mViewPager.animate().alpha(0f).setDuration(200).withEndAction(endAction).start();
    }
}
