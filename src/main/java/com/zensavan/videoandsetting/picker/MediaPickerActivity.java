/*
 * Hosts a media grid fragment for picking videos or images and returns the chosen items to the
 * caller as a parcelable list. onCreate reads the builder's extras, prepares the directory popup
 * and toolbar, then creates the PickerFragment and registers itself for its directory, check,
 * click and preview callbacks. Directory updates refill the popup, whose picks go back through the
 * fragment's refresh listener. The done button returns a selection of two or more items, a single
 * click returns one item at once, and image previews can replace the selection.
 */
package com.zensavan.videoandsetting.picker;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toolbar;

import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.picker.adapter.MediaDirectoryListAdapter;
import com.zensavan.videoandsetting.picker.adapter.MediaPickerAdapter;
import com.zensavan.videoandsetting.picker.data.ImageInfo;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.fragment.FragmentFactory;
import com.zensavan.videoandsetting.picker.fragment.ImagePreviewFragment;
import com.zensavan.videoandsetting.picker.fragment.PickerFragment;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerActivity extends BaseActivity implements View.OnClickListener, MediaPickerAdapter.OnItemCheckListener,
        MediaPickerAdapter.OnItemClickListener, MediaPickerAdapter.OnPreviewListener,
        PickerFragment.OnDirsListUpdateListener<MediaItem> {

    public static final String ACTION_PLAY_AUDIO = "com.pelvalix.recorder.action.PLAY_AUDIO";
    public static final String ACTION_STOP_AUDIO = "com.pelvalix.recorder.action.STOP_AUDIO";
    private static final String TAG = "mpay";



    /**
     * Request code for the multi-select image preview; when that preview returns, onActivityResult
     * rebuilds the selection.
     */
    public static final int SWITCH_IMAGE_PREVIEW_REQUEST_CODE = 0X39f;



    /**
     * Maximum number of directory rows that adjustHeight sizes the popup for.
     */
    public static int COUNT_MAX = 5;
    /**
     * Overwritten from the intent in onCreate; a value above 1 enables the done button and the
     * selectable preview.
     */
    private int maxCount = MediaPicker.DEFAULT_MAX_COUNT;
    private ListPopupWindow mListPopupWindow;

    private MediaDirectoryListAdapter mListAdapter;
    private View mSwitchDireBtn;

    private TextView mDirTextView;

    private PickerFragment mPickerFragment;
    /**
     * Backing list passed to mListAdapter; onUpdate refills it in place so the adapter sees the
     * new directories.
     */
    private List<MediaDirectory> mDirectories = new ArrayList<>();
    /**
     * The picker fragment itself, cast; it is assigned only when onCreate creates the fragment.
     */
    private PickerFragment.OnRefreshListListener mRefreshListener;

    private TextView mDoneView;

    /**
     * String resource formatted with the selected count, plus the max count when mMaxRestrict is
     * on.
     */
    private int mDoneTextRes;




    private int mDataType;
    private TextView mTitle;
    private int mRequestCode;
    /**
     * Static so the builder can set them before the activity exists; onDestroy clears them when the
     * picker is finishing so a listener never carries over to a later picker.
     */
    private static OnMultiSelectedInterruptListener sMultiInterruptListener;
    private static OnSingleSelectedInterruptListener sSingleInterruptListener;
    /**
     * Previously selected paths passed in by the caller; only their count is used, to seed the
     * done button label.
     */
    private List<String> mSelectedList;

    /**
     * Defaults to true; decides whether the done label receives the max count as a second format
     * argument.
     */
    private boolean mMaxRestrict;
    private ImagePreviewFragment mIagePreviewFragment;
    private String mToolBarString;







    public static void setOnMultiInterruptListener(OnMultiSelectedInterruptListener listener) {
        sMultiInterruptListener = listener;
    }

    public static void setOnSingleInterruptListener(OnSingleSelectedInterruptListener listener) {
        sSingleInterruptListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
            return;
        }
        mDataType = getIntent().getIntExtra(MediaPicker.EXTRA_DATA_TYPE, MediaPicker.PickerDataType.INVALID);
        // Fails fast, because the resources, labels and result branches below all depend on a
        // known type.
        if(mDataType == MediaPicker.PickerDataType.INVALID) {
            throw new IllegalArgumentException("Invalid data type when enter MediaPickerActivity");
        }
        maxCount = getIntent().getIntExtra(MediaPicker.EXTRA_MAX_COUNT, MediaPicker.DEFAULT_MAX_COUNT);

        mDoneTextRes = getIntent().getIntExtra(MediaPicker.EXTRA_DONE_TEXT,R.string.durec_media_picker_done_with_count);
        mMaxRestrict = getIntent().getBooleanExtra(MediaPicker.EXTRA_MAX_RESTRICT, true);
        mSelectedList = getIntent().getStringArrayListExtra(MediaPicker.EXTRA_ORIGINAL_MEDIAS);
        mToolBarString = getIntent().getStringExtra(MediaPicker.EXTRA_TOOL_BAR_STRING);


        setContentView(R.layout.__picker_activity_photo_picker);
        // The image strings and icon are the defaults; the video branch swaps all three for the
        // directory list.
        int pickPhone = R.string.__picker_image_count;
        int pickSingPhone = R.string.__picker_image_one_count;
        int videoIcon = R.drawable.durec_dir_no_img;
        //视频和图片的文字和图标不一样
        if(mDataType == MediaPicker.PickerDataType.VIDEO) {
            pickPhone = R.string.__picker_video_count;
            pickSingPhone = R.string.__picker_video_one_count;
            videoIcon = R.drawable.durec_dir_no_video;

        }
        mListAdapter = new MediaDirectoryListAdapter(this, mDirectories,pickSingPhone,pickPhone,videoIcon);
        setupDirsSwitchLayout();
        setupToolBar();

        // The tag depends on the data type, so the lookup finds only a fragment of the matching
        // kind.
        String tag = FragmentFactory.getTag(mDataType);
        RecorderLog.logInfo(TAG,"no audio type");
        mPickerFragment = (PickerFragment) getSupportFragmentManager().findFragmentByTag(tag);
        RecorderLog.logInfo(TAG,"picker fragment:" + mPickerFragment);
        // A new fragment gets the full extras and this activity as its listener; a fragment found
        // by tag is reused as is and leaves mRefreshListener unset.
        if (mPickerFragment == null) {
            mPickerFragment = FragmentFactory.newInstance(getIntent().getExtras());
            RecorderLog.logInfo(TAG,"picker fragment2:" + mPickerFragment);
            mPickerFragment.setOnDirsListUpdateListener(this);
            mPickerFragment.setOnItemCheckListener(this);
            mPickerFragment.setOnItemClickListener(this);
            mPickerFragment.setOnPreviewListener(this);
            mRefreshListener = (PickerFragment.OnRefreshListListener) mPickerFragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mPickerFragment, tag).commitAllowingStateLoss();
            // Runs the commit immediately so the fragment and its adapter exist before getAdapter
            // is called.
            getSupportFragmentManager().executePendingTransactions();
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Removing the support fragment state keeps the FragmentManager from restoring
            // fragments after recreation, so onCreate builds a new fragment with its listeners
            // wired.
            outState.remove("android:support:fragments");
        }
    }

    /**
     * Picks the "all" label for the data type; it is used wherever no directory name is available.
     */
    private int getAllStrRes() {
        int res = R.string.durec_all_images;
        if(mDataType == MediaPicker.PickerDataType.VIDEO) {
            res = R.string.durec_all_videos;
        }
        return res;
    }

    private void setupDirsSwitchLayout() {
        mSwitchDireBtn = findViewById(R.id.dir_select_btn);
        mDirTextView =  (TextView)mSwitchDireBtn.findViewById(R.id.file_dir);
        mDirTextView.setText(getAllStrRes());
        mListPopupWindow = new ListPopupWindow(getActivity());
        mListPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        mListPopupWindow.setAnchorView(mSwitchDireBtn);
        mListPopupWindow.setAdapter(mListAdapter);
        mListPopupWindow.setModal(true);
        // An empty BitmapDrawable gives the popup a transparent background.
        mListPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mListPopupWindow.setDropDownGravity(Gravity.BOTTOM);
        mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mListPopupWindow.dismiss();
                // Position i indexes mDirectories because the adapter is built over that same
                // list.
                MediaDirectory directory = mDirectories.get(i);
                mDirTextView.setText(directory.getName());
                // A caller-supplied toolbar title takes precedence over directory names.
                if(TextUtils.isEmpty(mToolBarString)) {
                    mTitle.setText(directory.getName());
                }

                if (null != mRefreshListener) {
                    // Asks the fragment to show the chosen directory's media.
                    mRefreshListener.onRefresh(i, directory);
                }

            }
        });
        mSwitchDireBtn.setOnClickListener(this);
        mListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Hides the cover whenever the popup closes, whether by an item pick or by a touch
                // outside.
                showCover(false);
            }
        });
    }



    /**
     * Shows or removes the overlay view that sits behind the directory popup.
     */
    public void showCover(boolean show) {
        findViewById(R.id.__picker_cover).setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    public String getActivityAlias() {
    	if(mDataType == MediaPicker.PickerDataType.VIDEO) {
            return "视频选择页面(单选)";
        } else {
            return "图片选择页面";
        }

    }



    @Override
    public void onBackPressed() {
        // While the preview fragment is showing, back plays its exit animation and then pops it,
        // returning to the grid instead of leaving the picker.
        if(mIagePreviewFragment != null && mIagePreviewFragment.isVisible()){
            mIagePreviewFragment.runExitAnimation(new Runnable() {
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }else{
            super.onBackPressed();
        }
    }



    public void addImagePagerFragment(ImagePreviewFragment imagePagerFragment) {
        this.mIagePreviewFragment = imagePagerFragment;

        // Replacing the grid and adding the transaction to the back stack lets popBackStack in
        // onBackPressed bring the grid back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, this.mIagePreviewFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();

    }

    private void setupToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.__picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitle = (TextView)toolbar.findViewById(R.id.__picker_title);
        if(TextUtils.isEmpty(mToolBarString)) {
            mTitle.setText(getAllStrRes());
        } else {
            mTitle.setText(mToolBarString);
        }
        mDoneView = toolbar.findViewById(R.id.__picker_done);
        // The done button exists only for multi-select; with a max count of 1, items come back
        // through onItemClick.
        if(maxCount > 1) {
            mDoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copied so the result is built from a snapshot of the adapter's selection.
                    List<MediaItem> mediaItems = new ArrayList<>(getAdapter().getSelectedMedia());
                    // At least two items are required; with one or none, a type-specific toast is
                    // shown and the picker stays open.
                    if(mediaItems.size() > 1) {
                        complete2SelectImage(mediaItems);
                        finish();
                    } else {
                        if(mDataType == MediaPicker.PickerDataType.VIDEO) {
                            ToastUtil.showToast(R.string.durec_video_merge_enable);
                        } else {
                            ToastUtil.showToast(R.string.durec_picture_stitch_enable);
                        }

                    }

                }
            });
            mDoneView.setVisibility(View.VISIBLE);
            int selectSize = 0;
            if(mSelectedList != null) {
                selectSize = mSelectedList.size();
            }
            // The enabled state follows the same more-than-one rule as setDoneViewState.
            if(selectSize > 1) {
                mDoneView.setEnabled(true);
            } else {
                mDoneView.setEnabled(false);
            }
            if(mMaxRestrict) {
                // For example, with 2 preselected paths and a max of 9, the label is formatted
                // with (2, 9).
                mDoneView.setText(getString(mDoneTextRes, selectSize, maxCount));
            }else {
                mDoneView.setText(getString(mDoneTextRes, selectSize));
            }

        } else {
            mDoneView.setVisibility(View.GONE);
        }
    }


    private void complete2SelectImage(List<MediaItem> mediaItems) {
        final Intent result = new Intent();
        // Each item is cast to the concrete class for the data type, and an item of another class
        // throws ClassCastException; any other type value leaves the result without a list.
        if(mDataType == MediaPicker.PickerDataType.VIDEO) {
            ArrayList<VideoInfo> selectedList = new ArrayList<>(
                    getSelectedItems(VideoInfo.class, mediaItems));
            result.putParcelableArrayListExtra(MediaPicker.KEY_SELECTED_MEDIAS, selectedList);
        } else if(mDataType == MediaPicker.PickerDataType.IMAGE) {
            ArrayList<ImageInfo> selectedList = new ArrayList<>(
                    getSelectedItems(ImageInfo.class, mediaItems));
            result.putParcelableArrayListExtra(MediaPicker.KEY_SELECTED_MEDIAS, selectedList);
        }

        // RESULT_OK is set even when the intent carries no list; both callers finish right after.
        setResult(RESULT_OK, result);
    }

    /**
     * Casts item by item into a raw list so the caller can copy it into a typed ArrayList.
     */
    private List getSelectedItems(Class cls, List<MediaItem> list) {
        List resultList = new ArrayList();
        for (MediaItem item : list) {
            resultList.add(cls.cast(item));
        }
        return resultList;
    }

    public void adjustHeight() {
        if (mListAdapter == null) {
            return;
        }
        // The popup is one folder row tall per directory, up to COUNT_MAX rows; for example, 8
        // directories with COUNT_MAX 5 give 5 row heights, and an empty list gives a height of 0.
        int count = mListAdapter.getCount();
        count = count < COUNT_MAX ? count : COUNT_MAX;
        if(mListPopupWindow != null) {
            mListPopupWindow.setHeight(count * getResources().getDimensionPixelOffset(R.dimen.durec_picker_item_folder_height));
        }
    }


    @Override
    public void onClick(View view) {
        if(view == mSwitchDireBtn) {
            if (mListPopupWindow.isShowing()) {
                mListPopupWindow.dismiss();
            } else {
                // Avoids showing the popup on an activity that is already finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    adjustHeight();
                    showCover(true);
                    mListPopupWindow.show();
                }
            }
        }
    }

    @Override
    public void onUpdate(List< MediaDirectory< MediaItem>> list) {
        // A null list hides the directory switcher entirely.
        if (null != list) {

            if(maxCount > 1) {
                // The adapter may already hold a selection, so the done state is refreshed from
                // its count.
                int totalSelect = getAdapter().getSelectedItemCount();
                mDoneView.setEnabled((totalSelect > 1));
                if(mMaxRestrict) {
                    mDoneView.setText(getString(mDoneTextRes, totalSelect, maxCount));
                }else {
                    mDoneView.setText(getString(mDoneTextRes, totalSelect));
                }
            }

            mDirectories.clear();
            mDirectories.addAll(list);
            mListAdapter.notifyDataSetChanged();
            if(list.size() > 0) {
                // After each update, the first directory is shown as the current one.
                MediaDirectory<MediaItem> defaultDirectory = list.get(0);
                mDirTextView.setText(defaultDirectory.getName());
                if(TextUtils.isEmpty(mToolBarString)) {
                    mTitle.setText(defaultDirectory.getName());
                }
            } else {
                mDirTextView.setText(getAllStrRes());
                if(TextUtils.isEmpty(mToolBarString)) {
                    mTitle.setText(getAllStrRes());
                }
            }

            // Resizes the popup to fit the new directory count.
            adjustHeight();
        } else {
            mSwitchDireBtn.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onItemCheck(String path, boolean isChecked, List<MediaItem> array) {
        // targetSize subtracts one when isChecked is true and adds one otherwise; with 3 items in
        // the array and isChecked true, it is 2, so the done button stays enabled.
        final int targetSize = array.size() + (isChecked ? -1 : 1);
        boolean shouldInterrupt = sMultiInterruptListener != null ?
                sMultiInterruptListener.interrupt(path, isChecked, array) : false;
        // When the listener intercepts, returns false and leaves the done button untouched.
        if (shouldInterrupt) { return false; }
        setDoneViewState(targetSize);
        return true;
    }

    /**
     * Shared by checks and preview results: the button is enabled only above one item, and the
     * label is formatted as in setupToolBar.
     */
    private void setDoneViewState(int size) {
        mDoneView.setEnabled(size > 1);
        if(mMaxRestrict) {
            mDoneView.setText(getString(mDoneTextRes, size, maxCount));
        }else {
            mDoneView.setText(getString(mDoneTextRes, size));
        }

    }

    @Override
    public boolean onItemClick(int position,MediaItem item) {
        ArrayList<MediaItem> result = new ArrayList<>();
        // A null item yields an empty result list rather than a null entry.
        if (item != null) { result.add(item); }
        boolean shouldInterrupt = sSingleInterruptListener != null ?
                sSingleInterruptListener.interrupt(position, item) : false;
        if (shouldInterrupt) { return false; }
        // The single item is returned immediately and the picker closes.
        complete2SelectImage(result);
        finish();
        return true;
    }

    @Override
    public void onPreview(View v, int position) {
        // Only images can be previewed; for videos this callback does nothing.
        if(mDataType != MediaPicker.PickerDataType.IMAGE) {
            return;
        }
        // Single-select opens a plain preview with no result; multi-select opens a selectable
        // preview with the current selection and limit, and waits for its result.
        if(maxCount == 1) {
            ArrayList<String> allPhotoPaths = new ArrayList<>(getAdapter().getCurrentPhotoPaths());
            MediaPreview.builder().setPhotos(allPhotoPaths)
                    .setCurrentItem(position)
                    .start(getActivity());
        }else {
            ArrayList<String> allPhotoPaths = new ArrayList<>(getAdapter().getCurrentPhotoPaths());

            ArrayList<String> selectedPaths = new ArrayList<>();
            List<MediaItem> selectedData = getAdapter().getSelectedMedia();
            for(MediaItem item : selectedData) {
                selectedPaths.add(item.getPath());
            }
            MediaPreview.builder().setPhotos(allPhotoPaths)
                    .setCurrentItem(position)
                    .setPreviewMode(1)
                    .setSelectedPaths(selectedPaths)
                    .setSelectedMaxCount(maxCount)
                    .start(getActivity(), SWITCH_IMAGE_PREVIEW_REQUEST_CODE);

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SWITCH_IMAGE_PREVIEW_REQUEST_CODE) {
            // A preview that returns no data keeps the current selection.
            if(data == null) {
                return;
            }
            ArrayList<String> pathList = data.getStringArrayListExtra("pathList");
            MediaPickerAdapter adapter = getAdapter();
            // The selection is rebuilt from scratch to mirror the preview's path list; paths with
            // no matching adapter item are skipped.
            adapter.clearSelection();
            for(String path : pathList) {
                MediaItem item = adapter.getMediaItemWithPath(path);
                if(item != null) {
                    adapter.toggleSelection(item);
                }
            }
            adapter.notifyDataSetChanged();
            // The done button then reflects the rebuilt count.
            setDoneViewState(adapter.getSelectedItemCount());

        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when the activity is destroyed without finishing, as on a configuration change,
        // so the recreated picker keeps its listeners.
        if (isFinishing()) {
            sSingleInterruptListener = null;
            sMultiInterruptListener = null;
        }
    }

    private MediaPickerAdapter getAdapter() {
        // Valid only after onCreate has created or found the fragment.
        return mPickerFragment.getMediaPickerAdapter();
    }

    /**
     * Returns this activity; it is passed where popups and preview builders need an Activity.
     */
    public MediaPickerActivity getActivity() {
        return this;
    }


    /**
     * Returning true intercepts the check, so the activity neither updates the done button nor
     * accepts the toggle.
     */
    public interface OnMultiSelectedInterruptListener { boolean interrupt(String path, boolean isChecked, List<MediaItem> array); }

    /**
     * Returning true stops the activity from returning the clicked item and finishing.
     */
    public interface OnSingleSelectedInterruptListener { boolean interrupt(int position, MediaItem item); }








}
