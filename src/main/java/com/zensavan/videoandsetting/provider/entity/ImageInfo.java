package com.zensavan.videoandsetting.provider.entity;

/**
 * One image file of the app's folders: path, creation time and the kind of folder it sits in.
 */
public class ImageInfo {
    public enum Type {
        UNKNOWN, ORIGIN, EDIT, GIF
    }

    private String path;
    private long createTime;
    private Type type = Type.UNKNOWN;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
