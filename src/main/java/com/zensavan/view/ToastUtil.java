/*
 * Shows toasts built from a custom layout. The forms without a Context use the app-wide one from
 * AppContextHolder, and resource ids become strings through the context. Every path ends in
 * showToast(Context, String, int) with Toast.LENGTH_SHORT or LENGTH_LONG.
 */
package com.zensavan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavan.R;
import com.zensavan.util.AppContextHolder;
import com.zensavan.view.toast.ToastFactory;

public class ToastUtil {
    /**
     * 显示一个短时间的Toast
     */
    public static void showToast(int id) {
        showToast(AppContextHolder.getContext(), id);
    }

    /**
     * 显示一个短时间的Toast
     */
    public static void showToast(String msg) {
        showToast(AppContextHolder.getContext(), msg);
    }

    /**
     * 显示一个长时间的Toast
     */
    public static void showLongToast(int id) {
        showLongToast(AppContextHolder.getContext(), id);
    }

    /**
     * 显示一个长时间的Toast
     */
    public static void showLongToast(String msg) {
        showLongToast(AppContextHolder.getContext(), msg);
    }

    /**
     * 显示一个短时间的Toast
     */
    public static void showToast(Context context, int id) {
        showToast(context, context.getString(id));
    }

    /**
     * 显示一个短时间的Toast
     */
    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * 显示一个长时间的Toast
     */
    public static void showLongToast(Context context, int id) {
        showLongToast(context, context.getString(id));
    }

    /**
     * 显示一个长时间的Toast
     */
    public static void showLongToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * 显示一个Toast
     */
    public static void showToast(Context context, String msg, int duration) {
        // Inflated with no parent, so the root's layout params from the XML are not applied; a new
        // view is made for each toast.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_toast_layout, null);
        TextView mTv = (TextView) view.findViewById(R.id.durec_toast_msg);
        mTv.setText(msg);
        // ToastFactory builds the toast from the view and duration, and it is shown at once.
        ToastFactory.makeToast(context, view, duration).show();
    }
}
