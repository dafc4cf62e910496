/*
 * Renders subtitle snippets as text decorations scaled to the view. drawSubtitle turns each
 * snippet's size and center, stored as fractions of the view size, into pixel values on new
 * TextDecorationItem objects, and onDraw draws them; onSizeChanged repeats the conversion so the
 * items follow size changes.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.zensavan.videoandsetting.videos.merge.functions.caption.model.SubtitleSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.decor.TextDecorationItem;

import java.util.ArrayList;
import java.util.List;

public class SubtitleRenderView extends View {

    private static final String TAG = "SubtitleRenderView";

    private List<SubtitleSnippetInfo> mSubtitleInfoList;

    /**
     * Pixel-sized items built from mSubtitleInfoList; onDraw draws them only while that list is
     * non-empty.
     */
    private List<TextDecorationItem> mTextDecorationList = new ArrayList<>();

    public SubtitleRenderView(Context context) {
        this(context, null);
    }

    public SubtitleRenderView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SubtitleRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null or empty list shows nothing, even if older items remain in mTextDecorationList.
        if (mSubtitleInfoList == null || mSubtitleInfoList.isEmpty()) {
            //draw transparent color when subtitleInfoList is empty or null
            canvas.drawColor(Color.TRANSPARENT);
        } else {
            for (TextDecorationItem item : mTextDecorationList) {
                item.draw(canvas);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reconverts with the new size, which corrects items built before layout while the size
        // was still zero.
        if (mSubtitleInfoList != null) {
            drawSubtitle(mSubtitleInfoList);
        }
    }

    public void drawSubtitle(List<SubtitleSnippetInfo> subtitleInfos) {
        // A null or empty list keeps the previous items but is still stored, which makes onDraw
        // skip them. Snippets with empty text get no item.
        if (subtitleInfos != null && !subtitleInfos.isEmpty()) {
            mTextDecorationList.clear();
            for (SubtitleSnippetInfo snippetInfo : subtitleInfos) {
                String text = snippetInfo.text;
                if (TextUtils.isEmpty(text)) continue;
                TextDecorationItem decorationItem = new TextDecorationItem(0, 0);
                decorationItem.setText(text);
                // Text size and x scale with width, y with height: width 1080, textSize 0.05 and
                // centerX 0.5 give 54 px text centered at x 540.
                decorationItem.setTextSize(snippetInfo.textSize * getWidth(), false);
                decorationItem.setTextColor(snippetInfo.textColor);
                decorationItem.setTypeFace(snippetInfo.typefaceWrapper);
                decorationItem.setRotate(snippetInfo.rotate);
                decorationItem.setX(getWidth() * snippetInfo.centerX);
                decorationItem.setY(getHeight() * snippetInfo.centerY);
                mTextDecorationList.add(decorationItem);
            }
        }
        mSubtitleInfoList = subtitleInfos;
        invalidate();
    }
}
