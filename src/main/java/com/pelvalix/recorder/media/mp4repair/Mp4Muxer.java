/*
 * Writes the repaired MP4 on a background thread from the recovered tracks and the box index.
 * MuxTask first tries a fast-start write on the source file itself: it covers any gap before mdat
 * with a free box, rewrites the mdat header, appends moov after mdat, truncates the file, and
 * renames it to the destination. If any step throws, it writes a fresh destination file with ftyp,
 * moov and a copy of the mdat bytes, and reports progress while doing so. The listener gets a
 * single onComplete with the error from the last attempt, or null.
 */
package com.pelvalix.recorder.media.mp4repair;

import com.pelvalix.recorder.media.mp4.box.AtomTypes.AtomId;
import com.pelvalix.recorder.media.mp42.Mp4Writer;
import com.pelvalix.recorder.media.mp4repair.track.SampleTrack;
import com.pelvalix.recorder.media.mp4repair.util.RepairException;
import com.pelvalix.recorder.media.mp4repair.util.SampleIndex;
import com.pelvalix.recorder.media.mp4repair.util.SeekableFileReader;
import com.pelvalix.recorder.media.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.pelvalix.recorder.media.util.Logger.debug;

class Mp4Muxer {

    private class MuxTask implements Runnable {
        /**
         * Read only by writeNormal's progress callback; writeFastStart does not check it.
         */
        volatile boolean cancelled = false;
        List<SampleTrack> tracks;
        Map<String, String> tags;
        String tempPath;
        SampleIndex boxIndex;
        String outputPath;
        MuxListener listener;

        MuxTask(List<SampleTrack> tracks, Map<String, String> tags, String sourcePath, SampleIndex boxIndex, String destPath, MuxListener listener) {
            this.tracks = tracks;
            this.tags = tags;
            this.tempPath = sourcePath;
            this.listener = listener;
            this.boxIndex = boxIndex;
            this.outputPath = destPath;
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // writeNormal runs only when the fast start failed, and its result replaces that
            // error.
            Exception e = writeFastStart();
            if (e != null) {
                e = writeNormal();
            }
            if (listener != null) {
                listener.onComplete(Mp4Muxer.this, e);
            }
        }

        private Exception writeFastStart() {
            Exception e = null;
            Mp4Writer writer = null;
            try {
                SampleIndex.Entry mdatEntry = boxIndex.getEntry(AtomId.MDAT);
                if (mdatEntry == null) {
                    throw new RepairException("No mdat box found!");
                }
                SampleIndex.Entry ftypEntry = boxIndex.getEntry(AtomId.FTYP);
                if (ftypEntry == null) {
                    throw new RepairException("No ftyp box found!");
                }

                // 直接在原文件上修复，再重命名为目标文件
                writer = new Mp4Writer(tempPath, "rw");
                // The three values recorded for ftyp add up to the position where ftyp ends.
                writer.seek(ftypEntry.offset + ftypEntry.size + ftypEntry.timeUs);
                // Example: ftyp ends at 32 and mdat starts at 48, so a 16-byte free box fills the
                // gap. A gap of 1 to 7 bytes cannot hold an 8-byte box header and fails; a gap of
                // 0 or less writes nothing.
                int extraSize = (int) (mdatEntry.offset - writer.getFilePointer());
                if (extraSize > 0) {
                    if (extraSize < 8) {
                        throw new RepairException("Format error");
                    }
                    writer.writeFreeBox(extraSize);
                }
                writer.seek(mdatEntry.offset);
                // The flag passed is the one BrokenMp4Parser set from whether mdat had a 32-bit
                // size.
                writer.beginMdat(boxIndex.isSorted());
                writer.seek(mdatEntry.offset + mdatEntry.size + mdatEntry.timeUs);
                writer.endMdat();

                writer.writeMovie(tracks, tags);
                // Cutting the file at the end of moov removes any old bytes that were left beyond
                // it.
                writer.setLength(writer.getFilePointer());
                // The destination is deleted first so the rename can take its place; a failed
                // rename becomes an error, which triggers writeNormal.
                FileUtil.delete(new File(outputPath));
                if (!FileUtil.rename(tempPath, outputPath)) {
                    throw new RepairException(("rename file failed"));
                }
                debug("mwr", "write fast successfully");
            } catch (Exception e1) {
                e = e1;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e2) {
                    }
                }
            }
            return e;
        }

        private Exception writeNormal() {
            Mp4Writer writer = null;
            Exception e = null;
            SeekableFileReader reader = null;
            try {
                SampleIndex.Entry mdatEntry = boxIndex.getEntry(AtomId.MDAT);
                if (mdatEntry == null) {
                    throw new RepairException("No mdat box found!");
                }
                reader = new SeekableFileReader(tempPath);
                // The reader is positioned from the mdat entry before the writer copies from it.
                reader.seek(mdatEntry.offset + mdatEntry.size);
                FileUtil.delete(new File(outputPath));
                writer = new Mp4Writer(outputPath, "rw");
                writer.writeFtypBox();
                writer.writeMovie(tracks, tags);
                // Cancel takes effect only here, through isCancelled.
                writer.writeMdatFromReader(reader, boxIndex.isSorted(), new Mp4Writer.ProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        if (listener != null) {
                            listener.onProgress(Mp4Muxer.this, percent);
                        }
                    }

                    @Override
                    public boolean isCancelled() {
                        return MuxTask.this.cancelled;
                    }
                });
                debug("mwr", "write normal successfully");
            } catch (Exception e1) {
                e = e1;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e2) {
                    }
                }
                if (reader != null) {
                    reader.close();
                }
            }
            return e;
        }
   }

    private MuxTask task;

    /**
     * A running task is cancelled but not waited for; the new one runs on the thread "mp4mux".
     */
    public void start(List<SampleTrack> tracks, Map<String, String> tags, String sourcePath, SampleIndex boxIndex, String destPath, MuxListener listener) {
        if (task != null) {
            task.cancel();
        }
        task = new MuxTask(tracks, tags, sourcePath, boxIndex, destPath, listener);
        new Thread(task, "mp4mux").start();
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    public interface MuxListener {
        void onProgress(Mp4Muxer m, int percent);
        void onComplete(Mp4Muxer m, Exception e);
    }
}
