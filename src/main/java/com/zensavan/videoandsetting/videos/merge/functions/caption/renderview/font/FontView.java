/*
 * Horizontally scrolling font picker laid out as three table rows inside one TableLayout, which is
 * the scroll view's only child. Font names map to font file paths through the map saved by
 * FontFileManager. Each item is a TextView tagged with its font name under fontImageViewId. The
 * item that was last highlighted is kept in preTextView, and selecting another item moves the
 * highlight color to it. A click turns the tagged name into a CaptionTypefaceWrapper, loading the
 * typeface from its file, and passes it to the registered listener.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.FontFileManager;

import java.io.File;
import java.util.Map;

public class FontView extends HorizontalScrollView implements View.OnClickListener {

    private static final String TAG = "fontview";
    private int mScreenWidth;
    private int mFontViewHeight;
    private int mDisplayTopMargin;
    private int mDisplayLeftMargin;
    private int mFontViewTopPadding;
    private int mFontViewLeftPadding;
    private int mFontItemWidth;
    private int mFontItemHeight;
    private int mSelectedColor;
    private int mNormalColor;
    private int mCount;

    /**
     * Tag key under which each item's font name is stored; lookups and clicks read the name back
     * with it.
     */
    private final int fontImageViewId = R.id.font_typeface_image_view_id;

    private FontFileManager mFontFileManager;

    private Map<String, String> mLocalFontMap/*字体名称-字体路径*/;

    private boolean isCaptionPickerVisibility = false;

    private TableLayout mTableLayout;
    private TableRow mRowOne;
    private TableRow mRowTwo;
    private TableRow mRowThree;

    private FontPickerClickListener mFontPickerClickListener;

    /**
     * The currently highlighted item, or null before any selection; it is also the fallback when a
     * lookup finds no match.
     */
    private TextView preTextView;

    private Context mContext;

    public interface FontPickerClickListener {
        void onClick(CaptionTypefaceWrapper typefaceWrapper);
    }

    public FontView(Context context) {
        this(context, null);
    }

    public FontView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScreenWidth = DeviceInfo.getScreenWidth(context);
        mFontViewHeight = getResources().getDimensionPixelOffset(R.dimen.durec_caption_scroll_view_height);

        mDisplayTopMargin = getResources().getDimensionPixelOffset(R.dimen.durec_caption_typeface_margin_top);
        mDisplayLeftMargin = getResources().getDimensionPixelOffset(R.dimen.durec_caption_typeface_margin_left);
        mFontViewTopPadding = getResources().getDimensionPixelOffset(R.dimen.durec_caption_fontview_padding_top);
        mFontViewLeftPadding = getResources().getDimensionPixelOffset(R.dimen.durec_caption_fontview_padding_left);

        // Three columns share the screen width after padding on both sides and six horizontal
        // margins, two per item. For example, 1080 px, 30 px padding and 10 px margins give (1080
        // - 60 - 60) / 3 = 320 px per item.
        mFontItemWidth = (mScreenWidth - mFontViewLeftPadding * 2 - mDisplayLeftMargin * 6) / 3;
        // Same split vertically: three rows within the scroll view's height, after top and bottom
        // padding and six vertical margins.
        mFontItemHeight = (mFontViewHeight - mFontViewTopPadding * 2 - mDisplayTopMargin * 6) / 3;

        RecorderLog.logInfo(TAG, "mScreenWidth=" + mScreenWidth + "mFontViewHeight=" + mFontViewHeight);
        RecorderLog.logInfo(TAG, "mImageTopMargin=" + mDisplayTopMargin + "mImageLeftMargin=" + mDisplayLeftMargin);
        RecorderLog.logInfo(TAG, "mFontViewTopPadding=" + mFontViewTopPadding + "mFontViewLeftPadding=" + mFontViewLeftPadding);
        RecorderLog.logInfo(TAG, "mFontItemWidth=" + mFontItemWidth + "mFontItemHeight=" + mFontItemHeight);

        mContext = context;
        mSelectedColor = getResources().getColor(R.color.durec_colorPrimary);
        mNormalColor = getResources().getColor(R.color.durec_caption_typeface_normal_color);
        mFontFileManager = FontFileManager.getInstance();
        // Read once at construction; fonts saved later are not seen by this view.
        mLocalFontMap = loadLocalFont();
        initFontTable();
    }


    /**
     * Returns a wrapper with null typeface and name, which equals any other wrapper whose typeface
     * is null.
     */
    public CaptionTypefaceWrapper getDefaultTypefaceWrapper() {
        return new CaptionTypefaceWrapper();
    }

    /**
     * An empty or unknown name resolves to the current item, which resetClickedItem ignores, so
     * the highlight stays as it was.
     */
    public void setSelectedTypeface(String typefaceName) {
        TextView typefaceView = findViewByTypeface(typefaceName);
        resetClickedItem(typefaceView);
    }

    public void setCaptionPickerVisibility(boolean isCaptionPickerVisibility) {
        this.isCaptionPickerVisibility = isCaptionPickerVisibility;
    }

    private Map<String, String> loadLocalFont() {
        return FontFileManager.getInstance().getSavedFileMap();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Empties all three rows and resets the item count that initFontTable checks afterwards.
     */
    private synchronized void addItemsToTable() {
        mCount = 0;
        mRowOne.removeAllViews();
        mRowTwo.removeAllViews();
        mRowThree.removeAllViews();

    }

    private void initFontTable() {
        mTableLayout = new TableLayout(mContext);
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        mTableLayout.setLayoutParams(layoutParams);
        mRowOne = new TableRow(mContext);
        mRowTwo = new TableRow(mContext);
        mRowThree = new TableRow(mContext);
        addItemsToTable();

        mTableLayout.addView(mRowOne);
        mTableLayout.addView(mRowTwo);
        mTableLayout.addView(mRowThree);
        // Removes any previous child first; a HorizontalScrollView accepts only one direct child.
        if (getChildCount() > 0) {
            removeAllViews();
        }
        addView(mTableLayout);
        //没有有效字体
        if (mCount == 0) {
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Does nothing, not even highlighting, until a listener is registered.
        if (mFontPickerClickListener != null) {
            resetClickedItem(view);

            String fontName = (String) view.getTag(fontImageViewId);
            CaptionTypefaceWrapper typefaceWrapper = new CaptionTypefaceWrapper();
            // An untagged item, a name missing from the map or a missing file leaves the wrapper
            // empty. The listener still receives it, so that case selects the default typeface.
            if (null != fontName) {
                String fontPath = mLocalFontMap.get(fontName);
                if (fontPath != null && new File(fontPath).exists()) {
                    Typeface typeface = Typeface.createFromFile(fontPath);
                    typefaceWrapper.typeface = typeface;
                    typefaceWrapper.name = fontName;
                    RecorderLog.logInfo(TAG, "typeface= " + typeface + "name= " + fontName + "path= " + fontPath);
                }
            }
            reportTypefaceClick();
            mFontPickerClickListener.onClick(typefaceWrapper);
        }
    }

    /**
     * Treats its argument as a file path and returns true only when it is non-empty, the file
     * exists, and loading it as a typeface does not throw.
     */
    private boolean checkTypeface(String typefaceName) {
        boolean result = false;
        if (!TextUtils.isEmpty(typefaceName)) {
            if (new File(typefaceName).exists()) {
                try {
                    Typeface.createFromFile(typefaceName);
                    result = true;
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns null for an unknown name, a missing file or a file that fails to load. On a load
     * failure the entry is removed from the map and the file is deleted before the rethrow, which
     * the outer catch turns into null.
     */
    private Typeface getTypefaceByName(String fontName) throws Exception {
        String fontPath = mLocalFontMap.get(fontName);
        if (fontPath == null)
            return null;
        if (new File(fontPath).exists()) {
            try {
                try {
                    return Typeface.createFromFile(fontPath);
                } catch (Exception e) {
                    mLocalFontMap.remove(fontName);
                    File file = new File(fontPath);
                    file.delete();
                    throw e;
                }
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Searches the rows top to bottom, and the first tagged match wins.
     */
    private TextView findViewByTypeface(String typefaceName) {
        if (TextUtils.isEmpty(typefaceName)) {
            return preTextView;
        }
        TextView typefaceView;
        typefaceView = findChildByTypeface(mRowOne, typefaceName);
        if (typefaceView == null) {
            typefaceView = findChildByTypeface(mRowTwo, typefaceName);
            if (typefaceView == null) {
                typefaceView = findChildByTypeface(mRowThree, typefaceName);
                if (typefaceView == null) {
                    return preTextView;
                }
            }
        }
        return typefaceView;
    }

    private TextView findChildByTypeface(TableRow rowView, String typefaceName) {
        if (rowView != null) {
            for (int i = 0; i < rowView.getChildCount(); i++) {
                // Every row child is assumed to be a TextView; any other view type here would
                // throw a ClassCastException.
                TextView child = (TextView) rowView.getChildAt(i);
                Object tag = child.getTag(fontImageViewId);
                if (typefaceName.equals(tag)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Moves the selected color from the previous item, if any, to the new one. Does nothing when
     * there is no new item or the same item is passed again.
     */
    private void resetClickedItem(View newClickedAclistItem) {
        // Passing the item that is already highlighted is a no-op, which findViewByTypeface's
        // fallback relies on.
        if (newClickedAclistItem != null && preTextView != newClickedAclistItem) {
            if (preTextView != null) {
                preTextView.setTextColor(mNormalColor);
            }
            TextView currentTextView = (TextView) newClickedAclistItem;
            currentTextView.setTextColor(mSelectedColor);
            preTextView = currentTextView;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 10 dp at density
     * 2.75 gives 27.5 + 0.5 = 28 px.
     */
    private int dpTopx(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void setOnFontPickerClickListener(FontPickerClickListener clickListener) {
        this.mFontPickerClickListener = clickListener;
    }

    private void reportTypefaceClick() {
    }
}
