/*
 * Formats a count for display with unit strings for large values.
 */
package com.quick.gamebox.utils;

import android.content.Context;

import com.quick.gamebox.cloudgame.streaming.R;

public class CountFormatter {
    public static String formatCount(Context context, int count) {
        // Below 10,000 the number shows as is; below 100,000,000 it is divided by 10,000 with
        // truncation (123,456 gives 12); larger counts show 1 in the level-3 string.
        if(count<10000){
            return String.valueOf(count);
        }else if(count<100000000){
            return context.getString(R.string.gb_person_number_unit_level2, String.valueOf(count / 10000));
        }else{
            return context.getString(R.string.gb_person_number_unit_level3, String.valueOf(1));
        }
    }
}
