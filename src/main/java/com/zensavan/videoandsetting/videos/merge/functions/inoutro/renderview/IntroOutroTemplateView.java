/*
 * Shows an intro or outro card as a background image with text boxes over it, and can also render
 * the same card into a bitmap of any size. setIntroOutroInfo chooses between a plain local bitmap
 * and a template. For a template it loads the background with Glide, then, in a posted task after
 * layout, builds one text frame for each element of the current orientation that is not deleted.
 * Edits and deletions in a frame are written into the element, its same-named twin in the other
 * orientation, and the same-named element of every other template in the list from
 * setTemplateInfoList. setDisplayMode must come before setIntroOutroInfo, because frames read the
 * mode when they are built.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.zensavan.R;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.DeviceInfo;
import com.zensavan.videoandsetting.FontFileManager;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer.DisplayMode;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template.Element;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template.TemplateInfo;
import com.pelvalix.recorder.media.util.ScaleUtil;

import java.io.File;
import java.util.List;

public class IntroOutroTemplateView extends FrameLayout implements View.OnClickListener {
    /**
     * Reference canvas for template text sizes: portrait is 1080 wide by 1920 high and landscape
     * is the reverse. getTextSize compares the real size against these values.
     */
    private static final float DEFAULT_WIDTH = 1080f;
    private static final float DEFAULT_HEIGHT = 1920f;
    /**
     * Floor for the scaled text size from getTextSize; the value is in dp, and getSnapshot
     * converts it to px.
     */
    private static final int MIN_TEXT_SIZE = 6;

    /**
     * Card currently shown. The posted frame-building task compares against it to drop stale
     * requests, and getSnapshot renders it, so getSnapshot needs an earlier setIntroOutroInfo.
     */
    private IntroOutroInfo mIntroOutroInfo;
    private ImageView mImageView;
    private FrameLayout mFrameContainer;
    private ImageView mDeleteIcon;
    /**
     * All templates sharing element names; edits and deletions are mirrored into the other
     * entries. When null, all mirroring is skipped.
     */
    private List<TemplateInfo> mTemplateInfoList;
    /**
     * Read when frames are built and in setPlayState; a null mode matches neither branch, so
     * editability, hints and close buttons keep their inflated state.
     */
    private DisplayMode mDisplayMode;
    /**
     * May be null; every callback site checks it first.
     */
    public OnTemplateViewListener mListener;

    public IntroOutroTemplateView(Context context) {
        this(context, null);
    }

    public IntroOutroTemplateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroTemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Hidden from the start; no code in this class sets it VISIBLE, only GONE in
        // resetViewState and onClick.
        setVisibility(View.INVISIBLE);
        initView();
    }

    private void initView() {
        // Inflates the panel into this view as parent, so the three children can be found by id
        // right after.
        inflate(getContext(), R.layout.durec_video_edit_intro_outro_panel, this);
        mImageView = (ImageView) findViewById(R.id.intro_outro_image);
        mFrameContainer = (FrameLayout) findViewById(R.id.intro_outro_frame_container);
        mDeleteIcon = (ImageView) findViewById(R.id.intro_outro_delete_icon);
        mDeleteIcon.setOnClickListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Frame positions are computed from this view's pixel size, so any size change rebuilds
        // the whole card from the current info.
        if(mIntroOutroInfo != null) {
            setIntroOutroInfo(mIntroOutroInfo);
        }
    }

    public void resetViewState() {
        mImageView.setImageResource(android.R.color.transparent);
        // Clearing mIntroOutroInfo also makes any pending posted frame task return without
        // building.
        mFrameContainer.removeAllViews();
        mIntroOutroInfo = null;
        setVisibility(View.GONE);
    }

    public void showOrHideImage(boolean isShow) {
        if(isShow) {
            mImageView.setVisibility(View.VISIBLE);
        } else {
            mImageView.setVisibility(View.GONE);
        }
    }

    public void setDisplayMode(DisplayMode displyMode) {
        mDisplayMode = displyMode;
    }

    /**
     * Stores the info before anything else, so a task posted by an earlier call sees a different
     * object and returns. A non-empty templateName means template mode; otherwise any pending
     * Glide load on the image is cleared, so a late template image cannot overwrite the local
     * bitmap, and the bitmap is shown. A null argument throws.
     */
    public void setIntroOutroInfo(IntroOutroInfo introOutroInfo) {
        mIntroOutroInfo = introOutroInfo;

        if(!TextUtils.isEmpty(introOutroInfo.templateName)) {
            selectTemplate(introOutroInfo);
        } else {
            Glide.with(getContext()).clear(mImageView);
            selectBitmap(introOutroInfo.localSelectedBitmap);
        }

        /*设置删除按钮是否可用*/
        if(mDisplayMode == DisplayMode.EDITABLE) {
            mDeleteIcon.setVisibility(View.VISIBLE);
        } else if(mDisplayMode == DisplayMode.READ_ONLY) {
            mDeleteIcon.setVisibility(View.GONE);
        }
    }

    public void setTemplateInfoList(List<TemplateInfo> templateInfoList) {
        mTemplateInfoList = templateInfoList;
    }

    private void selectBitmap(Bitmap bitmap) {
        // Local-image mode carries no text, so frames left by a template are removed.
        mFrameContainer.removeAllViews();
        mImageView.setImageBitmap(bitmap);
    }

    private void selectTemplate(final IntroOutroInfo templateInfo) {
        // Background path follows the orientation. Glide loads it asynchronously, while the frames
        // are built in a posted runnable so getWidth and getHeight hold laid-out values.
        String templatePath = templateInfo.isVertical ? templateInfo.vTemplatePath : templateInfo.hTemplatePath;
        Glide.with(getContext()).load(templatePath).into(mImageView);
        post(new Runnable() {
            @Override
            public void run() {
                // Returns if setIntroOutroInfo or resetViewState replaced the info before this
                // runnable ran.
                if(templateInfo != mIntroOutroInfo) {
                    return;
                }
                mFrameContainer.removeAllViews();
                initFrame(templateInfo.templateName, templateInfo.hElementList, templateInfo.vElementList,
                        templateInfo.isVertical);
                // After building, copies this card's deleted flags onto the same-named elements of
                // all other templates.
                synchronizeElement(templateInfo);
            }
        });
    }

    /**
     * Each element's frame gives left, top and width as fractions of this view's size. Nothing is
     * added when either list is null or the view is not yet measured; onSizeChanged later calls
     * setIntroOutroInfo, which rebuilds.
     */
    private void initFrame(final String templateName, List<Element> horizontalElements, final List<Element> verticalElements, boolean isVertical) {
        if(horizontalElements == null || verticalElements == null) {
            return;
        }

        if(getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        List<Element> toElements = isVertical? verticalElements : horizontalElements;
        // Twin list for the other orientation; an element's twin is the first one with an equal
        // name, and content and deletion are kept in step with it.
        final List<Element> otherElements = isVertical ? horizontalElements : verticalElements;

        for(Element element: toElements) {
            if (element.isDeleted) {
                continue;
            }

            // Final copy that the listeners below capture.
            final Element e = element;

            // Inflated with the container only for layout params and not attached; it is added at
            // the end of the loop.
            final View frame = LayoutInflater.from(getContext()).inflate(R.layout.durec_video_edit_intro_outro_closable_edit_text_panel, mFrameContainer, false);

            final EditText editText = (EditText) frame.findViewById(R.id.closable_edittext);

            RelativeLayout.LayoutParams editTextLayoutParams = (RelativeLayout.LayoutParams) editText.getLayoutParams();

            // Start and end margins of the edit text are added to the width and subtracted from
            // the left, so the text area itself lands on the element's rectangle. Example: width
            // fraction 0.5 on a 1080 px view with 12 px margins each side gives 540 + 24 = 564.
            int frameWidth = Math.round((element.frame.width) * getWidth()) +
                    editTextLayoutParams.getMarginStart() + editTextLayoutParams.getMarginEnd();
            int frameMarginLeft = Math.round(element.frame.left * getWidth()) - editTextLayoutParams.getMarginStart();
            // Top margin is subtracted the same way; height wraps the content.
            int frameMarginTop = Math.round(element.frame.top * getHeight()) - editTextLayoutParams.topMargin;

            FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(frameWidth, FrameLayout.LayoutParams.WRAP_CONTENT);

            frameLp.setMargins(frameMarginLeft, frameMarginTop, 0, 0);
            frame.setLayoutParams(frameLp);

            // Size is set in dp, scaled to this view's width and height.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSize(element.text.size, isVertical, getWidth(), getHeight()));
            editText.setGravity(getGravity(element.text.gravity));
            // Any color string that parseColor rejects falls back to white for both text and hint.
            try {
                editText.setTextColor(Color.parseColor(element.text.color));
                editText.setHintTextColor(Color.parseColor(element.text.color));
            } catch (Exception e1) {
                editText.setTextColor(Color.WHITE);
                editText.setHintTextColor(Color.WHITE);
            }
            // Keeps the current extra spacing and takes the larger multiplier, so a template can
            // widen line spacing but never go below the view's default.
            editText.setLineSpacing(editText.getLineSpacingExtra(), Math.max(editText.getLineSpacingMultiplier(), element.text.lineSpacing));
            // Tag holds the element name, which setPlayState reads back to restore the hint.
            editText.setTag(element.name);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // New text goes into this element, then the first same-named twin, then every
                    // other template, so switching template or orientation keeps what was typed.
                    e.content = s.toString();

                    /*更新otherElements中的content*/
                    for (Element otherElement : otherElements) {
                        if (TextUtils.equals(otherElement.name, e.name)) {  /*名字相同就代表是一个元素*/
                            otherElement.content = s.toString();
                            break;
                        }
                    }

                    changeOtherTemplateInfoContent(templateName, e.name, s.toString());
                }
            });
            // On gaining focus the soft keyboard is forced open and the listener receives the
            // element's order; losing focus does nothing.
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {  /*添加焦点时弹出键盘*/
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }

                        if(mListener != null) {
                            mListener.onElementTextChanged(e.order);
                        }
                    }
                }
            });

            /*设置字体*/
            Typeface typeface = getTypefaceByName(element.fontName);
            // A null typeface, when the font is not saved or fails to load, keeps the default
            // font.
            if(typeface != null) {
                editText.setTypeface(typeface);
            }
            ImageButton frameCloseBtn = (ImageButton) frame.findViewById(R.id.closable_close_button);
            frameCloseBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the frame and marks the element, its twin and the same-named
                    // elements in other templates as deleted, so a later rebuild or snapshot skips
                    // them all.
                    mFrameContainer.removeView(frame);
                    e.isDeleted = true;

                    /*更新otherElements中的isDeleted*/
                    for (Element otherElement : otherElements) {
                        if (TextUtils.equals(otherElement.name, e.name)) {  /*名字相同就代表是一个元素*/
                            otherElement.isDeleted = true;
                            break;
                        }
                    }

                    removeOtherTemplateElement(templateName, e.name);

                    /*删除元素时回调该方法*/
                    if(mListener != null) {
                        mListener.onElementDeleted(e.order);
                    }
                }
            });

            // Editable: empty content shows a hint chosen by element name, and the selector
            // background plus focus allow typing.
            if(mDisplayMode == DisplayMode.EDITABLE) {
                /*填充元素内容*/
                if (TextUtils.isEmpty(element.content)) {
                    editText.setHint(getHintByElementName(element.name));
                } else {
                    editText.setText(element.content);
                }

                editText.setBackgroundResource(R.drawable.durec_intro_outro_edittext_bg_selector);
                editText.setEnabled(true);
                editText.setFocusable(true);
                /*设置删除按钮显示*/
                frameCloseBtn.setVisibility(View.VISIBLE);
            } else if(mDisplayMode == DisplayMode.READ_ONLY) {
                /*填充元素内容*/
                if (TextUtils.isEmpty(element.content)) {
                    // Read-only: empty content shows nothing, on a transparent background, with
                    // the field disabled and unfocusable.
                    editText.setHint("");
                } else {
                    editText.setText(element.content);
                }
                editText.setBackgroundColor(Color.TRANSPARENT);
                editText.setEnabled(false);
                editText.setFocusable(false);
                /*隐藏删除按钮*/
                frameCloseBtn.setVisibility(View.GONE);
            }

            // The same params already set on the frame are passed again when attaching it.
            mFrameContainer.addView(frame, frameLp);
        }
    }

    /**
     * Scales a template size by the smaller of the width and height ratios to the reference canvas
     * for the orientation, then clamps to MIN_TEXT_SIZE. Example: vertical 540 by 960 with size 40
     * gives ratios 0.5 and 0.5, so 20. Horizontal 1920 by 540 gives 1920/1920 = 1 and 540/1080 =
     * 0.5, so 40 also becomes 20.
     */
    private float getTextSize(float textSize, boolean isVertical, int width, int height) {
        float horizontalRatio = isVertical ? width / DEFAULT_WIDTH : width / DEFAULT_HEIGHT;
        float verticalRatio = isVertical ? height / DEFAULT_HEIGHT : height / DEFAULT_WIDTH;
        textSize = textSize * Math.min(horizontalRatio, verticalRatio);
        return Math.max(MIN_TEXT_SIZE, textSize);

    }

    /**
     * Skips the template with the given name, whose elements were updated directly; in each other
     * template only the first same-named element of each orientation changes.
     */
    private void changeOtherTemplateInfoContent(String templateName, String elementName, String newContent) {
        if(mTemplateInfoList == null) {
            return;
        }
        for(TemplateInfo templateInfo : mTemplateInfoList) {
            if (TextUtils.equals(templateInfo.templateName, templateName)) {
                continue;
            }
            for(Element horizontalElement: templateInfo.hElements) {
                if(TextUtils.equals(horizontalElement.name, elementName)) {
                    horizontalElement.content = newContent;
                    break;
                }
            }

            for(Element verticalElement: templateInfo.vElements) {
                if(TextUtils.equals(verticalElement.name, elementName)) {
                    verticalElement.content = newContent;
                    break;
                }
            }
        }
    }

    /**
     * 同步删除其他模板的同一元素
     * @param introOutroInfo 当前需要同步的模板（将这个模板中被删除的元素同步到其他模板）
     */
    private void synchronizeElement(IntroOutroInfo introOutroInfo) {
        if (mTemplateInfoList == null) {
            return;
        }

        // Assigns the source flag instead of only setting true, so an element not deleted here
        // becomes undeleted elsewhere too. Every name match is updated, and a null list on either
        // side skips that orientation.
        for (TemplateInfo templateInfo : mTemplateInfoList) {
            if (TextUtils.equals(templateInfo.templateName, introOutroInfo.templateName)) {
                continue;
            }

            /*同步模板横向部分*/
            if (introOutroInfo.hElementList != null && templateInfo.hElements != null) {
                for (Element sourceElement : introOutroInfo.hElementList) {
                    for (Element targetElement : templateInfo.hElements) {
                        if (TextUtils.equals(sourceElement.name, targetElement.name)) {
                            targetElement.isDeleted = sourceElement.isDeleted;
                        }
                    }
                }
            }

            /*同步模板纵向向部分*/
            if (introOutroInfo.vElementList != null && templateInfo.vElements != null) {
                for (Element sourceElement : introOutroInfo.vElementList) {
                    for (Element targetElement : templateInfo.vElements) {
                        if (TextUtils.equals(sourceElement.name, targetElement.name)) {
                            targetElement.isDeleted = sourceElement.isDeleted;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the first same-named element of each orientation as deleted in every template other
     * than the named one.
     */
    private void removeOtherTemplateElement(String templateName, String elementName) {
        if(mTemplateInfoList == null) {
            return;
        }
        for(TemplateInfo templateInfo : mTemplateInfoList) {
            if (TextUtils.equals(templateInfo.templateName, templateName)) {
                continue;
            }
            for(Element horizontalElement: templateInfo.hElements) {
                if(TextUtils.equals(horizontalElement.name, elementName)) {
                    horizontalElement.isDeleted = true;
                    break;
                }
            }

            for(Element verticalElement: templateInfo.vElements) {
                if(TextUtils.equals(verticalElement.name, elementName)) {
                    verticalElement.isDeleted = true;
                    break;
                }
            }
        }
    }

    /**
     * While playing, hides the delete icon and makes each frame plain text: no hint, transparent
     * background, disabled, close button hidden. When stopped, it restores the editing look, and
     * empty fields get their hint back unless they have focus. Read-only cards are left untouched.
     */
    public void setPlayState(boolean isPlaying) {
        if (mDisplayMode == DisplayMode.READ_ONLY) {
            return;
        }

        mDeleteIcon.setVisibility(isPlaying? GONE : View.VISIBLE);
        int frameCount = mFrameContainer.getChildCount();
        if (frameCount <= 0) {
            return;
        }
        View frameLayout = null;
        for (int i = 0; i < frameCount; i++) {
            frameLayout = mFrameContainer.getChildAt(i);
            // Only container children whose id is frame_layout are treated as frames and cast to
            // RelativeLayout.
            if (frameLayout.getId() == R.id.frame_layout) {
                RelativeLayout relativeLayout = (RelativeLayout) frameLayout;
                int childCount = relativeLayout.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    View childView = relativeLayout.getChildAt(j);
                    if (!isPlaying) {
                        if (childView.getId() == R.id.closable_edittext) {
                            EditText editText = (EditText) childView;
                            if (TextUtils.isEmpty(editText.getEditableText().toString())) {
                                if (editText.isFocused()) {
                                    editText.setHint("");
                                } else {
                                    // String.valueOf turns a null tag into the text null, which
                                    // matches no name and gives a null hint.
                                    editText.setHint(getHintByElementName(String.valueOf(editText.getTag())));
                                }
                            }
                            editText.setBackgroundResource(R.drawable.durec_intro_outro_edittext_bg_selector);
                            editText.setEnabled(true);
                        } else if (childView.getId() == R.id.closable_close_button) {
                            childView.setVisibility(VISIBLE);
                        }
                    } else {
                        if (childView.getId() == R.id.closable_edittext) {
                            EditText editText = (EditText) childView;
                            editText.setHint("");
                            editText.setBackgroundColor(Color.TRANSPARENT);
                            editText.setEnabled(false);
                        } else if (childView.getId() == R.id.closable_close_button) {
                            childView.setVisibility(GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Deleting the whole card only hides this view; the listener decides what else to remove.
        if (v == mDeleteIcon) {
            setVisibility(View.GONE);

            if(mListener != null) {
                mListener.onDeleteIntroOutro(this);
            }
        }

    }

    /*通过字体名字获取字体*/
    private Typeface getTypefaceByName(String fontName) {
        // Returns null when the name has no saved path, the file is missing, or loading fails. On
        // failure the name is removed from the map given by getSavedFileMap and the file is
        // deleted, so later lookups skip the load.
        String path = FontFileManager.getInstance().getSavedFileMap().get(fontName);
        Typeface typeface = null;
        if (path != null) {
            File file = new File(path);

            if (file.exists()) {
                try {
                    typeface = Typeface.createFromFile(path);
                } catch (Exception e1) {
                    FontFileManager.getInstance().getSavedFileMap().remove(fontName);
                    file.delete();
                }
            }
        }
        return typeface;
    }

    /**
     * Only five fixed element names have hints; any other name returns null, which shows no hint.
     */
    private String getHintByElementName(String name) {
        String hint = null;
        if("title".equals(name)) {
            hint = getResources().getString(R.string.durec_edit_video_title);
        } else if("description".equals(name)) {
            hint = getResources().getString(R.string.durec_edit_description);
        } else if("moreintro".equals(name)) {
            hint = getResources().getString(R.string.durec_edit_video_maker);
        } else if("thanks".equals(name)) {
            hint = getResources().getString(R.string.durec_edit_thanks);
        } else if("contact".equals(name)) {
            hint = getResources().getString(R.string.durec_edit_contact);
        }

        return hint;
    }

    public void setOnTemplateViewListener(OnTemplateViewListener listener) {
        mListener = listener;
    }

    /**
     * Renders the current card into a new width by height ARGB bitmap from element data, without
     * using the on-screen views. The background is the local bitmap, or the orientation's template
     * image decoded with a budget of width times height pixels. Returns null when no background is
     * available.
     */
    public Bitmap getSnapshot(int width, int height) {
        IntroOutroInfo introOutroInfo = mIntroOutroInfo;

        Bitmap bmpBackground = null;
        boolean isLocalBitmap = TextUtils.isEmpty(introOutroInfo.templateName);
        if(isLocalBitmap) {
            bmpBackground = introOutroInfo.localSelectedBitmap;
        } else {
            int decodePixelCount = width * height;/*输出大小约束*/
            String bitmapPath = introOutroInfo.isVertical ? introOutroInfo.vTemplatePath:introOutroInfo.hTemplatePath;
            bmpBackground = BitmapUtils.decodeBitmap(bitmapPath, decodePixelCount);
        }
        if(bmpBackground == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The source rectangle from ScaleUtil is drawn over the full output rectangle.
        Rect srcRect = ScaleUtil.getSrcRect(bmpBackground.getWidth(), bmpBackground.getHeight(), width, height, ScaleUtil.ScaleType.FIT_CENTER);
        canvas.drawBitmap(bmpBackground, srcRect, new RectF(0, 0, width, height), null);

        // Local images carry no text elements, so drawing stops here.
        if(isLocalBitmap) {
            return bitmap;
        }

        boolean isVertical = introOutroInfo.isVertical;

        List<Element> elements = introOutroInfo.isVertical ? introOutroInfo.vElementList : introOutroInfo.hElementList;


        for(Element element : elements) {
            if(element.isDeleted) {
                continue;
            }

            TextPaint textPaint = new TextPaint();
            // Positions and the text size both scale with the output size; the text size is then
            // converted from dp to px, as on screen.
            textPaint.setTextSize(DeviceInfo.dpToPx(getContext(), getTextSize(element.text.size, introOutroInfo.isVertical, width, height)));
            try {
                textPaint.setColor(Color.parseColor(element.text.color));
            } catch (Exception e1) {
                textPaint.setColor(Color.WHITE);
            }

            Typeface typeface = getTypefaceByName(element.fontName);
            if(typeface != null) {
                textPaint.setTypeface(typeface);
            }
            Element.Frame frame = element.frame;
            // Same codes as getGravity: 0 start, 1 center, 2 end; any other code stays centered.
            Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
            switch (element.text.gravity) {
                case 0:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case 1:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case 2:
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }
            // Wrap width is the element's width fraction of the output, and the spacing multiplier
            // is at least 1. Example: fraction 0.4 at width 1080 gives a wrap width of 432.
            StaticLayout staticLayout = new StaticLayout(element.content, textPaint, (int)(frame.width * width),
                    alignment, Math.max(1.0f, element.text.lineSpacing), 0f, false);


            // Positions are truncated by int casts, while the screen layout rounds. Example: left
            // 0.1 of 1080 gives x = 108.
            int x = (int)(frame.left * width);
            int y = (int)(frame.top * height);
            // save and restore undo the translate, so each element is placed from the canvas
            // origin.
            canvas.save();
            canvas.translate(x, y);
            staticLayout.draw(canvas);
            canvas.restore();
        }

        return bitmap;
    }

    /**
     * Maps template gravity codes to view gravity; any code other than 0, 1 or 2 gives CENTER.
     */
    private int getGravity(int templateGravity) {
        int gravity = Gravity.CENTER;
        switch (templateGravity) {
            case 0:
                gravity = Gravity.START;
                break;
            case 1:
                gravity = Gravity.CENTER;
                break;
            case 2:
                gravity = Gravity.END;
                break;
        }
        return gravity;
    }

    /**
     * onElementDeleted follows a frame's close button, onElementTextChanged fires when a frame
     * gains focus rather than on each edit, and onDeleteIntroOutro follows the delete icon hiding
     * this view.
     */
    public interface OnTemplateViewListener {
        void onElementDeleted(int order);

        void onElementTextChanged(int order);

        void onDeleteIntroOutro(IntroOutroTemplateView introOutroTemplateView);
    }
}
