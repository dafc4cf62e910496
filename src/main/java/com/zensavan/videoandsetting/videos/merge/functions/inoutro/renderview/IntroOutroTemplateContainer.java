/*
 * Stacks two full-size template views, one for the intro and one for the outro, and lets callers
 * toggle their visibility and alpha, feed them info and template lists, and capture bitmap
 * snapshots. Both views start hidden. They become visible only through showIntro or showOutro.
 * setDisplayMode only stores the mode; it takes effect when setIntroInfo or setOutroInfo is next
 * called. The delete callback is looked up when the delete happens, so it can be set before or
 * after the info.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template.TemplateInfo;

import java.util.List;

public class IntroOutroTemplateContainer extends FrameLayout {

    public static final String TAG = "TemplateContainer";

    private IntroOutroInfo mIntroInfo;
    private IntroOutroInfo mOutroInfo;

    private IntroOutroTemplateView mIntroView;
    public IntroOutroTemplateView.OnTemplateViewListener mListener;
    private IntroOutroTemplateView mOutroView;
    private TemplateDeleteCallback mTemplateDeleteCallback;

    /**
     * Starts read-only; call setDisplayMode before setIntroInfo or setOutroInfo for a different
     * mode to reach the views.
     */
    private DisplayMode mDisplayMode = DisplayMode.READ_ONLY;

    public IntroOutroTemplateContainer(Context context) {
        this(context, null);
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The outro view is added second, so when both are visible it is drawn above the intro. Images
     * start hidden in both views.
     */
    private void initView() {
        mIntroView = new IntroOutroTemplateView(getContext());
        mIntroView.showOrHideImage(false);
        mIntroView.setVisibility(GONE);
        addView(mIntroView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mOutroView = new IntroOutroTemplateView(getContext());
        mOutroView.showOrHideImage(false);
        mOutroView.setVisibility(GONE);
        addView(mOutroView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showIntro() {
        // Only changes visibility when it actually differs, avoiding repeated layout work since
        // the render calls this on every progress update.
        if (mIntroView.getVisibility() != VISIBLE) {
            mIntroView.setVisibility(VISIBLE);
        }
    }

    public void showOutro() {
        if (mOutroView.getVisibility() != VISIBLE) {
            mOutroView.setVisibility(VISIBLE);
        }
    }

    public void hideIntro() {
        if (mIntroView.getVisibility() == VISIBLE) {
            mIntroView.setVisibility(GONE);
        }
    }

    public void hideOutro() {
        if (mOutroView.getVisibility() == VISIBLE) {
            mOutroView.setVisibility(GONE);
        }
    }

    public void setIntroAlpha(float alpha) {
        // Ignores changes of 0.001 or less, so repeated calls with the same value (the render
        // passes 1 each frame) do not touch the view.
        if (Math.abs(mIntroView.getAlpha() - alpha) > 0.001f) {
            mIntroView.setAlpha(alpha);
        }
    }

    public void setOutroAlpha(float alpha) {
        if (Math.abs(mOutroView.getAlpha() - alpha) > 0.001f) {
            mOutroView.setAlpha(alpha);
        }
    }

    public void setOnTemplateDeleteCallback(TemplateDeleteCallback templateDeleteCallback) {
        this.mTemplateDeleteCallback = templateDeleteCallback;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.mDisplayMode = displayMode;
    }

    /**
     * Passing null only clears the stored info, so getIntroBitmap returns null afterwards; the
     * view keeps whatever it was last given.
     */
    public void setIntroInfo(IntroOutroInfo introOutroInfo) {
        this.mIntroInfo = introOutroInfo;
        if (mIntroInfo != null) {
            mIntroView.setDisplayMode(mDisplayMode);
            mIntroView.setIntroOutroInfo(introOutroInfo);
            // A delete inside the intro view is forwarded as onDeleteIntro; element delete and
            // text-change events are ignored here.
            mIntroView.setOnTemplateViewListener(new IntroOutroTemplateView.OnTemplateViewListener() {
                @Override
                public void onDeleteIntroOutro(IntroOutroTemplateView view) {
                    if (mTemplateDeleteCallback != null) {
                        mTemplateDeleteCallback.onDeleteIntro();
                    }
                }

                @Override
                public void onElementDeleted(int position) {

                }

                @Override
                public void onElementTextChanged(int position) {

                }
            });
        }
    }

    public void setOutroInfo(IntroOutroInfo outroInfo) {
        this.mOutroInfo = outroInfo;
        if (mOutroInfo != null) {
            mOutroView.setDisplayMode(mDisplayMode);
            mOutroView.setIntroOutroInfo(outroInfo);
            // A delete inside the outro view is forwarded as onDeleteOutro; element events are
            // ignored.
            mOutroView.setOnTemplateViewListener(new IntroOutroTemplateView.OnTemplateViewListener() {
                @Override
                public void onDeleteIntroOutro(IntroOutroTemplateView view) {
                    if (mTemplateDeleteCallback != null) {
                        mTemplateDeleteCallback.onDeleteOutro();
                    }
                }

                @Override
                public void onElementDeleted(int position) {

                }

                @Override
                public void onElementTextChanged(int position) {

                }
            });
        }

    }

    public void setIntroTemplateInfoList(List<TemplateInfo> introTemplateInfoList) {
        mIntroView.setTemplateInfoList(introTemplateInfoList);
    }

    public void setOutroTemplateInfoList(List<TemplateInfo> outroTemplateInfoList) {
        mOutroView.setTemplateInfoList(outroTemplateInfoList);
    }

    public IntroOutroTemplateView getIntroView() {
        return mIntroView;
    }

    public IntroOutroTemplateView getOutroView() {
        return mOutroView;
    }

    /**
     * Returns a snapshot sized to this container's current width and height, or null when no intro
     * info has been set. Before layout these sizes are zero.
     */
    public Bitmap getIntroBitmap() {
        if (mIntroInfo != null) {
            return mIntroView.getSnapshot(getWidth(), getHeight());
        }
        return null;
    }

    public Bitmap getOutroBitmap() {
        if (mOutroInfo != null) {
            return mOutroView.getSnapshot(getWidth(), getHeight());
        }
        return null;
    }


    /**
     * EDITABLE or READ_ONLY, handed to each template view when its info is set.
     */
    public enum DisplayMode {
        EDITABLE,
        READ_ONLY,
        ;
    }

    /**
     * Receives delete requests from the two template views, telling the intro apart from the
     * outro.
     */
    public interface TemplateDeleteCallback {
        void onDeleteIntro();
        void onDeleteOutro();
    }

}
