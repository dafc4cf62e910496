/*
 * Gives each thread its own boolean, which starts as defaultFlag (false with the no-argument
 * constructor) until that thread calls set; subclasses can override getDefaultFlag.
 */
package com.pelvalix.recorder.media.util;

public class BooleanThreadLocal extends ThreadLocal<Boolean> {

    private final boolean defaultFlag;

    public BooleanThreadLocal() {
        this(false);
    }

    public BooleanThreadLocal(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    @Override
    protected Boolean initialValue() {
        return getDefaultFlag();
    }

    protected Boolean getDefaultFlag() {
        return defaultFlag;
    }

}
