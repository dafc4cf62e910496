/*
 * A mutable width and height pair with value equality, returned by size fitting such as
 * CodecUtil.calcSize.
 */
package com.pelvalix.recorder.media.util;

/**
 * A width and height in pixels.
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Example: 1920x1080 hashes to 1920*31+1080 = 60600; the fields are public and mutable, so
        // a Size changed after being put in a hash set or map is no longer found.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
