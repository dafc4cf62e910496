/*
 * Callback for a row picked by index, and for a checkable row toggled at that index with its new
 * state.
 */
package com.zensavan.builder;

public interface SelectionListener {
    void onSelected(int which);

    void onCheckedChanged(int which, boolean isChecked);
}
