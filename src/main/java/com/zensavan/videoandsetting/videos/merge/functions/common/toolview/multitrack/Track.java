/*
 * Keeps the pieces of one track in insertion order, together with the total duration, and answers
 * lookups by id or by time. canInsertPiece and insertPiece find the free gap that starts at a
 * time: it ends at the next piece's start or at the duration. insertPiece trims a new piece to fit
 * that gap. updatePiece clamps edits to the space between the neighbouring pieces that
 * findEditableSpace reports. getPieces hands out the backing list itself, so TrackBar.render sees
 * later changes.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

import android.util.Pair;

import com.zensavan.util.RecorderLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 数据层
 *
 * 此数据层，通过一组内容区间，描述所谓的可编辑区间， 并提供系列的查找方法
 *
 */
public class Track {
    private List<SlidePiece> mPieces = new ArrayList<>();
    private long mDuration;

    public static final String TAG = "Track";

    public void setDuration(long videoDuration) {
        mDuration = videoDuration;
    }

    public List<SlidePiece> getPieces() {
        return mPieces;
    }

    public SlidePiece getPieceById(long id) {
        for (SlidePiece piece : mPieces) {
            if (piece.id == id) {
                return piece;
            }
        }
        return null;
    }

    /**
     * Returns the first piece in insertion order whose range contains progress, with both ends
     * inclusive. At a boundary shared by two pieces, the one added earlier wins.
     */
    public Piece getPieceIdByProgress(long progress) {
        for (SlidePiece p : mPieces) {
            if (progress >= p.startTime && progress <= p.endTime) {
                return p;
            }
        }
        return null;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * 当前时间是否能够插入一个完整的区间,有过播放区或者剩余的时长小于完整区间都认为是失败
     *
     * @param startTime
     * @return
     */
    public boolean canInsertPiece(long startTime) {
        long maxTime = mDuration;
        boolean isIn = false;
        for (Piece p : mPieces) {
            isIn = startTime >= p.startTime && startTime < p.endTime;
            if (isIn) {
                return false;
            }

            if (startTime <= p.endTime && startTime < p.startTime) {
                maxTime = Math.min(maxTime, p.startTime);
            }

        }
        return maxTime - startTime < PIECE_MIN_TIME ? false : true;
    }

    public static final int PIECE_MIN_TIME = 1000;

    /**
     * 如果播放时间在区间中则直接返回，否则判断最大长度是否小于设定长度，小于则返回已有的区间长度。
     *
     */
    public Piece insertPiece(long startTime, int length, long id) {

        long maxTime = mDuration;
        boolean isIn = false;
        for (Piece p : mPieces) {
            isIn = startTime >= p.startTime && startTime < p.endTime;
            if (isIn) {
                return null;
            }

            if (startTime <= p.endTime && startTime < p.startTime) {
                maxTime = Math.min(maxTime, p.startTime);
            }

        }
        SlidePiece p;
        if (maxTime - startTime >= length) {
            p = new SlidePiece(id, startTime, startTime + length);
        } else {
            p = new SlidePiece(id, startTime, maxTime);
        }
        addPiece(p);
        return p;
    }

    public void addPiece(SlidePiece slidePiece) {
        RecorderLog.logInfo(TAG, "addPiece:" + slidePiece);
        mPieces.add(slidePiece);
    }

    /**
     * 更新pid所对应的区间
     *
     * @param id
     * @param startTime
     * @param endTime
     * @return
     */
    public boolean updatePiece(long id, long startTime, long endTime) {
        Pair<Long, Long> editable = findEditableSpace(id);
        if (editable == null) {
            return false;
        }
        startTime = startTime < editable.first ? editable.first : startTime;
        endTime = endTime > editable.second ? editable.second : endTime;
        Piece p = findPieceById(id);
        p.startTime = startTime;
        p.endTime = endTime;
        return true;

    }

    public SlidePiece findPieceById(long id) {
        for (SlidePiece piece : mPieces) {
            if (piece.id == id) {
                return piece;
            }
        }
        return null;
    }

    /**
     * 查找指定区间的可编辑范围，注意，找不到该区间时返回空
     *
     * @return 返回可编辑范围的左右侧，
     */
    public Pair<Long, Long> findEditableSpace(long id) {

        List<Piece> pieces = new ArrayList<>(mPieces);
        Piece targetPiece = findPieceById(id);
        if (targetPiece == null) {
            return null;
        }

        Collections.sort(pieces);
        long leftSpace = 0;
        long rightSpace = mDuration;

        for (Piece p : pieces) {
            if (p.endTime <= targetPiece.startTime) {
                leftSpace = Math.max(leftSpace, p.endTime);
            }

            if (p.startTime >= targetPiece.endTime) {
                rightSpace = Math.min(rightSpace, p.startTime);
            }
        }
        return new Pair<>(leftSpace, rightSpace);
    }

    /**
     * 查找playtime 可编辑区域
     *
     * @param playtime
     * @return
     */
    public Pair<Long, Long> findEditableSpaceByProgress(long playtime) {
        List<Piece> pieces = new ArrayList<>(mPieces);
        Collections.sort(pieces);
        long leftSpace = 0;
        long rightSpace = mDuration;

        for (Piece p : pieces) {
            if (p.endTime <= playtime) {
                leftSpace = Math.max(leftSpace, p.endTime);
            }

            if (p.startTime >= playtime) {
                rightSpace = Math.min(rightSpace, p.startTime);
            }
        }

        return new Pair<>(leftSpace, rightSpace);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        for (Piece piece : mPieces) {
            sb.append(piece);
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }
}
