/*
 * Lists the files in the inner-record folder on external storage and lets the tester play or
 * delete them. onCreate shows a folder path as the page title and loads the directory listing into
 * the adapter once. Tapping a row hands the file to another app as a video through a file Uri; a
 * long press removes it from the list and from disk. The folder is not read again, so the list
 * shows only what was there when the screen opened, minus any deletions made here.
 */
package com.quick.gamebox.tabfragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//内部测试页面
public class GameTestInnerRecordActivity extends BaseActivity {

    /**
     * Public and static, built once when the class loads from the external storage root.
     */
    public static String recordDir = Environment.getExternalStorageDirectory().getPath() + "/inner-record/";
    private RecyclerView recyclerView;
    private InnerRecordAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_test;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyStatusBar(this, true, R.color.commmon_white);
        TextView tvTitle = findViewById(R.id.tv_title);
        // The title is fixed text and is not derived from recordDir.
        tvTitle.setText("/sdcard/inner-record/");
        tvTitle.setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.test_recycleview);
        adapter = new InnerRecordAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        adapter.setFiles(listRecordFiles());
    }

    private List<File> listRecordFiles() {
        // listFiles returns null when the folder does not exist, is not a directory or cannot be
        // read; that case and an empty folder both give an empty list. Entries keep whatever order
        // the file system returns.
        File dir = new File(recordDir);
        File[] entries = dir.listFiles();
        if (entries == null || entries.length == 0) {
            return new ArrayList<>();
        } else {
            // mutable copy, entries are removed on long click
            return new ArrayList<>(Arrays.asList(entries));
        }
    }


    /**
     * Position is not used; a tap always just tries to play the file.
     */
    private void onFileClick(final int position, final File file) {
        openVideo(file);
    }

    private void openVideo(File file) {
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {//7.0
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                uri = Uri.fromFile(file);
            } else {
                uri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * One row per file, showing only the file name; setFiles swaps in the list by reference and
     * redraws every row.
     */
    class InnerRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<File> files = new ArrayList<>();

        public void setFiles(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_test, parent, false);
            return new InnerRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            InnerRecordViewHolder viewHolder = (InnerRecordViewHolder) holder;
            final File file = files.get(position);
            viewHolder.titleView.setText(file.getName());
            // The shared row layout includes a switch, which file rows never use.
            viewHolder.switchView.setVisibility(View.GONE);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFileClick(position, file);
                }
            });
            // A long press removes the entry equal to this File (same path) from the list, deletes
            // the file on disk, and redraws the whole list. Returning true consumes the press so
            // the click listener does not also open the file.
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    files.remove(file);
                    file.delete();
                    ToastUtils.showLongToast("长安删除成功");
                    adapter.notifyDataSetChanged();
                    return true;
                }
            });

        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        class InnerRecordViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            Switch switchView;

            public InnerRecordViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.test_title);
                switchView = itemView.findViewById(R.id.test_switch);
            }
        }

    }

}
