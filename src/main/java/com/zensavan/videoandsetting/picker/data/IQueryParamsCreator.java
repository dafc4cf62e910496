/*
 * Supplies the five ContentResolver query parts that configQueryParams applies to the loader.
 */
package com.zensavan.videoandsetting.picker.data;

import android.net.Uri;

public interface IQueryParamsCreator {
    Uri createUri();
    String[] createProjection();
    String createSelection();
    String[] createSelectionArgs();
    String createSortOrder();
}
