/*
 * Sets MBoxHelper's static enabled flag, which is shared across the whole process.
 */
package com.quick.gamebox.mbox;

import com.jalmezo.mbox.helper.log.MBoxHelper;

public class MBoxConfig {
    public static void setEnabled(boolean enabled){
        MBoxHelper.enabled = enabled;
    }
}
