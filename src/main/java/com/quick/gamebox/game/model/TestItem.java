/*
 * Titled toggle whose on/off state lives in the default MMKV store under its key, so items built
 * with the same key share one value that outlives the object. A switch is reported as shown only
 * when the key is non-empty.
 */
package com.quick.gamebox.game.model;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

public class TestItem {

    private String title;

    private String key;
    private boolean showSwitch;
    private boolean defaultOpen = false;

    public TestItem(String title, String key) {
        this.title = title;
        this.key = key;
    }

    public TestItem(String title, String key, boolean defaultOpen) {
        this.title = title;
        this.key = key;
        this.defaultOpen = defaultOpen;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowSwitch(){
        return !TextUtils.isEmpty(key);
    }
    public void setShowSwitch(boolean showSwitch){
        this.showSwitch = showSwitch;
    }
    public boolean isOpen(){
        // With nothing stored, returns defaultOpen: new TestItem("t", "k", true) reads true until
        // setOpen(false) writes false under "k".
        return MMKV.defaultMMKV().decodeBool(key,defaultOpen);
    }
    public void setOpen(boolean isCheck){
        MMKV.defaultMMKV().encode(key,isCheck);
    }
}
