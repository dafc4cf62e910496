/*
 * Holds a single floating button for the whole app and moves it between activities' content
 * frames. The button is built on the application context rather than an activity, and the current
 * frame is held through a weak reference; add() puts the button into whatever frame is attached,
 * or it waits for the next attach(). The listener is remembered so a button built later still gets
 * it.
 */
package com.quick.gamebox.view.floatingview;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.cloudgame.streaming.R;

import java.lang.ref.WeakReference;

/**
 * Keeps one floating red-packet button and shows it over the content of the attached activity.
 * add() creates it, remove() drops it, attach/detach follow the host activity's start and stop.
 */
public class FloatingView {
    private static final FloatingView INSTANCE = new FloatingView();

    private FloatingMagnetView magnetView;
    private WeakReference<FrameLayout> container;
    private MagnetViewListener listener;

    public static FloatingView get() {
        return INSTANCE;
    }

    public FloatingView add() {
        if (magnetView == null) {
            magnetView = new FloatingMagnetView(MyApplication.getAppContext());
            ImageView icon = new ImageView(magnetView.getContext());
            icon.setImageResource(R.mipmap.float_red_packet);
            magnetView.addView(icon);
            magnetView.setMagnetViewListener(listener);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
            magnetView.setLayoutParams(params);
            // With no frame attached yet the button is only created; attach() adds it later.
            FrameLayout parent = container == null ? null : container.get();
            if (parent != null) {
                parent.addView(magnetView);
            }
        }
        return this;
    }

    public FloatingView remove() {
        if (magnetView != null) {
            if (magnetView.getParent() instanceof ViewGroup) {
                ((ViewGroup) magnetView.getParent()).removeView(magnetView);
            }
            // Tells the listener after the view is off screen; the next add() builds a new button.
            magnetView.onRemove();
            magnetView = null;
        }
        return this;
    }

    public FloatingView attach(Activity activity) {
        FrameLayout parent = activity.findViewById(android.R.id.content);
        if (parent == null) {
            return this;
        }
        // A view can have only one parent, so it is taken out of the previous activity's frame
        // before being added here.
        if (magnetView != null && magnetView.getParent() != parent) {
            if (magnetView.getParent() instanceof ViewGroup) {
                ((ViewGroup) magnetView.getParent()).removeView(magnetView);
            }
            parent.addView(magnetView);
        }
        container = new WeakReference<>(parent);
        return this;
    }

    public FloatingView detach(Activity activity) {
        FrameLayout parent = activity.findViewById(android.R.id.content);
        // Removes it only when it sits in this activity's frame, so a late stop of an older
        // activity does not pull it from a newer one.
        if (magnetView != null && parent != null && magnetView.getParent() == parent) {
            parent.removeView(magnetView);
        }
        // Forgets the frame only when it is this activity's, keeping a newer activity's
        // attachment.
        if (container != null && container.get() == parent) {
            container = null;
        }
        return this;
    }

    public FloatingMagnetView getView() {
        return magnetView;
    }

    public FloatingView listener(MagnetViewListener listener) {
        this.listener = listener;
        if (magnetView != null) {
            magnetView.setMagnetViewListener(listener);
        }
        return this;
    }
}
