package com.yd.elvetia.gameboxlib;

/**
 * Result of a game box call: obj carries the result (a DeviceControl, a QueueRankInfo or a
 * message) and code tells what happened (1000 device ready, 1003 queued, 1004-1010 queue events,
 * negative codes are failures).
 */
public interface APICallback<T> {
    void onAPICallback(T obj, int code);
}
