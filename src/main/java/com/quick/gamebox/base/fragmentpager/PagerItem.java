/*
 * Data holder for one pager page: the fragment shown, the tab title, the selected and unselected
 * icons, and an unread count. FragmentViewPager reads these into a BottomTabButton each time
 * setFragments builds the tabs, and FixedFragmentPagerAdapter uses the item's hash as the page ID.
 */
package com.quick.gamebox.base.fragmentpager;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

public class PagerItem {
    private Fragment fragment;
    private Drawable selectedImage;
    private Drawable unselectedImage;
    private String title;
    /**
     * Passed to the tab button's unread notification when the tab is built; defaults to 0.
     */
    private int unreadCount;


    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    public Fragment getFragment() {
        return fragment;
    }
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
    public Drawable getSelectedImage() {
        return selectedImage;
    }
    public void setSelectedImage(Drawable selectedImage) {
        this.selectedImage = selectedImage;
    }
    public Drawable getUnselectedImage() {
        return unselectedImage;
    }
    public void setUnselectedImage(Drawable unselectedImage) {
        this.unselectedImage = unselectedImage;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
}
