package com.yd.elvetia.gameboxlib;

public class QueueRankInfo {
    /** Current place in the queue. */
    public int queueRanking;
    /** Estimated wait in minutes. */
    public int queueWaitTime;
    public GameInfo gameInfo;

    @Override
    public String toString() {
        return "QueueRankInfo{queueRanking=" + queueRanking + ", queueWaitTime=" + queueWaitTime
                + ", gameInfo=" + gameInfo + '}';
    }
}
