package com.pelvalix.recorder.media.filter;

/**
 * used by {@link GroupFilter} and {@link MergeGroupFilter} notify the error message
 */
public interface ErrorListener {

    /**
     * Receives the failed step's name followed by the exception text. The reporting object stays
     * in its error state afterwards.
     */
    void onError(String errMessage);
}
