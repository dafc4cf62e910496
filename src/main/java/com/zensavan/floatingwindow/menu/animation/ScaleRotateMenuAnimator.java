/*
 * Animates menu items flying out from and back toward a center point while spinning two turns,
 * scaling and fading, each over 100 ms. show and hide both cancel whichever animation is running,
 * build a fresh AnimatorSet playing one ObjectAnimator per item together, and start it. Both store
 * the item list in configItems, which resetViews uses to put translation, rotation, scale and
 * alpha back to rest when a set ends.
 */
package com.zensavan.floatingwindow.menu.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zensavan.floatingwindow.menu.FloatingActionMenu;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ScaleRotateMenuAnimator extends BaseMenuAnimator {
    /**
     * Kept so the next show or hide can cancel an animation still in progress.
     */
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;

    /**
     * Items of the latest show or hide; set before the old animators are cancelled, so the end
     * callbacks those cancels trigger reset this newest list.
     */
    private List<FloatingActionMenu.MenuItemConfig> configItems;

    private AnimatorSet buildShowAnimator(Point center, List<FloatingActionMenu.MenuItemConfig> views) {
        AnimatorSet showAnimator = new AnimatorSet();
        // Order does not matter here because playTogether starts every item at once.
        Collection<Animator> itemList = new HashSet<>();

        for (int i = 0; i < views.size(); i++) {
            // Each item starts invisible and collapsed, so the animator grows it from nothing.
            views.get(i).view.setScaleX(0f);
            views.get(i).view.setScaleY(0f);
            views.get(i).view.setAlpha(0f);
            views.get(i).view.setVisibility(View.VISIBLE);
            // Offset from center to the item: with x 300, center.x 200 and width 40 the target is
            // 300 - 200 + 20 = 120.
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_X,
                    views.get(i).x - center.x + views.get(i).width / 2
            );

            PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_Y,
                    views.get(i).y - center.y + views.get(i).height / 2
            );

            // 720 degrees, two full turns within the 100 ms animation.
            PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(
                    View.ROTATION,
                    360f * 2
            );

            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);
            ObjectAnimator showItemAnimator = ObjectAnimator
                    .ofPropertyValuesHolder(
                            views.get(i).view, translationX, translationY, rotation,
                            scaleX, scaleY, alpha
                    );
            showItemAnimator.setDuration(100);
            showItemAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            itemList.add(showItemAnimator);
        }

        showAnimator.playTogether(itemList);
        // ShowListener reports opening and opened and resets all configItems when the set ends.
        showAnimator.addListener(new ShowListener());

        return showAnimator;
    }

    private AnimatorSet buildHideAnimator(Point center, List<FloatingActionMenu.MenuItemConfig> views, boolean hold) {
        AnimatorSet hideAnimator = new AnimatorSet();
        Collection<Animator> itemList = new HashSet<>();

        for (int i = 0; i < views.size(); i++) {
            // The items are set GONE once the hide animation ends or is cancelled.

            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_X,
                    -(views.get(i).x - center.x + views.get(i).width / 2)
            );

            // Targets are the negated show offsets, for example -120 for the item traced in the
            // show builder.
            PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_Y,
                    -(views.get(i).y - center.y + views.get(i).height / 2)
            );

            // Spins the other way, -720 degrees.
            PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(
                    View.ROTATION,
                    -360f * 2
            );

            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);
            ObjectAnimator hideItemAnimator = ObjectAnimator
                    .ofPropertyValuesHolder(
                            views.get(i).view, translationX, translationY, rotation,
                            scaleX, scaleY, alpha
                    );
            hideItemAnimator.setDuration(100);
            hideItemAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            itemList.add(hideItemAnimator);
        }

        hideAnimator.playTogether(itemList);
        // Only a hide that asks for them reports closing and closed to the state listener; a
        // silent one still resets its views when it ends.
        if (hold) {
            hideAnimator.addListener(new HideListener());
        }
        // Captured so the end callback hides exactly the items this set animated, even after
        // configItems changes.
        final List<FloatingActionMenu.MenuItemConfig> hiddenViews = views;
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With hold true, HideListener was added first and has already reset the views, so
                // only a silent hide resets here.
                if (!hold) {
                    resetViews();
                }
                for (int i = 0; i < hiddenViews.size(); i++) {
                    // Set GONE after the reset, so items leave the layout with their properties
                    // back at rest.
                    hiddenViews.get(i).view.setVisibility(View.GONE);
                }
            }
        });

        return hideAnimator;
    }

    @Override
    public void show(Point center, List<FloatingActionMenu.MenuItemConfig> menuItemViews) {
        this.configItems = menuItemViews;
        // Cancelling a running set fires its end listeners: a cancelled hide sets its items GONE
        // before the new show makes them VISIBLE.
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        showAnimator = buildShowAnimator(center, menuItemViews);
        showAnimator.start();
    }

    @Override
    public void hide(Point center, List<FloatingActionMenu.MenuItemConfig> menuItemViews, boolean callListener) {
        this.configItems = menuItemViews;
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        // Cancelling a show still running fires its end callbacks, so the listener hears
        // onMenuOpened before this hide's onMenuClosing.
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        // With callListener false the state listener hears nothing of this hide.
        hideAnimator = buildHideAnimator(center, menuItemViews, callListener);
        hideAnimator.start();
    }

    @Override
    protected void resetViews() {
        // Needs configItems set, which show and hide do before any set can end.
        for (int i = 0; i < configItems.size(); i++) {
            View view = configItems.get(i).view;
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setRotation(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setAlpha(1f);
        }
    }
}
