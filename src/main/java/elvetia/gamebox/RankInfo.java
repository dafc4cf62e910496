/*
 * Holds queue data for a device request: position, estimated wait, total queue size, whether
 * queuing is supported, and game info. Fields are public and filled directly by
 * DeviceRequest.parseRankInfo; toString leaves out playQueueCount and supportPlayQueue.
 */
package elvetia.gamebox;

import com.yd.elvetia.gameboxlib.GameInfo;

public class RankInfo {

    /**
     * 当前排位
     */
    public int queueRanking;
    /**
     * 预估等待时间
     */
    public int queueWaitTime;
    /**
     * 游戏信息
     */
    public GameInfo gameInfo;

    public RankInfo() {
    }

    @Override
    public String toString() {
        return "RankInfo{" +
                "queueRanking=" + queueRanking +
                ", queueWaitTime=" + queueWaitTime +
                ", gameInfo=" + gameInfo +
                '}';
    }

    public RankInfo(int queueRanking, int queueWaitTime) {
        this.queueRanking = queueRanking;
        this.queueWaitTime = queueWaitTime;
    }

    /**
     * 排队总人数
     */
    public int playQueueCount;

    public boolean supportPlayQueue;    // 默认false
}
