/*
 * Routes a back press to fragments: the activity and fragment overloads pick the support or child
 * fragment manager, whose fragments are offered the press before its back stack is popped, and
 * pager screens can instead ask just the current page. A fragment counts only when it is visible,
 * has the user-visible hint set and implements BackHandler.
 */
package com.quick.gamebox.utils.fragmentBackHandler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Hands a back press down to the visible fragments that implement BackHandler.
 */
public class BackHandlerUtils {

    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    public static boolean handleBackPress(Fragment fragment) {
        return handleBackPress(fragment.getChildFragmentManager());
    }

    /** True when a visible BackHandler fragment consumed it, else pops the back stack if any. */
    public static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        // Walks from the end of the list so the most recently added fragment gets the first
        // chance; the first one that consumes the press stops the walk.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment child = fragments.get(i);
            if (isFragmentBackHandled(child)) {
                return true;
            }
        }
        // Only reached when no fragment consumed the press; returning false lets the caller run
        // its own back handling.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /** Asks only the pager's current page. */
    public static boolean handlePagerBackPress(ViewPager viewPager) {
        if (viewPager == null) {
            return false;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (!(adapter instanceof FragmentPagerAdapter)) {
            return false;
        }
        Fragment fragment = ((FragmentPagerAdapter) adapter).getItem(viewPager.getCurrentItem());
        return isFragmentBackHandled(fragment);
    }

    public static boolean isFragmentBackHandled(Fragment fragment) {
        return fragment != null && fragment.isVisible() && fragment.getUserVisibleHint()
                && fragment instanceof BackHandler && ((BackHandler) fragment).onBackPressed();
    }
}
