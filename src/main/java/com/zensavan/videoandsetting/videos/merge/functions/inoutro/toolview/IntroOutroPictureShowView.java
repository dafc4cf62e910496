/*
 * Shows a horizontal strip of intro/outro pictures in which one item at a time can be selected.
 * The list always opens with an "add" tile at index 0, a locally picked picture sits at index 1,
 * and the template previews follow. Callers can ask for a template by name, a local picture, or
 * the first picture before the template list arrives. These requests are stored and applied once
 * setTemplateInfoList fills the list. Every selection change is reported to an OnSelectedListener,
 * and tapping a selected item clears it.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.toolview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template.TemplateInfo;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * description：片头片尾图片展示列表控件
 *
 * 使用步骤：
 * 1. setMode
 * 2. setOrientation
 * 3. setTemplateInfoList
 * 4. selectTemplate 或 select
 */

public class IntroOutroPictureShowView extends FrameLayout {

    /**
     * Item kinds: the tile that opens the picker, a template preview loaded from a URL, and a
     * picture chosen and cut from a local source.
     */
    private static final int PICTURE_TYPE_ADD = 0;
    private static final int PICTURE_TYPE_TEMPLATE = 1;
    private static final int PICTURE_TYPE_LOCAL_SELECT = 2;

    private RecyclerView mRecyclerView;
    private PictureAdapter mAdapter;
    /**
     * Holds the add tile first, then at most one local picture, then the templates. Adapter
     * positions index straight into this list.
     */
    private ArrayList<PictureInfo> mPictureList = new ArrayList<>();
    private Context mContext;
    /**
     * MODE_TEMPLATE_INTRO or MODE_TEMPLATE_OUTRO; showSelectPartDialog tells the dialog whether
     * the mode is intro.
     */
    private int mMode;
    private int mRequestCode;

    private Bitmap mLocalBitmap;

    private String  mBitmapPath ;

    public static final int MODE_TEMPLATE_INTRO = 0;
    public static final int MODE_TEMPLATE_OUTRO = 1;
    private OnSelectedListener mListener;

    /**
     * This field and the two local-picture fields store pending selection requests, so a request
     * made before the list exists can be applied when setTemplateInfoList runs.
     */
    private String mSelectedTemplateName;

    //是否需要选中列表中第一张图片
    private boolean mNeedSelectedFirstPicture = false;

    /**
     * Chooses which preview URL each template shows, so it must be set before setTemplateInfoList
     * builds the items.
     */
    private boolean isTemplateVertical = true;

    /**
     * Tracks the item currently marked as selected. It is set or cleared alongside every
     * isSelected change.
     */
    private PictureInfo mSelectedPictureInfo;

    public IntroOutroPictureShowView(Context context) {
        this(context, null);
    }

    public IntroOutroPictureShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroPictureShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView(){
        mRecyclerView = new RecyclerView(mContext);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        addView(mRecyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    public void setRequestCode(int requestCode) {
        this.mRequestCode = requestCode;
    }

    public void setOrientation(boolean templateVertical) {
        this.isTemplateVertical = templateVertical;
    }

    /**
     * The list is built right away, while the selection step and the adapter refresh are posted to
     * the main thread. Only one pending request is applied, in this priority: template name, then
     * local picture, then first picture.
     */
    public void setTemplateInfoList(List<TemplateInfo> list) {
        initData(list);
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (needSelectedTemplateItem()) {
                    selectedTemplateItem();
                } else if (needSelectedLocalPicture()) {
                    selectedLocalPictureItem();
                } else if (needSelectedFirstPicture()) {
                    selectedFirstItem();
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends one template item per TemplateInfo, then inserts the add tile at index 0. A null
     * list therefore still yields a single add tile.
     */
    private void initData(List<TemplateInfo> list) {
        if (list != null) {
            for (TemplateInfo info : list) {
                PictureInfo pictureInfo = new PictureInfo();
                pictureInfo.type = PICTURE_TYPE_TEMPLATE;
                pictureInfo.templatePath = isTemplateVertical ? info.vImageUrl : info.hImageUrl;
                pictureInfo.templateName = info.templateName;
                mPictureList.add(pictureInfo);
            }
        }

        PictureInfo info = new PictureInfo();
        info.type = PICTURE_TYPE_ADD;
        mPictureList.add(0, info);
    }

    /**
     * The first call attaches a new adapter, which draws the current list. Later calls only
     * refresh it.
     */
    private void notifyDataSetChanged() {
        if (mAdapter == null) {
            mAdapter = new PictureAdapter();
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void showSelectPartDialog(String label, String path, int start, int end) {
        SelectPartDialog dialog = new SelectPartDialog(mContext);
        // Passes true for landscape when the template is not vertical, and true when the mode is
        // intro.
        dialog.setInfo(path, !isTemplateVertical, (mMode == MODE_TEMPLATE_INTRO), start, end);
        dialog.setOnSelectInfoListener(new SelectPartDialog.OnSelectPartListener() {
            @Override
            public void onSelect(final Bitmap bitmap) {
                if(bitmap!= null) {
                    // Clears every other selection and redraws the strip without firing
                    // onUnSelected, so the listener only hears about the new local picture.
                    unSelectAllItem(true,false);
                    selectBitmap(path, bitmap,true);
                }else{
                    ToastUtil.showToast(R.string.durec_edit_intro_and_outro_error);
                }
            }
        });
        dialog.show();
    }

    /**
     * Reuses the existing local item if there is one. Otherwise it inserts a new one at index 1,
     * right after the add tile, or at 0 if the list is empty. The adapter then gets an insert or a
     * change notice to match. The notify flag is passed on to the listener unchanged.
     */
    private void selectBitmap(String bitmapPath, Bitmap bitmap,boolean notify) {
        PictureInfo pictureInfo = null;
        for (PictureInfo info : mPictureList) {
            if (info.type == PICTURE_TYPE_LOCAL_SELECT) {
                pictureInfo = info;
                break;
            }
        }

        int position = mPictureList.size() > 0? 1 : 0;
        boolean inserted = false;
        if (pictureInfo == null) {
            pictureInfo = new PictureInfo();
            mPictureList.add(position,pictureInfo);
            inserted = true;
        }
        pictureInfo.type = PICTURE_TYPE_LOCAL_SELECT;
        pictureInfo.isSelected = true;
        pictureInfo.bitmap = bitmap;
        pictureInfo.bitmapPath = bitmapPath;
        if (mAdapter != null) {
            if (inserted) {
                mAdapter.notifyItemInserted(position);
            } else {
                mAdapter.notifyItemChanged(mPictureList.indexOf(pictureInfo));
            }
        }
        mSelectedPictureInfo = pictureInfo;
        if (mListener != null) {
            mListener.onSelectedLocalPicture(bitmapPath,bitmap, notify);
        }
    }

    public void unSelectAllItem(boolean needNotify,boolean notifyListener){

        // Does nothing before the adapter exists, so selections made while the list is still being
        // set up are kept.
        if (mPictureList == null || mAdapter == null) {
            return;
        }

        for (PictureInfo info : mPictureList) {
            info.isSelected = false;
        }
        mSelectedPictureInfo = null;
        if (needNotify) {
            mAdapter.notifyDataSetChanged();
        }
        if (notifyListener) {
            if (mListener != null) {
                mListener.onUnSelected();
            }
        }
    }

    /**
     * 根据已选择的模版名称判断是否需要选中对应的条目
     * @param selectedTemplateName 已选择的模版名称
     */
    public void selectTemplate(String selectedTemplateName) {
        // If the list has no template items yet, only the name is stored, and setTemplateInfoList
        // applies it later.
        mSelectedTemplateName = selectedTemplateName;
        if (needSelectedTemplateItem()) {
            selectedTemplateItem();
            notifyDataSetChanged();
        }
    }

    private boolean needSelectedTemplateItem() {
        // A size above 1 means at least one item exists besides the add tile.
        return mPictureList.size() > 1 && !TextUtils.isEmpty(mSelectedTemplateName);
    }

    /**
     * Selects the first item whose templateName matches, after clearing all others. If nothing
     * matches, the current selection stays as it is.
     */
    private void selectedTemplateItem() {
        for (PictureInfo info : mPictureList) {
            if (TextUtils.equals(info.templateName, mSelectedTemplateName)) {
                for (PictureInfo other : mPictureList) {
                    other.isSelected = false;
                }
                info.isSelected = true;
                if (mListener != null) {
                    mListener.onSelectedTemplate(info.templateName, false);
                }
                mSelectedPictureInfo = info;
                break;
            }
        }
    }

    public void selectLocalPicture(String bitmapPath, Bitmap bitmap) {
        mBitmapPath = bitmapPath;
        mLocalBitmap = bitmap;
        if (needSelectedLocalPicture()) {
            selectedLocalPictureItem();
        }
    }

    private boolean needSelectedLocalPicture () {
        // A size of at least 1 means the add tile is present, so the local item can go in after
        // it.
        return mPictureList.size() >= 1&& !TextUtils.isEmpty(mBitmapPath)&&mLocalBitmap!= null;
    }

    /**
     * Skips the insert when an item already has this path, so repeated requests do not add a
     * second local item.
     */
    private void selectedLocalPictureItem() {
        boolean selected = false;
        for (PictureInfo tmp : mPictureList) {
            if (TextUtils.equals(tmp.bitmapPath, mBitmapPath)) {
                selected = true;
                break;
            }
        }
        if (!selected) {
            selectBitmap(mBitmapPath, mLocalBitmap, false);
        }
    }

    public void selectFirstPicture() {
        mNeedSelectedFirstPicture = true;
        if (needSelectedFirstPicture()) {
            selectedFirstItem();
        }
    }

    private boolean needSelectedFirstPicture() {
        return mPictureList.size() > 1 && mNeedSelectedFirstPicture;
    }

    private void selectedFirstItem() {
        // Index 1 is the first entry after the add tile. This is the local picture if one was
        // inserted, otherwise the first template.
        mSelectedPictureInfo = mPictureList.get(1);
        mSelectedPictureInfo.isSelected = true;
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onSelectedTemplate(mSelectedPictureInfo.templateName, false);
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    public interface OnSelectedListener{
        void onStartPicturePicker();
        void onSelectedTemplate(String templateName, boolean notifyController);
        void onSelectedLocalPicture(String bitmapPath, Bitmap bitmap, boolean notifyController);
        void onUnSelected();
    }

    private static class PictureInfo {
        public int type;
        public boolean isSelected = false;
        public String templateName;
        public Bitmap bitmap;
        public String templatePath;
        public String bitmapPath;
    }

    private class PictureAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PictureHolder(
                    LayoutInflater.from(parent.getContext()
                    ).inflate(R.layout.durec_video_edit_pictures_recycler_item, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PictureHolder pictureHolder = (PictureHolder) holder;
            pictureHolder.fillData(mPictureList.get(position));
        }

        @Override
        public int getItemCount() {
            return mPictureList.size();
        }

        /**
         * Uses the adapter position as the item id.
         */
        @Override
        public long getItemId(int position) {
            return (long) position;
        }
    }

    class PictureHolder extends RecyclerView.ViewHolder{

        private View mContainer;
        private View addIcon;
        private ImageView picture;
        private ImageView selectIcon;
        private PictureInfo info;
        PictureHolder(View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.recommended_picture_container);
            addIcon = itemView.findViewById(R.id.add_icon);
            picture = (ImageView) itemView.findViewById(R.id.recommended_picture);
            selectIcon = (ImageView) itemView.findViewById(R.id.select_icon);

            mContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is NO_POSITION while the item is being removed or rebound. info is
                    // null until fillData has run; either case ignores the tap.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || info == null) {
                        return;
                    }

                    if (info.type == PICTURE_TYPE_ADD) {
                        startPicturePickerActivity();
                        if (mListener != null) {
                            mListener.onStartPicturePicker();
                        }
                    } else {
                        // Re-reads the item from the list at the current adapter position, so the
                        // branches below act on the item the list now holds there.
                        info = mPictureList.get(position);
                        if (!info.isSelected) {
                            selectItem(position);
                            if (info.type == PICTURE_TYPE_LOCAL_SELECT) {
                                if (mListener != null) {
                                    mListener.onSelectedLocalPicture(info.bitmapPath, info.bitmap, true);
                                }
                            } else if (info.type == PICTURE_TYPE_TEMPLATE) {
                                if (mListener != null) {
                                    mListener.onSelectedTemplate(info.templateName,true);
                                }
                            }
                        } else {
                            // Tapping an already selected item deselects it, so the strip can end
                            // up with nothing selected.
                            unSelectItem();
                            if (mListener != null) {
                                mListener.onUnSelected();
                            }
                        }
                        // A full refresh is needed because selecting one item also cleared the
                        // check marks on others.
                        mAdapter.notifyDataSetChanged();
                        mRecyclerView.scrollToPosition(position);
                        mSelectedPictureInfo = info;
                    }
                }
            });
        }

        private void selectItem(int position) {
            unSelectAllItem(false,false);
            info.isSelected = true;
            mSelectedPictureInfo = mPictureList.get(position);
        }
        private void unSelectItem() {
            info.isSelected=false;
            mSelectedPictureInfo = null;
        }

        /**
         * The add tile shows only its icon. Template items load their preview URL with Glide, and
         * local items show their stored bitmap. Every item except the add tile shows a check mark
         * whose selected state follows isSelected.
         */
        void fillData(PictureInfo info) {
            this.info = info;
            int type = info.type;
            setViewVisibility(type);
            if (type == PICTURE_TYPE_TEMPLATE) {
                Glide.with(getContext()).load(info.templatePath).into(picture);
            } else if(type == PICTURE_TYPE_LOCAL_SELECT) {
                if (info.bitmap != null) {
                    picture.setImageBitmap(info.bitmap);
                }
            }
            selectIcon.setSelected(info.isSelected);
        }

        private void setViewVisibility(int type) {
            addIcon.setVisibility(type == PICTURE_TYPE_ADD ? View.VISIBLE : View.GONE);
            picture.setVisibility(type == PICTURE_TYPE_ADD ? View.GONE : View.VISIBLE);
            selectIcon.setVisibility(type == PICTURE_TYPE_ADD ? View.GONE : View.VISIBLE);
        }

        private void startPicturePickerActivity() {
        }
    }
}
