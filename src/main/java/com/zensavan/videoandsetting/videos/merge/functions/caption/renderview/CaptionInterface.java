/*
 * Contract for managing captions keyed by long ids: add from text or from a typed record, change,
 * read, remove, show, hide, and build a record for an id.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview;

/**
 * caption管理接口
 * 
 */
public interface CaptionInterface<T> {
    void addCaption(long id, String text);

    void addCaption(T t);

    void changeCaption(long id, String text);

    String getCaption(long id);

    void removeCaption(long id);

    void showCaption(long id);

    void hideCaption(long id);

    void buildCaption(long id, T t);
}
