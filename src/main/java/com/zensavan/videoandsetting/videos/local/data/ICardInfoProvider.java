/*
 * Contract for a source that builds a list of cards from a Context.
 */
package com.zensavan.videoandsetting.videos.local.data;

import android.content.Context;

import java.util.ArrayList;

public interface ICardInfoProvider {
    ArrayList<CardInfo> getData(Context context);
}
