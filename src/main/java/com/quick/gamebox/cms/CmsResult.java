/*
 * Result types such as AdIdData and SearchHotConfig extend this class and add their own fields.
 */
package com.quick.gamebox.cms;

/**
 * 配置结果的最基类，仅仅有有效性和名称
 */
public class CmsResult {
    /**
     * 是否有效
     */
    public boolean enabled;
    /**
     * 名称
     */
    public String name;

    @Override
    public String toString() {
        // Keeps Object's form of class name and hash code, not the field values.
        return super.toString();
    }
}
