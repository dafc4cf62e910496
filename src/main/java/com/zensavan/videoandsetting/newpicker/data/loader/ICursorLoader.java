/*
 * Contract for a media query: createParameter configures it, getCursorLoader supplies the Loader
 * to run, and parseCursor turns the finished cursor into picker items.
 */
package com.zensavan.videoandsetting.newpicker.data.loader;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;

import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;

import java.util.ArrayList;

public interface ICursorLoader {
    void createParameter(Bundle bundle);
    CursorLoader getCursorLoader();
    ArrayList<NewPickerInfo> parseCursor(Cursor cursor);
}
